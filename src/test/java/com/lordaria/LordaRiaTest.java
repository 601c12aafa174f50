/*
 * Integration tests against a MariaDB at localhost:3306/test. The proxy, the player, the pool and
 * one PunishmentService are static and shared by every test. Both tables are dropped once before
 * all tests, and rows then accumulate across tests, so each test works on its own random target
 * UUID. The service's outgoing packets are collected in a list instead of being sent, and the
 * plug-in itself runs with a config rewritten to point at the same test schema.
 */
package com.lordaria;

import static org.junit.jupiter.api.Assertions.*;

import com.lordaria.core.cache.PunishmentCache;
import com.lordaria.core.config.CoreConfig;
import com.lordaria.core.database.*;
import com.lordaria.core.discord.DiscordWebhookSender;
import com.lordaria.core.model.*;
import com.lordaria.core.service.PunishmentService;
import com.lordaria.core.sync.*;
import com.lordaria.velocity.LordaRiaVelocity;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.connection.*;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.*;
import com.velocitypowered.api.proxy.server.*;
import com.zaxxer.hikari.*;

import java.io.InputStream;
import java.nio.file.*;
import java.sql.Statement;
import java.util.*;
import java.util.concurrent.*;

import net.kyori.adventure.text.TextComponent;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class LordaRiaTest {

    private static final ProxyServer proxy = new ProxyServer();
    private static final EventManager events = proxy.getEventManager();
    private static final Player player = new Player(UUID.randomUUID());
    /**
     * Packets are added from the service's executor thread while the test thread reads them, hence
     * the copy-on-write list.
     */
    private static final List<SyncPacket> sent = new CopyOnWriteArrayList<>();
    private static HikariDataSource dataSource;
    private static PunishmentRepository punishments;
    private static PunishmentService service;
    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh UUID with no
     * rows left behind by the other tests.
     */
    private final UUID target = UUID.randomUUID();

    @BeforeAll
    static void start(@TempDir Path dataDirectory) throws Exception {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:mariadb://localhost:3306/test");
        config.setUsername("root");
        dataSource = new HikariDataSource(config);
        // Dropping the tables makes the repository constructors recreate them with the current
        // schema.
        sql("DROP TABLE IF EXISTS punishments, players");

        try (InputStream bundled = LordaRiaVelocity.class.getResourceAsStream("/config.yml")) {
            // Every "/lordaria" in the bundled config becomes "/test" before the plug-in reads it,
            // so the plug-in's pool and this class's pool see the same tables.
            Files.writeString(dataDirectory.resolve("config.yml"), new String(bundled.readAllBytes()).replace("/lordaria", "/test"));
        }
        // The player must be known to the proxy before the relay test can kick it.
        proxy.addPlayer(player);
        LordaRiaVelocity plugin = new LordaRiaVelocity(proxy, LoggerFactory.getLogger("lordaria"), dataDirectory);
        events.register(plugin, plugin);
        events.fire(new ProxyInitializeEvent()).join();

        punishments = new PunishmentRepository(dataSource);
        // A blank webhook URL turns Discord sending off, and sent::add captures each packet. The
        // config is the rewritten file, so reason keys such as "cheating" and "spam" resolve.
        service = new PunishmentService(punishments, new PlayerRepository(dataSource), new PunishmentCache(),
                new DiscordWebhookSender(""), sent::add, CoreConfig.load(dataDirectory.resolve("config.yml")),
                Executors.newSingleThreadExecutor(), "lobby");
    }

    @Test
    void banAndMuteAreStoredCachedAndSentUntilAnotherServerClearsThem() {
        // A null duration with "cheating" is expected to give a permanent ban, which is cached and
        // broadcast as BAN.
        Punishment ban = service.ban(target, "Steve", "cheating", null, "Admin", "127.0.0.1").join();
        assertTrue(ban.getId() > 0 && ban.isPermanent() && service.isBanned(target));
        assertEquals(ban.getId(), service.getCachedBan(target).getId());
        assertEquals("BAN " + target, last().getAction() + " " + last().getTargetUuid());

        assertTrue(service.mute(target, "Steve", "spam", null, "Admin", null).join().getRemainingMillis() > 0);
        assertTrue(service.isMuted(target));
        assertEquals(SyncAction.MUTE, last().getAction());

        // "nessuno" is not a configured reason. The future fails with IllegalArgumentException,
        // which join wraps in a CompletionException.
        CompletionException unknown = assertThrows(CompletionException.class,
                () -> service.ban(target, "Steve", "nessuno", null, "Admin", null).join());
        assertInstanceOf(IllegalArgumentException.class, unknown.getCause());

        // An incoming BAN from another server is expected to clear only the cached ban: the mute
        // stays cached and the database row stays active.
        service.applyIncoming(new SyncPacket(SyncAction.BAN, target.toString(), "Steve", null, "Admin", "survival", null, null));
        assertFalse(service.isBanned(target));
        assertTrue(service.isMuted(target));
        assertNotNull(service.fetchActiveBan(target).join());
    }

    @Test
    void unbanLiftsEveryActiveBanAndHistoryKeepsThemNewestFirst() {
        long first = service.ban(target, "Steve", "cheating", null, "Admin", null).join().getId();
        long second = service.ban(target, "Steve", "griefing", null, "Admin", null).join().getId();
        // Both bans are active; the newer one wins through ORDER BY created_at DESC, id DESC.
        assertEquals(second, service.fetchActiveBan(target).join().getId());

        // One unban deactivates both rows, is broadcast as UNBAN and evicts the cache entry.
        assertTrue(service.unban(target, "Steve", "Admin").join());
        assertEquals(SyncAction.UNBAN, last().getAction());
        assertNull(service.getCachedBan(target));
        List<Punishment> history = service.fetchBanHistory(target).join();
        // History keeps the lifted rows, newest first.
        assertEquals(List.of(second, first), history.stream().map(Punishment::getId).toList());
        assertTrue(history.stream().noneMatch(Punishment::isActive));
    }

    @Test
    void playerDataFindsTheAccountsOfAnIp() {
        UUID other = UUID.randomUUID();
        // The later upsert for the same UUID replaces last_ip, so the first address below matches
        // no account.
        service.updatePlayerData(target, "Steve", "198.51.100.1", "lobby");
        service.updatePlayerData(target, "Steve", "203.0.113.9", "survival");
        service.updatePlayerData(other, "Alex", "203.0.113.9", "lobby");
        assertEquals(Set.of(target + " Steve", other + " Alex"), Set.copyOf(service.fetchAccountsByIp("203.0.113.9")
                .join().stream().map(account -> account[0] + " " + account[1]).toList()));
        assertTrue(service.fetchAccountsByIp("198.51.100.1").join().isEmpty());
    }

    @Test
    void tickExpirationsEndsOnlyTimedRowsPastExpiry() {
        UUID later = UUID.randomUUID();
        // Inserting through the repository bypasses the service and its cache. This row expired
        // one second ago but is still marked active.
        punishments.insert(ban(target, System.currentTimeMillis() - 1000));
        // expires_at 0 is permanent, so expiry processing must leave this row active.
        long permanent = punishments.insert(ban(later, 0)).getId();
        service.tickExpirations();
        assertNull(service.fetchActiveBan(target).join());
        assertEquals(permanent, service.fetchActiveBan(later).join().getId());
    }

    @Test
    void preLoginDeniesOnlyAnActiveBan() throws Exception {
        // Initialization must have registered the sync channel with the proxy.
        assertTrue(proxy.getChannelRegistrar().getChannels().contains(LordaRiaVelocity.SYNC_CHANNEL_LEGACY));
        UUID expired = UUID.randomUUID();
        punishments.insert(ban(target, 0));
        punishments.insert(ban(expired, System.currentTimeMillis() - 1000));
        // The pre-login denial is expected to include the reason message and the staff name on
        // consecutive lines.
        String denial = ((TextComponent) login(target).getReasonComponent().orElseThrow()).content();
        assertTrue(denial.contains("Motivo: Uso di client modificati\nStaff: Admin"), denial);
        // A row still flagged active but past its expiry must not block login.
        assertTrue(login(expired).isAllowed());
        assertTrue(login(UUID.randomUUID()).isAllowed());

        // With the table renamed, every query fails; login is then expected to be allowed. The
        // finally block restores the table for the other tests.
        sql("RENAME TABLE punishments TO punishments_away");
        try {
            assertTrue(login(target).isAllowed());
        } finally {
            sql("RENAME TABLE punishments_away TO punishments");
        }
    }

    @Test
    void relayForwardsBackendDataOnlyToTheOtherServers() {
        RegisteredServer lobby = proxy.registerServer(new ServerInfo("lobby"));
        RegisteredServer survival = proxy.registerServer(new ServerInfo("survival"));
        ServerConnection fromLobby = new ServerConnection(lobby.getServerInfo());
        byte[] chat = new SyncPacket(SyncAction.STAFF_CHAT, null, null, "Ciao", "Admin", "lobby", null, null).toBytes();

        // Data sent by a player rather than a backend connection is expected to be neither
        // forwarded nor passed on, so the result is not allowed.
        assertFalse(relay(player, chat).getResult().isAllowed());
        // Bytes that are not valid JSON must not make the listener throw.
        relay(fromLobby, "non json".getBytes());
        // The relay's expected behaviour: the packet reaches survival only, never back to lobby,
        // where it came from.
        assertFalse(relay(fromLobby, chat).getResult().isAllowed());
        assertTrue(lobby.getSentMessages().isEmpty());
        assertEquals(List.of(chat), survival.getSentMessages());

        // A BAN packet for a connected player is expected to disconnect that player, with the
        // reason message as the kick text.
        relay(fromLobby, new SyncPacket(SyncAction.BAN, player.getUniqueId().toString(), "Steve", "Spam in chat",
                "Admin", "lobby", "30m", null).toBytes());
        assertEquals("Spam in chat", ((TextComponent) player.getDisconnectReason()).content());
    }

    private static SyncPacket last() {
        return sent.get(sent.size() - 1);
    }

    private static PreLoginEvent.PreLoginComponentResult login(UUID uuid) {
        return events.fire(new PreLoginEvent(uuid)).join().getResult();
    }

    /**
     * The source is an Object so that a test can pass either a Player or a ServerConnection.
     */
    private static PluginMessageEvent relay(Object source, byte[] data) {
        return events.fire(new PluginMessageEvent(source, LordaRiaVelocity.SYNC_CHANNEL_LEGACY, data)).join();
    }

    /**
     * Id 0 is ignored by insert, which returns the generated id. expiresAt 0 means permanent, and
     * a past value means expired.
     */
    private static Punishment ban(UUID uuid, long expiresAt) {
        return new Punishment(0, uuid, "Steve", PunishmentType.BAN, "cheating", "Uso di client modificati", null,
                "Admin", "lobby", System.currentTimeMillis(), expiresAt, true, null);
    }

    private static void sql(String statement) throws Exception {
        try (java.sql.Connection connection = dataSource.getConnection(); Statement s = connection.createStatement()) {
            s.execute(statement);
        }
    }
}
