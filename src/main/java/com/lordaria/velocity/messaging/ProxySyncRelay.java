package com.lordaria.velocity.messaging;

import com.lordaria.core.sync.SyncAction;
import com.lordaria.core.sync.SyncPacket;
import com.lordaria.velocity.LordaRiaVelocity;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

public final class ProxySyncRelay {

    private final ProxyServer server;
    private final Logger      logger;

    public ProxySyncRelay(ProxyServer server, Logger logger) {
        this.server = server;
        this.logger = logger;
    }

    /**
     * Intercetta i messaggi plugin ricevuti sul canale sync.
     * Regola fondamentale: i messaggi ricevuti da server A
     * vengono rimandati a TUTTI i server del proxy tranne A.
     */
    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        // Only the sync channel is handled here; all other plugin messages keep their normal
        // forwarding.
        if (!event.getIdentifier().getId().equals("lordaria:sync")) return;

        // Blocca il messaggio — non viene inoltrato alla controparte
        event.setResult(PluginMessageEvent.ForwardResult.handled());

        // Il canale sync è riservato ai server backend
        if (!(event.getSource() instanceof ServerConnection)) return;

        // The original bytes are relayed as received, not a re-serialised copy of the packet.
        byte[] data = event.getData();

        SyncPacket packet;
        try {
            // Parsing comes before relaying, so a payload that fails to parse is dropped and
            // reaches no other server.
            packet = SyncPacket.fromBytes(data);
        } catch (Exception e) {
            logger.warn("Pacchetto di sync non valido ricevuto: {}", e.getMessage());
            return;
        }

        // Identifica da quale server backend è arrivato
        String sourceServer = null;
        // The earlier check makes this always true; it only binds the connection to read its
        // server name.
        if (event.getSource() instanceof ServerConnection sc) {
            sourceServer = sc.getServerInfo().getName();
        }

        // Rimanda a tutti i server tranne quello di provenienza
        broadcastToAllExcept(sourceServer, data);

        // Caso speciale: ban/kick — disconnette subito il giocatore dal proxy
        // se è ancora connesso
        if (packet.getAction() == SyncAction.BAN
                || packet.getAction() == SyncAction.KICK) {
            // This runs after the broadcast, so a failed kick never stops the other servers from
            // receiving the packet.
            kickIfOnline(packet);
        }
    }

    private void broadcastToAllExcept(String sourceServerName, byte[] data) {
        // If the source name is null, every server gets the message, including the sender.
        for (RegisteredServer rs : server.getAllServers()) {
            if (sourceServerName != null
                    && rs.getServerInfo().getName().equals(sourceServerName)) {
                continue;
            }
            rs.sendPluginMessage(LordaRiaVelocity.SYNC_CHANNEL_LEGACY, data);
        }
    }

    private void kickIfOnline(SyncPacket packet) {
        try {
            // A missing or malformed target UUID throws here and is only logged, so nobody is
            // disconnected.
            UUID targetUuid =
                    UUID.fromString(packet.getTargetUuid());

            server.getPlayer(targetUuid).ifPresent(player -> {
                // A kick without a reason also shows the ban text.
                String reason = packet.getReasonMessage() != null
                        ? packet.getReasonMessage()
                        : "Sei stato bannato.";
                player.disconnect(Component.text(reason));
            });
        } catch (Exception e) {
            logger.warn("Errore nel kick immediato del giocatore bannato: {}", e.getMessage());
        }
    }
}
