// Stand-in for Velocity's API (not on Maven Central).
package com.velocitypowered.api.proxy.messages;

/**
 * No equals by name, unlike Velocity's.
 */
public final class LegacyChannelIdentifier implements ChannelIdentifier {

    private final String name;

    public LegacyChannelIdentifier(String name) {
        this.name = name;
    }

    @Override
    public String getId() { return name; }
}
