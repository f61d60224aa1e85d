/*
 * Checks how ConfigManager.load turns config/discordbridge/config.json into a BridgeConfig and how
 * persistResolvedIds writes Discord ids back into that file. Each test first writes the file by
 * hand through write, then calls ConfigManager and inspects the result or the rewritten JSON.
 */
package fr.zensabex.discordbridge.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ConfigManagerTest {
    /**
     * Relative to the working directory, so it is the file ConfigManager reads; each test
     * overwrites it.
     */
    private static final Path CONFIG = Path.of("config", "discordbridge", "config.json");

    @Test
    void missingAndNullFieldsGetTheirDefaultsAndNumbersAreClamped() throws Exception {
        // Per the asserts, null or missing fields and a blank channelName take defaults, 5 rises
        // to 50, 600 falls to 60, and a max of 1 ends at 60.
        write("{\"joinFormat\": null, \"channelName\": \" \", \"relayDeaths\": null, \"discordToMinecraftMaxLength\": 5,"
                + " \"reconnectDelaySeconds\": 600, \"maxReconnectDelaySeconds\": 1}");
        BridgeConfig config = ConfigManager.load();
        assertEquals("🟢 **%player%** a rejoint le serveur.", config.joinFormat);
        assertEquals("**<%player%>** %message%", config.minecraftToDiscordFormat);
        assertEquals("minecraft", config.channelName);
        assertTrue(config.relayDeaths);
        assertEquals(50, config.discordToMinecraftMaxLength);
        assertEquals(60, config.reconnectDelaySeconds);
        assertEquals(60, config.maxReconnectDelaySeconds);
    }

    @Test
    void anUnreadableFileRunsOnTheDefaults() throws Exception {
        // Unparseable JSON gives the defaults, such as the token placeholder, instead of an
        // exception.
        write("{pas du json");
        assertEquals("PUT_BOT_TOKEN_HERE", ConfigManager.load().token);
    }

    @Test
    void resolvedIdsFillOnlyTheBlankFields() throws Exception {
        write("{\"token\": \"jeton\", \"guildId\": \"111\", \"channelId\": \"\"}");
        // Only channelId is blank, so 333 fills it, 222 is dropped and the token is kept.
        ConfigManager.persistResolvedIds("222", "333");
        JsonObject saved = JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
        assertEquals("111", saved.get("guildId").getAsString());
        assertEquals("333", saved.get("channelId").getAsString());
        assertEquals("jeton", saved.get("token").getAsString());
    }

    private static void write(String json) throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, json);
    }
}
