// Stand-in for Velocity's API (not on Maven Central).
package com.velocitypowered.api.event.proxy;

public class ProxyInitializeEvent {
}
