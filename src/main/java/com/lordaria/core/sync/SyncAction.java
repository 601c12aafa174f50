/*
 * Kinds of sync packet; PunishmentService reacts only to the four punishment actions.
 */
package com.lordaria.core.sync;

public enum SyncAction {
    BAN,
    UNBAN,
    MUTE,
    UNMUTE,
    STAFF_MESSAGE,
    KICK,
    STAFF_CHAT,
    TP_REQUEST,
    TP_SWITCH
}
