/*
 * Stores the bridge configuration as JSON in a discordbridge folder under the FML config
 * directory. load writes a default file on first run and otherwise parses the file. Any read or
 * parse error falls back to defaults. It then applies environment overrides and sanitize, in that
 * order, so environment values are sanitized too. persistResolvedIds reads the disk copy again and
 * fills in only blank IDs. Environment overrides and sanitized values are therefore never written
 * back by it.
 */
package fr.zensabex.discordbridge.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.zensabex.discordbridge.DiscordBridgeMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class ConfigManager {
    /**
     * Pretty printing keeps the written file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get()
            .resolve(DiscordBridgeMod.MOD_ID)
            .resolve("config.json");

    private ConfigManager() {
    }

    public static BridgeConfig load() {
        BridgeConfig config;
        try {
            // Creating the parent folders first means reading or writing the file cannot fail just
            // because the folder does not exist yet.
            Files.createDirectories(CONFIG_PATH.getParent());

            if (Files.notExists(CONFIG_PATH)) {
                config = new BridgeConfig();
                // The file gets plain defaults; environment overrides are applied afterwards, only
                // in memory.
                write(config);
                DiscordBridgeMod.LOGGER.warn(
                        "Configuration Discord Bridge cr\u00e9\u00e9e dans {}. Renseignez le token du bot puis red\u00e9marrez le serveur.",
                        CONFIG_PATH);
            } else {
                String json = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8);
                config = GSON.fromJson(json, BridgeConfig.class);
                // Gson yields null for an empty file or a JSON null, so defaults are used then.
                if (config == null) {
                    config = new BridgeConfig();
                }
            }
        } catch (Exception exception) {
            DiscordBridgeMod.LOGGER.error("Impossible de lire la configuration Discord Bridge.", exception);
            config = new BridgeConfig();
        }

        applyEnvironmentOverrides(config);
        sanitize(config);
        return config;
    }

    /**
     * Synchronized, so concurrent calls cannot interleave their read-modify-write. It does not
     * synchronize with load.
     */
    public static synchronized void persistResolvedIds(String guildId, String channelId) {
        try {
            BridgeConfig diskConfig;
            if (Files.exists(CONFIG_PATH)) {
                String json = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8);
                diskConfig = GSON.fromJson(json, BridgeConfig.class);
                if (diskConfig == null) {
                    diskConfig = new BridgeConfig();
                }
            } else {
                diskConfig = new BridgeConfig();
            }

            // An ID already present in the file is never overwritten; a blank argument changes
            // nothing.
            if (isBlank(diskConfig.guildId) && !isBlank(guildId)) {
                diskConfig.guildId = guildId;
            }
            if (isBlank(diskConfig.channelId) && !isBlank(channelId)) {
                diskConfig.channelId = channelId;
            }

            // The whole object is serialized again. JSON keys that match no field are lost, and so
            // are null fields, because Gson skips nulls by default.
            write(diskConfig);
        } catch (Exception exception) {
            // A failure here is only logged; the caller continues with the IDs it already has.
            DiscordBridgeMod.LOGGER.warn("Impossible de m\u00e9moriser automatiquement les IDs Discord.", exception);
        }
    }

    private static void applyEnvironmentOverrides(BridgeConfig config) {
        String token = System.getenv("DISCORD_BRIDGE_TOKEN");
        String guildId = System.getenv("DISCORD_BRIDGE_GUILD_ID");
        String channelId = System.getenv("DISCORD_BRIDGE_CHANNEL_ID");
        String channelName = System.getenv("DISCORD_BRIDGE_CHANNEL_NAME");

        // Values are trimmed. A blank or unset variable is ignored, so it cannot clear a value
        // from the file.
        if (!isBlank(token)) {
            config.token = token.trim();
        }
        if (!isBlank(guildId)) {
            config.guildId = guildId.trim();
        }
        if (!isBlank(channelId)) {
            config.channelId = channelId.trim();
        }
        if (!isBlank(channelName)) {
            config.channelName = channelName.trim();
        }
    }

    private static void sanitize(BridgeConfig config) {
        // JSON can set fields to null explicitly, so each string is restored. Null startup and
        // shutdown messages become empty strings, not their class defaults.
        if (config.token == null) {
            config.token = "PUT_BOT_TOKEN_HERE";
        }
        if (config.guildId == null) {
            config.guildId = "";
        }
        if (config.channelId == null) {
            config.channelId = "";
        }
        if (isBlank(config.channelName)) {
            config.channelName = "minecraft";
        }

        if (config.minecraftToDiscordFormat == null) {
            config.minecraftToDiscordFormat = "**<%player%>** %message%";
        }
        if (config.discordToMinecraftFormat == null) {
            config.discordToMinecraftFormat = "[Discord] <%user%> %message%";
        }
        if (config.joinFormat == null) {
            config.joinFormat = "🟢 **%player%** a rejoint le serveur.";
        }
        if (config.leaveFormat == null) {
            config.leaveFormat = "🔴 **%player%** a quitté le serveur.";
        }
        if (config.deathFormat == null) {
            config.deathFormat = "💀 %message%";
        }
        if (config.advancementFormat == null) {
            config.advancementFormat = "🏆 **%player%** a obtenu le progrès **%advancement%**.";
        }
        if (config.startupMessage == null) {
            config.startupMessage = "";
        }
        if (config.shutdownMessage == null) {
            config.shutdownMessage = "";
        }

        // Example: 10 becomes 50 and 5000 becomes 2000.
        config.discordToMinecraftMaxLength = Math.max(50, Math.min(2000, config.discordToMinecraftMaxLength));
        config.reconnectDelaySeconds = Math.max(1, Math.min(60, config.reconnectDelaySeconds));
        // The lower bound is the already-clamped reconnect delay, so the maximum is never below
        // it. For example, a delay of 30 with a maximum of 10 gives 30, and a maximum of 900 gives
        // 300.
        config.maxReconnectDelaySeconds =
                Math.max(config.reconnectDelaySeconds, Math.min(300, config.maxReconnectDelaySeconds));
    }

    /**
     * The folders are created here as well because persistResolvedIds writes without going through
     * load's setup. A line separator is added after the JSON.
     */
    private static void write(BridgeConfig config) throws IOException {
        Files.createDirectories(CONFIG_PATH.getParent());
        Files.writeString(
                CONFIG_PATH,
                GSON.toJson(config) + System.lineSeparator(),
                StandardCharsets.UTF_8);
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
