/*
 * Loads config.yml once into the nested maps SnakeYAML produces, writing the bundled default first
 * when the file is absent. Every getter walks those maps through section, which turns a missing or
 * non-map node into an empty map. As a result, an absent string setting comes back as "" and an
 * absent reason as null, instead of throwing. An existing file is never merged with the default,
 * so keys it lacks stay absent.
 */
package com.lordaria.core.config;

import com.lordaria.core.model.PunishmentReason;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.Yaml;

/**
 * Settings read from config.yml: database, Discord webhook and the ban and mute reasons.
 */
public final class CoreConfig {

    private final Map<String, Object> root;

    private CoreConfig(Map<String, Object> root) {
        this.root = root;
    }

    /**
     * Writes the bundled default to file when it is missing, then reads file.
     */
    public static CoreConfig load(Path file) {
        try {
            if (Files.notExists(file)) {
                // The path is made absolute first, because getParent of a bare file name is null.
                Files.createDirectories(file.toAbsolutePath().getParent());
                // The default is read from the root of the classpath and copied unchanged.
                try (InputStream in = CoreConfig.class.getResourceAsStream("/config.yml")) {
                    Files.copy(in, file);
                }
            }
            try (Reader reader = Files.newBufferedReader(file)) {
                return new CoreConfig(new Yaml().load(reader));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public PunishmentReason getBanReason(String key) { return reason("ban", key); }
    public PunishmentReason getMuteReason(String key) { return reason("mute", key); }
    public String getDatabaseUrl() { return value("database", "url"); }
    public String getDatabaseUser() { return value("database", "user"); }
    public String getDatabasePassword() { return value("database", "password"); }
    public String getDiscordWebhookUrl() { return value("discord", "webhook-url"); }

    private PunishmentReason reason(String type, String key) {
        // Walks reasons → type → key. For example, getBanReason("spam") with only
        // reasons.mute.spam present ends in an empty map.
        Map<String, Object> reason = section(section(section(root, "reasons"), type), key);
        // An empty or missing section means the key is unknown, so the caller gets null rather
        // than a reason with blank fields.
        if (reason.isEmpty()) return null;
        // A missing duration or message becomes "", while the key itself is kept as given.
        return new PunishmentReason(key, Objects.toString(reason.get("duration"), ""),
                Objects.toString(reason.get("message"), ""));
    }

    private String value(String section, String key) {
        return Objects.toString(section(root, section).get(key), "");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> parent, String key) {
        Object child = parent.get(key);
        // Any scalar or list where a map is expected is treated like a missing section.
        return child instanceof Map ? (Map<String, Object>) child : Map.of();
    }
}
