/*
 * Connects a NeoForge server to a DiscordClient. The constructor registers the instance on the
 * NeoForge event bus and loads the configuration. Each server start reloads the configuration and
 * replaces any running client with a new one. Chat, login, logout, player death and advancement
 * events are passed to that client, but only when a client exists and that kind's config flag is
 * on. The two volatile fields are the only shared state. The static broadcastFromDiscord sends a
 * line of text to every connected player.
 */
package fr.zensabex.discordbridge;

import fr.zensabex.discordbridge.config.BridgeConfig;
import fr.zensabex.discordbridge.config.ConfigManager;
import fr.zensabex.discordbridge.discord.DiscordClient;

import java.util.Optional;

import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Point d'entree NeoForge 1.21.1 serveur.
 */
@Mod(DiscordBridgeMod.MOD_ID)
public final class DiscordBridgeMod {
    public static final String MOD_ID = "discordbridge";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Loaded once here, so the field is never null before the first server start, which replaces
     * it. Volatile, so a value written by one thread is seen by handlers running on another.
     */
    private volatile BridgeConfig config = ConfigManager.load();
    /**
     * Null until the server has started and again once it begins stopping; every handler treats
     * null as "relay nothing".
     */
    private volatile DiscordClient discordClient;

    public DiscordBridgeMod() {
        // Without this registration, none of the @SubscribeEvent methods below would receive
        // events.
        NeoForge.EVENT_BUS.register(this);
        LOGGER.info("Discord Bridge initialis\u00e9 pour Minecraft 1.21.1 / NeoForge.");
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Reading the file again picks up edits to it, or to environment variables, made since the
        // mod was constructed.
        BridgeConfig loadedConfig = ConfigManager.load();
        this.config = loadedConfig;

        DiscordClient previous = this.discordClient;
        // If the started event fires again, the old client is shut down first, so two clients
        // never run side by side.
        if (previous != null) {
            previous.shutdown();
        }

        DiscordClient client = new DiscordClient(loadedConfig);
        // The field is set before start is called, so events handled while start runs already
        // reach the new client.
        this.discordClient = client;
        client.start(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // The field is cleared before shutdown, so events arriving during the shutdown see null
        // and are skipped.
        DiscordClient client = this.discordClient;
        this.discordClient = null;
        if (client != null) {
            client.shutdown();
        }
    }

    @SubscribeEvent
    public void onServerChat(ServerChatEvent event) {
        // Both volatile fields are copied once into locals, so the null checks and the call below
        // use the same pair even if onServerStarted swaps them in between.
        DiscordClient client = this.discordClient;
        BridgeConfig currentConfig = this.config;
        if (client == null || currentConfig == null || !currentConfig.relayMinecraftChat) {
            return;
        }

        client.relayMinecraftChat(event.getUsername(), event.getRawText());
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        DiscordClient client = this.discordClient;
        BridgeConfig currentConfig = this.config;
        if (client == null || currentConfig == null || !currentConfig.relayJoinLeave) {
            return;
        }

        client.relayPlayerJoin(player.getGameProfile().getName());
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        DiscordClient client = this.discordClient;
        BridgeConfig currentConfig = this.config;
        if (client == null || currentConfig == null || !currentConfig.relayJoinLeave) {
            return;
        }

        client.relayPlayerLeave(player.getGameProfile().getName());
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        // LivingDeathEvent fires for any living entity; this check keeps only server players.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        DiscordClient client = this.discordClient;
        BridgeConfig currentConfig = this.config;
        if (client == null || currentConfig == null || !currentConfig.relayDeaths) {
            return;
        }

        String deathMessage;
        // If building the localized message throws, the text falls back to the profile name
        // followed by " est mort.".
        try {
            deathMessage = event.getSource().getLocalizedDeathMessage(player).getString();
        } catch (Exception exception) {
            deathMessage = player.getGameProfile().getName() + " est mort.";
        }

        client.relayDeath(deathMessage);
    }

    @SubscribeEvent
    public void onAdvancementEarned(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        DiscordClient client = this.discordClient;
        BridgeConfig currentConfig = this.config;
        if (client == null || currentConfig == null || !currentConfig.relayAdvancements) {
            return;
        }

        Optional<DisplayInfo> display = event.getAdvancement().value().display();
        // Advancements without display info are never relayed, whatever the flags say.
        if (display.isEmpty()) {
            return;
        }
        // With onlyAnnouncedAdvancements on, only advancements whose display info says they are
        // announced in chat get through.
        if (currentConfig.onlyAnnouncedAdvancements && !display.get().shouldAnnounceChat()) {
            return;
        }

        client.relayAdvancement(player.getGameProfile().getName(), display.get().getTitle().getString());
    }

    /**
     * A null server, or a null or blank message, does nothing. Passing false as the overlay
     * argument sends the text to chat rather than the action bar.
     */
    public static void broadcastFromDiscord(MinecraftServer server, String message) {
        if (server == null || message == null || message.isBlank()) {
            return;
        }
        server.getPlayerList().broadcastSystemMessage(Component.literal(message), false);
    }
}
