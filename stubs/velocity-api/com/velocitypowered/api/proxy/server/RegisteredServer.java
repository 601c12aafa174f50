// Stand-in for Velocity's API (not on Maven Central).
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegisteredServer {

    private final ServerInfo serverInfo;
    private final List<byte[]> sentMessages = new CopyOnWriteArrayList<>();

    public RegisteredServer(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
        // Records bytes, ignores the channel and returns true; Velocity returns false when no
        // player is connected there.
        return sentMessages.add(data);
    }

    public ServerInfo getServerInfo() { return serverInfo; }
    public List<byte[]> getSentMessages() { return sentMessages; }
}
