/*
 * Creates the punishments table on construction. Each call borrows a connection from the
 * DataSource for one statement only, binds its arguments by position, and turns SQLException into
 * IllegalStateException. Rows are never deleted: lifting or expiring a punishment clears its
 * active flag, so the history stays complete. expires_at 0 marks a permanent punishment, and timed
 * rows store an epoch-millisecond expiry.
 */
package com.lordaria.core.database;

import com.lordaria.core.model.Punishment;
import com.lordaria.core.model.PunishmentType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.sql.DataSource;

/**
 * The punishments table; SQL errors surface as IllegalStateException.
 */
public final class PunishmentRepository {

    private final DataSource dataSource;

    public PunishmentRepository(DataSource dataSource) {
        this.dataSource = dataSource;
        update(dataSource, "CREATE TABLE IF NOT EXISTS punishments ("
                + "id BIGINT AUTO_INCREMENT PRIMARY KEY, target_uuid CHAR(36) NOT NULL, target_name VARCHAR(64), "
                + "type VARCHAR(8) NOT NULL, reason_key VARCHAR(64), reason_message VARCHAR(255), "
                + "staff_uuid CHAR(36), staff_name VARCHAR(64), server VARCHAR(64), created_at BIGINT NOT NULL, "
                + "expires_at BIGINT NOT NULL, active BOOLEAN NOT NULL, ip VARCHAR(45))");
    }

    public Punishment insert(Punishment p) {
        // INSERT … RETURNING id (MariaDB syntax) yields the generated key as a one-row result. The
        // id of the argument is never written, and a null staff UUID is stored as NULL rather than
        // the text "null".
        long id = query("INSERT INTO punishments (target_uuid, target_name, type, reason_key, reason_message, "
                + "staff_uuid, staff_name, server, created_at, expires_at, active, ip) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING id", rs -> rs.getLong("id"),
                p.getTargetUuid().toString(), p.getTargetName(), p.getType().name(), p.getReasonKey(),
                p.getReasonMessage(), Objects.toString(p.getStaffUuid(), null), p.getStaffName(), p.getServer(),
                p.getCreatedAt(), p.getExpiresAt(), p.isActive(), p.getIp()).get(0);
        // Returns a new Punishment carrying the database id; the argument is left as passed.
        return new Punishment(id, p.getTargetUuid(), p.getTargetName(), p.getType(), p.getReasonKey(),
                p.getReasonMessage(), p.getStaffUuid(), p.getStaffName(), p.getServer(), p.getCreatedAt(),
                p.getExpiresAt(), p.isActive(), p.getIp());
    }

    public Punishment findActive(UUID uuid, PunishmentType type) {
        // Filters on the active flag only, without comparing expires_at. When two rows share
        // created_at, the higher id wins. For example, a second ban in the same millisecond is
        // still the one returned.
        List<Punishment> found = query("SELECT * FROM punishments WHERE target_uuid = ? AND type = ? "
                + "AND active = TRUE ORDER BY created_at DESC, id DESC LIMIT 1", PunishmentRepository::map,
                uuid.toString(), type.name());
        return found.isEmpty() ? null : found.get(0);
    }

    public List<Punishment> findHistory(UUID uuid, PunishmentType type) {
        return query("SELECT * FROM punishments WHERE target_uuid = ? AND type = ? ORDER BY created_at DESC, id DESC",
                PunishmentRepository::map, uuid.toString(), type.name());
    }

    /**
     * Clears every active row of that type for the player, not only the newest. For example, two
     * stacked bans both end up inactive.
     */
    public void deactivateAll(UUID uuid, PunishmentType type) {
        update(dataSource, "UPDATE punishments SET active = FALSE WHERE target_uuid = ? AND type = ? AND active = TRUE",
                uuid.toString(), type.name());
    }

    /**
     * Timed punishments whose expiry has been reached become inactive; permanent ones stay.
     */
    public void expireOutdated() {
        // The expires_at > 0 guard keeps permanent rows active. A row that expired one second ago
        // has expires_at ≤ now and is switched off.
        update(dataSource, "UPDATE punishments SET active = FALSE WHERE active = TRUE AND expires_at > 0 "
                + "AND expires_at <= ?", System.currentTimeMillis());
    }

    /**
     * Each account of the players table last seen with this IP, as {uuid, name}.
     */
    public List<String[]> findAccountsByIp(String ip) {
        // Reads the players table written by PlayerRepository, so both repositories must use the
        // same database. An IP with no row gives an empty list.
        return query("SELECT uuid, name FROM players WHERE last_ip = ?",
                rs -> new String[]{rs.getString("uuid"), rs.getString("name")}, ip);
    }

    private static Punishment map(ResultSet rs) throws SQLException {
        // A NULL staff_uuid maps to null, since UUID.fromString would fail on it. The type column
        // must hold a PunishmentType constant name, or valueOf throws.
        String staffUuid = rs.getString("staff_uuid");
        return new Punishment(rs.getLong("id"), UUID.fromString(rs.getString("target_uuid")),
                rs.getString("target_name"), PunishmentType.valueOf(rs.getString("type")), rs.getString("reason_key"),
                rs.getString("reason_message"), staffUuid == null ? null : UUID.fromString(staffUuid),
                rs.getString("staff_name"), rs.getString("server"), rs.getLong("created_at"),
                rs.getLong("expires_at"), rs.getBoolean("active"), rs.getString("ip"));
    }

    /**
     * Loads every matching row into memory before returning. The try-with-resources closes the
     * result set, statement and connection even when mapping throws, which returns the connection
     * to the pool.
     */
    private <T> List<T> query(String sql, Row<T> row, Object... params) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            List<T> found = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) found.add(row.map(rs));
            }
            return found;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Static and package-private so that PlayerRepository can run its own SQL with the same error
     * handling.
     */
    static void update(DataSource dataSource, String sql, Object... params) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bind(PreparedStatement ps, Object... params) throws SQLException {
        // JDBC parameter indexes start at 1. setObject leaves the SQL type of each String, Long or
        // Boolean to the driver.
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
    }

    /**
     * A row mapper that may throw SQLException, which java.util.function.Function cannot declare.
     */
    private interface Row<T> {
        T map(ResultSet rs) throws SQLException;
    }
}
