/*
 * Unit tests that need no database. They cover duration parsing and formatting, expiry checks in
 * the cache, loading the default config, SyncPacket byte round trips, and the webhook JSON as
 * received by a local HTTP server.
 */
package com.lordaria.core;

import static org.junit.jupiter.api.Assertions.*;

import com.lordaria.core.cache.PunishmentCache;
import com.lordaria.core.config.CoreConfig;
import com.lordaria.core.discord.DiscordWebhookSender;
import com.lordaria.core.model.*;
import com.lordaria.core.sync.*;
import com.lordaria.core.util.TimeUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreTest {

    @Test
    void durationsAreReadAndWritten() {
        // 1d12h is 36 hours, or 129,600,000 ms. The expiry must fall between the clock before the
        // call plus that span and the clock after it plus that span.
        long span = 36 * 3_600_000L;
        long before = System.currentTimeMillis();
        long expiry = TimeUtil.calculateExpiry("1d12h");
        assertTrue(expiry >= before + span && expiry <= System.currentTimeMillis() + span);
        assertEquals(0, TimeUtil.calculateExpiry("Permanent"));
        // "" and "10" lack a unit, "5x" has an unknown unit, and "1d 2h" contains a space, so none
        // of them matches the whole pattern.
        for (String invalid : List.of("", "10", "5x", "1d 2h")) {
            assertThrows(IllegalArgumentException.class, () -> TimeUtil.calculateExpiry(invalid));
        }
        // 86,400,000 + 184,999 gives 1d. The hours are 0 and are skipped. The remaining 184,999
        // gives 3m (180,000), which leaves 4,999 and so 4s, and the last 999 ms are dropped.
        assertEquals("1d 3m 4s", TimeUtil.formatRemaining(86_400_000 + 184_999));
        assertEquals("0s", TimeUtil.formatRemaining(999));
    }

    @Test
    void cacheIgnoresAnExpiredEntry() {
        UUID uuid = UUID.randomUUID();
        PunishmentCache cache = new PunishmentCache();
        // Created at epoch 0 and expiring at epoch millisecond 1, so the entry is long expired.
        cache.cacheBan(new Punishment(1, uuid, "Steve", PunishmentType.BAN, "griefing", "Grief", null, "Admin",
                "lobby", 0, 1, true, null));
        assertFalse(cache.isBanned(uuid));
        assertNotNull(cache.getBan(uuid));
    }

    @Test
    void configIsWrittenFromTheDefaultOnlyWhenMissing(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("plugin/config.yml");
        // The file and its plugin folder are missing, so the bundled default is written first; it
        // defines a mute reason "spam" of 30m.
        PunishmentReason spam = CoreConfig.load(file).getMuteReason("spam");
        assertEquals("30m Spam in chat", spam.getDurationRaw() + " " + spam.getMessage());
        // The second load reads the file that now exists, and the default has no ban reason called
        // "spam".
        assertNull(CoreConfig.load(file).getBanReason("spam"));

        // Because the file exists, load keeps this content as it is and does not merge in the
        // defaults, so the mute reasons are gone.
        Files.writeString(file, "discord:\n  webhook-url: \"http://localhost:8089/\"\n");
        CoreConfig edited = CoreConfig.load(file);
        assertEquals("http://localhost:8089/", edited.getDiscordWebhookUrl());
        assertNull(edited.getMuteReason("spam"));
    }

    @Test
    void packetsComeBackFromTheirBytes() {
        SyncPacket ban = SyncPacket.fromBytes(
                new SyncPacket(SyncAction.BAN, "u-1", "Steve", "Spam", "Admin", "lobby", "30m", null).toBytes());
        assertEquals("BAN u-1 Spam lobby 30m", ban.getAction() + " " + ban.getTargetUuid() + " "
                + ban.getReasonMessage() + " " + ban.getServer() + " " + ban.getDurationFormatted());
        // tpRequest carries the first argument as the staff UUID and the last as the target name.
        SyncPacket request = SyncPacket.fromBytes(SyncPacket.tpRequest("s-1", "Admin", "Steve").toBytes());
        assertEquals("TP_REQUEST s-1 Steve", request.getAction() + " " + request.getStaffUuid() + " "
                + request.getTargetName());
        // Coordinates, yaw and pitch are doubles, so 64 comes back as 64.0.
        SyncPacket tp = SyncPacket.fromBytes(SyncPacket.tpSwitch("s-1", "survival", "world", 1.5, 64, -3, 90, 10).toBytes());
        assertEquals("TP_SWITCH survival world 1.5 64.0 -3.0 90.0 10.0", tp.getAction() + " " + tp.getServer() + " "
                + tp.getLocWorld() + " " + tp.getLocX() + " " + tp.getLocY() + " " + tp.getLocZ() + " "
                + tp.getLocYaw() + " " + tp.getLocPitch());
        // JSON without an action still decodes, with a null action instead of an exception.
        assertNull(SyncPacket.fromBytes("{\"targetName\":\"Steve\"}".getBytes()).getAction());
    }

    @Test
    void embedCarriesTheLabelAndValues() throws Exception {
        CompletableFuture<String> body = new CompletableFuture<>();
        // Port 0 lets the OS pick a free port. The handler hands the request body to the future
        // and answers 204, where -1 means an empty response body.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            body.complete(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            new DiscordWebhookSender("http://localhost:" + server.getAddress().getPort() + "/hook")
                    .sendPunishmentEmbed("MUTE", "Admin", "Steve", "u-1", "Spam in chat", "30m", "lobby");
            // The sender does not wait for the post, so the test waits up to ten seconds for the
            // server to receive the body.
            String json = body.get(10, TimeUnit.SECONDS);
            assertTrue(json.startsWith("{\"embeds\":[{") && json.contains("\"title\":\"MUTE\""), json);
            for (String value : new String[]{"Admin", "Steve", "u-1", "Spam in chat", "30m", "lobby"}) {
                assertTrue(json.contains("\"value\":\"" + value + "\""), json);
            }
        } finally {
            server.stop(0);
        }
    }
}
