// Stand-in for Velocity's API (not on Maven Central).
package com.velocitypowered.api.proxy.server;

public final class ServerInfo {

    private final String name;

    public ServerInfo(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
