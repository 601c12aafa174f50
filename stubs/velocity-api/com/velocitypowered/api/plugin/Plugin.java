// Stand-in for Velocity's API (not on Maven Central).
package com.velocitypowered.api.plugin;

/**
 * Not runtime-visible, unlike Velocity's.
 */
public @interface Plugin {
    String id();
}
