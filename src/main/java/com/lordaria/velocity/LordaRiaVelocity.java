/*
 * The Velocity plug-in entry point. Velocity builds it through Guice injection, and all wiring
 * happens when the proxy fires ProxyInitializeEvent. At that point it loads config.yml from the
 * data directory, opens a MariaDB pool for a punishment repository, and registers the sync
 * channel. It then registers a player listener that reads that repository and a relay for sync
 * messages.
 */
package com.lordaria.velocity;

import com.google.inject.Inject;
import com.lordaria.core.config.CoreConfig;
import com.lordaria.core.database.PunishmentRepository;
import com.lordaria.velocity.listener.PlayerListener;
import com.lordaria.velocity.messaging.ProxySyncRelay;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.LegacyChannelIdentifier;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Path;

import org.slf4j.Logger;

@Plugin(id = "lordaria")
public final class LordaRiaVelocity {

    /**
     * The legacy identifier "lordaria:sync" is the channel that backends and the relay exchange
     * packets on. The example and the tests fire plugin messages on this same constant.
     */
    public static final ChannelIdentifier SYNC_CHANNEL_LEGACY = new LegacyChannelIdentifier("lordaria:sync");

    private final ProxyServer server;
    private final Logger      logger;
    private final Path        dataDirectory;

    @Inject
    public LordaRiaVelocity(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server        = server;
        this.logger        = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // The first start writes the bundled default config before reading it.
        CoreConfig config = CoreConfig.load(dataDirectory.resolve("config.yml"));

        HikariConfig hikari = new HikariConfig();
        hikari.setDriverClassName("org.mariadb.jdbc.Driver");
        hikari.setJdbcUrl(config.getDatabaseUrl());
        hikari.setUsername(config.getDatabaseUser());
        hikari.setPassword(config.getDatabasePassword());
        // The pool is built from the config values read just above, so a wrong URL or credentials
        // fail here, during initialization.
        PunishmentRepository punishmentRepository = new PunishmentRepository(new HikariDataSource(hikari));

        // Registering the channel lets the proxy handle plugin messages on it.
        server.getChannelRegistrar().register(SYNC_CHANNEL_LEGACY);
        server.getEventManager().register(this, new PlayerListener(server, punishmentRepository, logger));
        server.getEventManager().register(this, new ProxySyncRelay(server, logger));
    }
}
