// Stand-in for Velocity's API (not on Maven Central).
package com.velocitypowered.api.plugin.annotation;

/**
 * Not runtime-visible, unlike Velocity's.
 */
public @interface DataDirectory {
}
