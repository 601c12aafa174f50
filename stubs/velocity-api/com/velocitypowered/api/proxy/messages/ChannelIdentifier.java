// Stand-in for Velocity's API (not on Maven Central).
package com.velocitypowered.api.proxy.messages;

public interface ChannelIdentifier {
    String getId();
}
