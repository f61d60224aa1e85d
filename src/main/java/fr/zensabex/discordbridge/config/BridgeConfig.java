/*
 * Holds every bridge setting as a public mutable field with its default. Gson fills these fields
 * from JSON, and a key missing from the file keeps the default set here.
 */
package fr.zensabex.discordbridge.config;

public final class BridgeConfig {
    public boolean enabled = true;
    /**
     * hasUsableToken rejects this default text, so the bridge has no usable token until a real one
     * is supplied.
     */
    public String token = "PUT_BOT_TOKEN_HERE";
    public String guildId = "";
    public String channelId = "";
    public String channelName = "minecraft";
    public boolean autoCreateChannel = true;

    public boolean relayMinecraftChat = true;
    public boolean relayDiscordToMinecraft = true;
    public boolean relayJoinLeave = true;
    public boolean relayDeaths = true;
    public boolean relayAdvancements = true;
    public boolean onlyAnnouncedAdvancements = true;
    public boolean enableSlashCommands = true;
    public boolean enableLegacyTextCommands = true;
    public boolean relayDiscordAttachments = true;

    public String minecraftToDiscordFormat = "**<%player%>** %message%";
    public String discordToMinecraftFormat = "[Discord] <%user%> %message%";
    public String joinFormat = "🟢 **%player%** a rejoint le serveur.";
    public String leaveFormat = "🔴 **%player%** a quitté le serveur.";
    public String deathFormat = "💀 %message%";
    public String advancementFormat = "🏆 **%player%** a obtenu le progrès **%advancement%**.";
    public String startupMessage = "🟢 Serveur Minecraft démarré";
    public String shutdownMessage = "🔴 Serveur Minecraft arrêté";

    /**
     * ConfigManager.sanitize clamps these values: max length to 50–2000, the reconnect delay to
     * 1–60, and the maximum delay to between the reconnect delay and 300.
     */
    public int discordToMinecraftMaxLength = 500;
    public int reconnectDelaySeconds = 5;
    public int maxReconnectDelaySeconds = 60;

    /**
     * The check trims the token and is case-insensitive. For example, " put_bot_token_here " is
     * rejected, as are null, empty and whitespace-only tokens.
     */
    public boolean hasUsableToken() {
        if (this.token == null) {
            return false;
        }
        String value = this.token.trim();
        return !value.isEmpty() && !value.equalsIgnoreCase("PUT_BOT_TOKEN_HERE");
    }
}
