/*
 * Keeps at most one ban and one mute per player UUID, each in its own ConcurrentHashMap. Caching
 * again replaces the earlier entry, and invalidating removes it. The get methods return an entry
 * even after it has expired; only isBanned and isMuted check expiry.
 */
package com.lordaria.core.cache;

import com.lordaria.core.model.Punishment;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe copy of each player's active ban and mute; an expired entry no longer counts.
 */
public final class PunishmentCache {

    private final Map<UUID, Punishment> bans = new ConcurrentHashMap<>();
    private final Map<UUID, Punishment> mutes = new ConcurrentHashMap<>();

    public void cacheBan(Punishment ban) { bans.put(ban.getTargetUuid(), ban); }
    public void cacheMute(Punishment mute) { mutes.put(mute.getTargetUuid(), mute); }
    public void invalidateBan(UUID uuid) { bans.remove(uuid); }
    public void invalidateMute(UUID uuid) { mutes.remove(uuid); }
    public Punishment getBan(UUID uuid) { return bans.get(uuid); }
    public Punishment getMute(UUID uuid) { return mutes.get(uuid); }

    /**
     * An expired entry stays in the map until it is invalidated or replaced, so getBan can return
     * a punishment for which isBanned is false.
     */
    public boolean isBanned(UUID uuid) { return inForce(bans.get(uuid)); }
    public boolean isMuted(UUID uuid) { return inForce(mutes.get(uuid)); }

    /**
     * A null entry means the player has no cached punishment of that type, and counts as not in
     * force.
     */
    private static boolean inForce(Punishment punishment) {
        return punishment != null && !punishment.isExpired();
    }
}
