/*
 * Coordinates ban and mute changes across a repository, an in-memory cache, a sync transmitter and
 * a Discord webhook. Punishing or lifting runs on the supplied executor in a fixed order
 * (repository write, cache change, sync packet, webhook embed) and returns a CompletableFuture.
 * Lookups either read the cache synchronously or query the repository asynchronously.
 * applyIncoming is the receiving side and touches only the cache. Player upserts and expiry sweeps
 * are submitted without handing back a result.
 */
package com.lordaria.core.service;

import com.lordaria.core.cache.PunishmentCache;
import com.lordaria.core.config.CoreConfig;
import com.lordaria.core.database.PlayerRepository;
import com.lordaria.core.database.PunishmentRepository;
import com.lordaria.core.discord.DiscordWebhookSender;
import com.lordaria.core.model.Punishment;
import com.lordaria.core.model.PunishmentReason;
import com.lordaria.core.model.PunishmentType;
import com.lordaria.core.sync.SyncAction;
import com.lordaria.core.sync.SyncPacket;
import com.lordaria.core.sync.SyncTransmitter;
import com.lordaria.core.util.TimeUtil;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

public final class PunishmentService {

    private final PunishmentRepository punishmentRepository;
    private final PlayerRepository playerRepository;
    /**
     * The synchronous isBanned, isMuted and getCached* methods read only this cache, never the
     * repository.
     */
    private final PunishmentCache cache;
    private final DiscordWebhookSender discordWebhookSender;
    private final SyncTransmitter syncTransmitter;
    private final CoreConfig config;
    private final ExecutorService executor;
    private final String serverName;

    public PunishmentService(PunishmentRepository punishmentRepository,
                             PlayerRepository playerRepository,
                             PunishmentCache cache,
                             DiscordWebhookSender discordWebhookSender,
                             SyncTransmitter syncTransmitter,
                             CoreConfig config,
                             ExecutorService executor,
                             String serverName) {
        this.punishmentRepository = punishmentRepository;
        this.playerRepository = playerRepository;
        this.cache = cache;
        this.discordWebhookSender = discordWebhookSender;
        this.syncTransmitter = syncTransmitter;
        this.config = config;
        this.executor = executor;
        this.serverName = serverName;
    }

    /**
     * Looks up the configured ban reason before any async work. An unknown key returns an
     * already-failed future holding IllegalArgumentException, and nothing is stored or broadcast.
     */
    public CompletableFuture<Punishment> ban(UUID targetUuid, String targetName, String reasonKey,
                                             UUID staffUuid, String staffName, String ip) {
        PunishmentReason reason = config.getBanReason(reasonKey);
        if (reason == null) {
            CompletableFuture<Punishment> failed = new CompletableFuture<>();
            failed.completeExceptionally(new IllegalArgumentException("Motivo di ban sconosciuto: " + reasonKey));
            return failed;
        }
        return applyPunishment(targetUuid, targetName, PunishmentType.BAN, reason, staffUuid, staffName, ip);
    }

    /**
     * Same flow as ban, but it looks up mute reasons, so a key valid for bans may be unknown here.
     */
    public CompletableFuture<Punishment> mute(UUID targetUuid, String targetName, String reasonKey,
                                              UUID staffUuid, String staffName, String ip) {
        PunishmentReason reason = config.getMuteReason(reasonKey);
        if (reason == null) {
            CompletableFuture<Punishment> failed = new CompletableFuture<>();
            failed.completeExceptionally(new IllegalArgumentException("Motivo di mute sconosciuto: " + reasonKey));
            return failed;
        }
        return applyPunishment(targetUuid, targetName, PunishmentType.MUTE, reason, staffUuid, staffName, ip);
    }

    /**
     * An exception at any step fails the returned future and skips every later step. A failed
     * insert therefore caches and announces nothing, while a failed send still leaves the record
     * stored and cached.
     */
    private CompletableFuture<Punishment> applyPunishment(UUID targetUuid, String targetName, PunishmentType type,
                                                          PunishmentReason reason, UUID staffUuid, String staffName, String ip) {
        return CompletableFuture.supplyAsync(() -> {
            // Punishment treats a result of zero or below as permanent.
            long expiresAt = TimeUtil.calculateExpiry(reason.getDurationRaw());

            // Built with id 0 and active true; later steps use the record returned by insert, not
            // this one.
            Punishment punishment = new Punishment(0L, targetUuid, targetName, type, reason.getKey(),
                    reason.getMessage(), staffUuid, staffName, serverName, System.currentTimeMillis(),
                    expiresAt, true, ip);

            Punishment saved = punishmentRepository.insert(punishment);

            if (type == PunishmentType.BAN) cache.cacheBan(saved);
            else cache.cacheMute(saved);

            // Formats the time left at this moment, after the insert, not the configured duration;
            // permanent records get the fixed text instead.
            String durationFormatted = saved.isPermanent() ? "Permanente" : TimeUtil.formatRemaining(saved.getRemainingMillis());

            // Peers receive the message text and formatted duration, not the reason key or the
            // expiry timestamp; extra is null.
            syncTransmitter.send(new SyncPacket(
                    type == PunishmentType.BAN ? SyncAction.BAN : SyncAction.MUTE,
                    targetUuid.toString(), targetName, reason.getMessage(), staffName, serverName, durationFormatted, null));

            discordWebhookSender.sendPunishmentEmbed(type.name(), staffName, targetName, targetUuid.toString(),
                    reason.getMessage(), durationFormatted, serverName);

            return saved;
        }, executor);
    }

    /**
     * Deactivates stored bans before dropping the cached entry, then sends and posts an embed with
     * "-" for reason and duration. A result of true only means every step returned normally; it
     * does not show that a ban existed.
     */
    public CompletableFuture<Boolean> unban(UUID targetUuid, String targetName, String staffName) {
        return CompletableFuture.supplyAsync(() -> {
            punishmentRepository.deactivateAll(targetUuid, PunishmentType.BAN);
            cache.invalidateBan(targetUuid);

            syncTransmitter.send(new SyncPacket(SyncAction.UNBAN, targetUuid.toString(), targetName,
                    null, staffName, serverName, null, null));

            discordWebhookSender.sendPunishmentEmbed("UNBAN", staffName, targetName, targetUuid.toString(), "-", "-", serverName);
            return true;
        }, executor);
    }

    /**
     * Mirror of unban for mutes, with the same meaning for true.
     */
    public CompletableFuture<Boolean> unmute(UUID targetUuid, String targetName, String staffName) {
        return CompletableFuture.supplyAsync(() -> {
            punishmentRepository.deactivateAll(targetUuid, PunishmentType.MUTE);
            cache.invalidateMute(targetUuid);

            syncTransmitter.send(new SyncPacket(SyncAction.UNMUTE, targetUuid.toString(), targetName,
                    null, staffName, serverName, null, null));

            discordWebhookSender.sendPunishmentEmbed("UNMUTE", staffName, targetName, targetUuid.toString(), "-", "-", serverName);
            return true;
        }, executor);
    }

    public boolean isBanned(UUID uuid) {
        return cache.isBanned(uuid);
    }

    public boolean isMuted(UUID uuid) {
        return cache.isMuted(uuid);
    }

    /**
     * Returns whatever the cache holds for this UUID; fetchActiveBan reads storage instead.
     */
    public Punishment getCachedBan(UUID uuid) {
        return cache.getBan(uuid);
    }

    public Punishment getCachedMute(UUID uuid) {
        return cache.getMute(uuid);
    }

    /**
     * Queries the repository on the executor, bypassing the cache and leaving it unchanged.
     */
    public CompletableFuture<Punishment> fetchActiveBan(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> punishmentRepository.findActive(uuid, PunishmentType.BAN), executor);
    }

    public CompletableFuture<Punishment> fetchActiveMute(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> punishmentRepository.findActive(uuid, PunishmentType.MUTE), executor);
    }

    public CompletableFuture<List<Punishment>> fetchBanHistory(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> punishmentRepository.findHistory(uuid, PunishmentType.BAN), executor);
    }

    public CompletableFuture<List<Punishment>> fetchMuteHistory(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> punishmentRepository.findHistory(uuid, PunishmentType.MUTE), executor);
    }

    public CompletableFuture<List<String[]>> fetchAccountsByIp(String ip) {
        return CompletableFuture.supplyAsync(() -> punishmentRepository.findAccountsByIp(ip), executor);
    }

    /**
     * The Future from submit is dropped, so a failing upsert is never reported to the caller. The
     * last-seen time is taken when the task runs, not when this is called.
     */
    public void updatePlayerData(UUID uuid, String name, String ip, String server) {
        executor.submit(() -> playerRepository.upsert(uuid, name, ip, server, System.currentTimeMillis()));
    }

    /**
     * Records in storage only expire when this runs; this class never schedules it, and its
     * outcome is not returned.
     */
    public void tickExpirations() {
        executor.submit(punishmentRepository::expireOutdated);
    }

    /**
     * Runs on the caller's thread; targetUuid must parse as a UUID, or UUID.fromString throws
     * before the switch. Each of the four punishment actions only drops the local cache entry of
     * that kind, so nothing from the packet is cached. Other actions reach default and are
     * ignored.
     */
    public void applyIncoming(SyncPacket packet) {
        UUID uuid = UUID.fromString(packet.getTargetUuid());
        switch (packet.getAction()) {
            case BAN:
                cache.invalidateBan(uuid);
                break;
            case UNBAN:
                cache.invalidateBan(uuid);
                break;
            case MUTE:
                cache.invalidateMute(uuid);
                break;
            case UNMUTE:
                cache.invalidateMute(uuid);
                break;
            default:
                break;
        }
    }
}
