/*
 * Checks at pre-login whether the connecting UUID has an active ban in the repository, and refuses
 * the connection with a message showing the reason, staff name and expiry. Any exception during
 * the check is logged as a warning and the login goes ahead.
 */
package com.lordaria.velocity.listener;

import com.lordaria.core.database.PunishmentRepository;
import com.lordaria.core.model.Punishment;
import com.lordaria.core.model.PunishmentType;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.Date;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

public final class PlayerListener {

    private final ProxyServer       server;
    private final PunishmentRepository punishmentRepository;
    private final Logger            logger;

    public PlayerListener(ProxyServer server,
                          PunishmentRepository punishmentRepository,
                          Logger logger) {
        this.server                = server;
        this.punishmentRepository  = punishmentRepository;
        this.logger                = logger;
    }

    /**
     * Controllo ban a livello di proxy — il giocatore viene rifiutato
     * prima ancora di arrivare sui server backend.
     */
    @Subscribe
    public void onPreLogin(PreLoginEvent event) {
        try {
            UUID uuid = event.getUniqueId();
            // Without a UUID nothing can be looked up, so the player is let through.
            if (uuid == null) return;

            Punishment ban = punishmentRepository.findActive(uuid, PunishmentType.BAN);

            // Checking isExpired again means a returned ban that has already run out still lets
            // the player in.
            if (ban == null || ban.isExpired()) return;

            // The expiry is read as epoch milliseconds, and Date.toString prints it in the JVM's
            // default time zone.
            String durata = ban.isPermanent()
                    ? "Permanente"
                    : new Date(ban.getExpiresAt()).toString();

            Component reason = Component.text(
                    "Sei stato bannato.\n" +
                    "Motivo: " + ban.getReasonMessage() + "\n" +
                    "Staff: "  + ban.getStaffName()     + "\n" +
                    "Scadenza: " + durata
            );

            event.setResult(PreLoginEvent.PreLoginComponentResult.denied(reason));

        } catch (Exception e) {
            // Only the exception message is logged. The event result is left unchanged, so login
            // continues.
            logger.warn("Errore controllo ban a livello di proxy: {}", e.getMessage());
            // In caso di errore permettiamo il login
        }
    }
}
