// Stand-in for Velocity's API (not on Maven Central).
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProxyServer {

    private final Collection<RegisteredServer> servers = new CopyOnWriteArrayList<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final EventManager eventManager = new EventManager();
    private final ChannelRegistrar channelRegistrar = new ChannelRegistrar();

    public RegisteredServer registerServer(ServerInfo info) {
        // Each call adds a new server, even for a duplicate name; Velocity rejects a name already
        // registered with different info.
        RegisteredServer server = new RegisteredServer(info);
        servers.add(server);
        return server;
    }

    public void addPlayer(Player player) {
        players.put(player.getUniqueId(), player);
    }

    public Collection<RegisteredServer> getAllServers() { return servers; }
    public Optional<Player> getPlayer(UUID uuid) { return Optional.ofNullable(players.get(uuid)); }
    public EventManager getEventManager() { return eventManager; }
    public ChannelRegistrar getChannelRegistrar() { return channelRegistrar; }
}
