/*
 * Runs the plug-in against an in-process proxy that has the servers lobby and survival and one
 * connected player, then drives a punishment service the way a backend would. Firing
 * ProxyInitializeEvent makes the plug-in load config.yml, open its pool and register its channel
 * and listeners. The example then opens its own pool from the same file. Each packet the service
 * emits is fired back into the proxy as a plugin message from a lobby connection, so the plug-in's
 * listeners treat it as backend traffic. It prints the ban, the resulting kick, and a login check
 * before and after the unban.
 */
package com.lordaria.example;

import com.lordaria.core.cache.PunishmentCache;
import com.lordaria.core.config.CoreConfig;
import com.lordaria.core.database.PlayerRepository;
import com.lordaria.core.database.PunishmentRepository;
import com.lordaria.core.discord.DiscordWebhookSender;
import com.lordaria.core.service.PunishmentService;
import com.lordaria.velocity.LordaRiaVelocity;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.kyori.adventure.text.TextComponent;

import org.slf4j.LoggerFactory;

/**
 * A proxy starting the plug-in, and a backend on lobby banning and unbanning its one player.
 */
public final class Example {

    public static void main(String[] args) throws InterruptedException {
        ProxyServer proxy = new ProxyServer();
        EventManager events = proxy.getEventManager();
        RegisteredServer lobby = proxy.registerServer(new ServerInfo("lobby"));
        RegisteredServer survival = proxy.registerServer(new ServerInfo("survival"));
        Player player = new Player(UUID.randomUUID());
        proxy.addPlayer(player);
        Path dataFolder = Path.of("target/example");
        LordaRiaVelocity plugin = new LordaRiaVelocity(proxy, LoggerFactory.getLogger("lordaria"), dataFolder);
        // The plugin instance is both the owner and the listener, so its @Subscribe method
        // receives the initialize event.
        events.register(plugin, plugin);
        // join waits until the plug-in has registered the sync channel and its listeners; without
        // that wait, the ban packet below could reach a proxy with nothing listening.
        events.fire(new ProxyInitializeEvent()).join();

        // Reads the same config.yml the plug-in read, or writes the bundled default first if the
        // file is still missing.
        CoreConfig config = CoreConfig.load(dataFolder.resolve("config.yml"));
        HikariConfig hikari = new HikariConfig();
        hikari.setJdbcUrl(config.getDatabaseUrl());
        hikari.setUsername(config.getDatabaseUser());
        hikari.setPassword(config.getDatabasePassword());
        HikariDataSource dataSource = new HikariDataSource(hikari);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The packet sink turns every outgoing packet into bytes and fires it on the legacy sync
        // channel with a lobby ServerConnection as source; join blocks the service's executor
        // thread until every listener has run.
        PunishmentService service = new PunishmentService(new PunishmentRepository(dataSource),
                new PlayerRepository(dataSource), new PunishmentCache(),
                new DiscordWebhookSender(config.getDiscordWebhookUrl()),
                packet -> events.fire(new PluginMessageEvent(new ServerConnection(lobby.getServerInfo()),
                        LordaRiaVelocity.SYNC_CHANNEL_LEGACY, packet.toBytes())).join(),
                config, executor, "lobby");

        UUID uuid = player.getUniqueId();
        // join waits for the single-thread executor to store and broadcast the ban before anything
        // is printed.
        System.out.println("Ban #" + service.ban(uuid, "Steve", "cheating", null, "Admin", null).join().getId());
        // The relay forwards backend data to every server except the one it came from, so survival
        // gets the packet and lobby does not.
        survival.getSentMessages().forEach(data -> System.out.println("survival received: " + new String(data)));
        // The kick reason is a TextComponent; the cast exposes its plain text.
        System.out.println("Kick: " + ((TextComponent) player.getDisconnectReason()).content());
        // Fires a pre-login for the banned player through the plug-in's listener, which reads the
        // database through its own pool.
        printLogin(events, uuid);
        service.unban(uuid, "Steve", "Admin").join();
        printLogin(events, uuid);

        // Shutting down the single-thread executor lets its non-daemon worker end, so the JVM can
        // exit.
        executor.shutdown();
        dataSource.close();
        Thread.sleep(1000); // the Discord embeds go out asynchronously: give them time before the JVM ends
    }

    /**
     * Prints "allowed" when the pre-login result carries no reason; otherwise prints "denied"
     * followed by the reason text on the next line.
     */
    private static void printLogin(EventManager events, UUID uuid) {
        System.out.println("Login: " + events.fire(new PreLoginEvent(uuid)).join().getResult().getReasonComponent()
                .map(reason -> "denied\n" + ((TextComponent) reason).content()).orElse("allowed"));
    }
}
