// Stand-in for Velocity's API (not on Maven Central).
package com.velocitypowered.api.proxy;

import java.util.UUID;

import net.kyori.adventure.text.Component;

public class Player {

    private final UUID uniqueId;
    private volatile Component disconnectReason;

    public Player(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Only stores the reason; Velocity closes the player's connection.
     */
    public void disconnect(Component reason) {
        this.disconnectReason = reason;
    }

    public UUID getUniqueId() { return uniqueId; }
    public Component getDisconnectReason() { return disconnectReason; }
}
