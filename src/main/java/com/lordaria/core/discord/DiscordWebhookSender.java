/*
 * Builds one embed per call, with the label as title and six name/value fields. Gson serializes it
 * as {"embeds":[{…}]}, and one shared HttpClient posts it as JSON. The request is fired and not
 * awaited.
 */
package com.lordaria.core.discord;

import com.google.gson.Gson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Posts punishment embeds to a Discord webhook without waiting for the answer, so Discord never
 * holds up or fails a punishment; a blank URL sends nothing.
 */
public final class DiscordWebhookSender {

    private static final Gson GSON = new Gson();

    private final HttpClient client = HttpClient.newHttpClient();
    private final String webhookUrl;

    public DiscordWebhookSender(String webhookUrl) {
        this.webhookUrl = webhookUrl;
    }

    public void sendPunishmentEmbed(String label, String staffName, String targetName, String targetUuid,
                                    String reason, String duration, String server) {
        // A missing or blank URL turns every call into a no-op, so a sender built with "" can be
        // handed to code that always calls it.
        if (webhookUrl == null || webhookUrl.isBlank()) return;
        // The field names are Italian labels shown in Discord. The order of the list is the order
        // of the fields in the embed.
        Map<String, Object> embed = Map.of("title", label, "fields", List.of(
                field("Staff", staffName), field("Giocatore", targetName), field("UUID", targetUuid),
                field("Motivo", reason), field("Durata", duration), field("Server", server)));
        HttpRequest request = HttpRequest.newBuilder(URI.create(webhookUrl))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(Map.of("embeds", List.of(embed)))))
                .build();
        // The returned future is not kept, so neither the HTTP status nor a send error reaches the
        // caller.
        client.sendAsync(request, HttpResponse.BodyHandlers.discarding());
    }

    private static Map<String, String> field(String name, String value) {
        // Map.of rejects null values, so an absent value is shown as "-".
        return Map.of("name", name, "value", Objects.toString(value, "-"));
    }
}
