/*
 * Immutable record of one ban or mute: target, staff member, server, reason key and message,
 * creation and expiry times, an active flag and an IP. All time checks derive from expiresAt
 * alone, and deactivated() returns a copy instead of changing this instance.
 */
package com.lordaria.core.model;

import java.util.UUID;

public final class Punishment {

    private final long id;
    private final UUID targetUuid;
    private final String targetName;
    private final PunishmentType type;
    private final String reasonKey;
    private final String reasonMessage;
    private final UUID staffUuid;
    private final String staffName;
    private final String server;

    private final long createdAt;
    /**
     * Epoch milliseconds; zero or any negative value marks a permanent punishment, and
     * isPermanent, isExpired and getRemainingMillis all rely on that.
     */
    private final long expiresAt;
    private final boolean active;

    private final String ip;

    public Punishment(long id, UUID targetUuid, String targetName, PunishmentType type, String reasonKey,
                      String reasonMessage, UUID staffUuid, String staffName, String server,
                      long createdAt, long expiresAt, boolean active, String ip) {
        this.id = id;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.type = type;
        this.reasonKey = reasonKey;
        this.reasonMessage = reasonMessage;
        this.staffUuid = staffUuid;
        this.staffName = staffName;
        this.server = server;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.active = active;
        this.ip = ip;
    }

    public long getId() { return id; }
    public UUID getTargetUuid() { return targetUuid; }
    public String getTargetName() { return targetName; }
    public PunishmentType getType() { return type; }
    public String getReasonKey() { return reasonKey; }
    public String getReasonMessage() { return reasonMessage; }
    public UUID getStaffUuid() { return staffUuid; }
    public String getStaffName() { return staffName; }
    public String getServer() { return server; }
    public long getCreatedAt() { return createdAt; }
    public long getExpiresAt() { return expiresAt; }
    public boolean isActive() { return active; }
    public String getIp() { return ip; }

    public boolean isPermanent() {
        return expiresAt <= 0;
    }

    /**
     * Permanent punishments never expire; others count as expired from the exact millisecond
     * expiresAt is reached.
     */
    public boolean isExpired() {
        return !isPermanent() && System.currentTimeMillis() >= expiresAt;
    }

    /**
     * Returns -1 as a sentinel for permanent, otherwise the time left clamped at 0: with expiresAt
     * 10000, a clock at 7000 gives 3000 and one at 12000 gives 0 rather than -2000.
     */
    public long getRemainingMillis() {
        if (isPermanent()) return -1;
        return Math.max(0, expiresAt - System.currentTimeMillis());
    }

    /**
     * Copies every field but sets active to false; the receiver stays as it was.
     */
    public Punishment deactivated() {
        return new Punishment(id, targetUuid, targetName, type, reasonKey, reasonMessage, staffUuid, staffName,
                server, createdAt, expiresAt, false, ip);
    }
}
