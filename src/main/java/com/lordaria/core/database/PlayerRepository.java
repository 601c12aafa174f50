/*
 * Owns the players table, which holds one row per UUID. The table is created on construction if it
 * does not exist. Each upsert overwrites the stored name, IP, server and time, so only the latest
 * values are kept.
 */
package com.lordaria.core.database;

import java.util.UUID;

import javax.sql.DataSource;

/**
 * The players table: last known name, IP, server and last-seen time of each player.
 */
public final class PlayerRepository {

    private final DataSource dataSource;

    public PlayerRepository(DataSource dataSource) {
        this.dataSource = dataSource;
        // Uses PunishmentRepository's package-private update, so SQL errors surface here as
        // IllegalStateException too.
        PunishmentRepository.update(dataSource, "CREATE TABLE IF NOT EXISTS players (uuid CHAR(36) PRIMARY KEY, "
                + "name VARCHAR(64), last_ip VARCHAR(45), last_server VARCHAR(64), last_seen BIGINT NOT NULL)");
    }

    public void upsert(UUID uuid, String name, String ip, String server, long lastSeen) {
        // ON DUPLICATE KEY UPDATE is MySQL/MariaDB syntax. A second upsert for the same UUID
        // replaces last_ip, so that account no longer matches a lookup by its earlier IP.
        PunishmentRepository.update(dataSource, "INSERT INTO players (uuid, name, last_ip, last_server, last_seen) "
                + "VALUES (?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE name = VALUES(name), last_ip = VALUES(last_ip), "
                + "last_server = VALUES(last_server), last_seen = VALUES(last_seen)",
                uuid.toString(), name, ip, server, lastSeen);
    }
}
