/*
 * Sends a sync packet out; PunishmentService calls it after every punishment change.
 */
package com.lordaria.core.sync;

public interface SyncTransmitter {
    void send(SyncPacket packet);
}
