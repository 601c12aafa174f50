/*
 * Packet passed to SyncTransmitter and read by applyIncoming, encoded as UTF-8 JSON through a
 * shared Gson instance. Punishment packets use the general constructor and leave the teleport
 * fields at their defaults. The two factories build teleport packets by setting those fields after
 * construction.
 */
package com.lordaria.core.sync;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public final class SyncPacket {

    private static final Gson GSON = new Gson();

    private SyncAction action;
    private String targetUuid;
    private String targetName;
    private String reasonMessage;
    private String staffName;
    private String server;
    private String durationFormatted;
    private String extra;

    /**
     * Set only by the teleport factories; on other packets staffUuid and locWorld stay null and
     * the coordinates stay 0.
     */
    private String staffUuid;
    private String locWorld;
    private double locX;
    private double locY;
    private double locZ;
    private float locYaw;
    private float locPitch;

    /**
     * Leaves every field at its default; Gson can use it when decoding.
     */
    public SyncPacket() {
    }

    public SyncPacket(SyncAction action, String targetUuid, String targetName, String reasonMessage,
                      String staffName, String server, String durationFormatted, String extra) {
        this.action = action;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.reasonMessage = reasonMessage;
        this.staffName = staffName;
        this.server = server;
        this.durationFormatted = durationFormatted;
        this.extra = extra;
    }

    /**
     * Teleport request naming the target only by name; targetUuid and server are left null.
     */
    public static SyncPacket tpRequest(String staffUuid, String staffName, String targetName) {
        SyncPacket p = new SyncPacket(SyncAction.TP_REQUEST, null, targetName, null, staffName, null, null, null);
        p.staffUuid = staffUuid;
        return p;
    }

    /**
     * Here the server field holds the destination server, and the location fields hold a world
     * position with yaw and pitch.
     */
    public static SyncPacket tpSwitch(String staffUuid, String targetServer, String worldName,
                                      double x, double y, double z, float yaw, float pitch) {
        SyncPacket p = new SyncPacket(SyncAction.TP_SWITCH, null, null, null, null, targetServer, null, null);
        p.staffUuid = staffUuid;
        p.locWorld = worldName;
        p.locX = x;
        p.locY = y;
        p.locZ = z;
        p.locYaw = yaw;
        p.locPitch = pitch;
        return p;
    }

    /**
     * Gson writes each non-static field but by default omits null ones, while the primitive
     * coordinates are always written.
     */
    public byte[] toBytes() {
        return GSON.toJson(this).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reverses toBytes; invalid JSON makes Gson throw, and fields missing from the payload keep
     * their defaults.
     */
    public static SyncPacket fromBytes(byte[] data) {
        return GSON.fromJson(new String(data, StandardCharsets.UTF_8), SyncPacket.class);
    }

    public SyncAction getAction() { return action; }
    public String getTargetUuid() { return targetUuid; }
    public String getTargetName() { return targetName; }
    public String getReasonMessage() { return reasonMessage; }
    public String getStaffName() { return staffName; }
    public String getServer() { return server; }
    public String getDurationFormatted() { return durationFormatted; }
    public String getExtra() { return extra; }

    public String getStaffUuid() { return staffUuid; }
    public String getLocWorld() { return locWorld; }
    public double getLocX() { return locX; }
    public double getLocY() { return locY; }
    public double getLocZ() { return locZ; }
    public float getLocYaw() { return locYaw; }
    public float getLocPitch() { return locPitch; }
}
