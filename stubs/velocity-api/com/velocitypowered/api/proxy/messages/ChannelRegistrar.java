// Stand-in for Velocity's API (not on Maven Central).
package com.velocitypowered.api.proxy.messages;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ChannelRegistrar {

    private final Set<ChannelIdentifier> channels = new CopyOnWriteArraySet<>();

    public void register(ChannelIdentifier... identifiers) {
        channels.addAll(Arrays.asList(identifiers));
    }

    public Set<ChannelIdentifier> getChannels() { return channels; }
}
