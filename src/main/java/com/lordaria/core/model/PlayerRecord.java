/*
 * Immutable snapshot of a player's identity and last known connection: UUID, name, last IP, last
 * server and a last-seen time. Everything is set once in the constructor and returned through
 * getters with no validation.
 */
package com.lordaria.core.model;

import java.util.UUID;

public final class PlayerRecord {

    private final UUID uuid;
    private final String name;
    private final String lastIp;
    private final String lastServer;
    private final long lastSeen;

    public PlayerRecord(UUID uuid, String name, String lastIp, String lastServer, long lastSeen) {
        this.uuid = uuid;
        this.name = name;
        this.lastIp = lastIp;
        this.lastServer = lastServer;
        this.lastSeen = lastSeen;
    }

    public UUID getUuid() { return uuid; }
    public String getName() { return name; }
    public String getLastIp() { return lastIp; }
    public String getLastServer() { return lastServer; }
    public long getLastSeen() { return lastSeen; }
}
