/*
 * Configured punishment reason: a lookup key, a raw duration string turned into an expiry
 * elsewhere, and the message sent in sync packets and webhook embeds.
 */
package com.lordaria.core.model;

public final class PunishmentReason {

    private final String key;
    private final String durationRaw;
    private final String message;

    public PunishmentReason(String key, String durationRaw, String message) {
        this.key = key;
        this.durationRaw = durationRaw;
        this.message = message;
    }

    public String getKey() { return key; }
    public String getDurationRaw() { return durationRaw; }
    public String getMessage() { return message; }
}
