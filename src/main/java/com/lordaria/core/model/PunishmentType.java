/*
 * The two punishment kinds, with a boolean check for each.
 */
package com.lordaria.core.model;

public enum PunishmentType {
    BAN,
    MUTE;

    public boolean isBan() { return this == BAN; }
    public boolean isMute() { return this == MUTE; }
}
