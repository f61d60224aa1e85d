package fr.zensabex.discordbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent.AdvancementEarnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DiscordStandIn;

/** What the mod does, as the server runs it, against the Discord stand-in on free loopback ports. */
class DiscordBridgeModTest {
    private static final Path CONFIG = Path.of("config", DiscordBridgeMod.MOD_ID, "config.json");
    private static final String TOKEN = "\"token\": \"jeton\", \"reconnectDelaySeconds\": 1";
    private static final String STARTED = "🟢 Serveur Minecraft démarré";
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    static {
        System.setErr(new PrintStream(System.err, true, StandardCharsets.UTF_8) {
            @Override
            public void write(byte[] bytes, int offset, int length) {
                LOG.write(bytes, offset, length);
                super.write(bytes, offset, length);
            }
        });
    }

    private final List<String> shown = new CopyOnWriteArrayList<>();
    private final ServerPlayer steve = new ServerPlayer(new GameProfile("Steve"));
    private DiscordStandIn discord;
    private DiscordBridgeMod mod;
    private MinecraftServer server;

    @BeforeEach
    void startDiscord() throws Exception {
        discord = new DiscordStandIn("jeton", 0, 0, 1000);
        System.setProperty("discordbridge.gatewayUri", discord.gatewayUri());
        System.setProperty("discordbridge.apiBase", discord.apiBase());
        Files.deleteIfExists(CONFIG);
        LOG.reset();
    }

    @AfterEach
    void stopAll() throws Exception {
        if (mod != null) {
            post(new ServerStoppingEvent(server));
            NeoForge.EVENT_BUS.unregister(mod);
            server.halt();
        }
        discord.stop();
    }

    @Test
    void loadWritesTheDefaultConfigAndAsksForTheToken() throws Exception {
        mod = new DiscordBridgeMod();
        server = new MinecraftServer(new PlayerList());
        String written = Files.readString(CONFIG);
        assertTrue(written.contains("\"token\": \"PUT_BOT_TOKEN_HERE\"") && written.contains("\"channelName\": \"minecraft\""));
        assertTrue(log().contains("Renseignez le token du bot"));
    }

    @Test
    void startCreatesTheChannelSavesItsIdsAndSendsTheQueuedMessages() throws Exception {
        start(TOKEN);
        post(new PlayerEvent.PlayerLoggedInEvent(steve));
        await(() -> channel("minecraft").containsAll(List.of(STARTED, "🟢 **Steve** a rejoint le serveur.")));
        JsonObject saved = JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
        assertEquals(discord.guildId(), saved.get("guildId").getAsString());
        assertEquals(discord.channelId("minecraft"), saved.get("channelId").getAsString());
    }

    @Test
    void startFindsTheChannelByNameOrLogsItMissingWhenAutoCreateIsOff() throws Exception {
        start(TOKEN + ", \"channelName\": \"GÉNÉRAL\"");
        await(() -> channel("général").contains(STARTED));
        assertNull(discord.channelId("minecraft"));

        restart(TOKEN + ", \"channelName\": \"absent\", \"autoCreateChannel\": false");
        awaitLog("Aucun salon texte Discord nommé 'absent' trouvé");
        assertNull(discord.channelId("absent"));
    }

    @Test
    void startStaysIdleWhenDisabledOrWithoutToken() throws Exception {
        start(TOKEN + ", \"enabled\": false");
        awaitLog("Discord Bridge est désactivé");
        restart("\"token\": \" \"");
        awaitLog("Discord Bridge n'a pas de token utilisable");
        assertEquals(0, discord.identifies.get());
    }

    @Test
    void minecraftChatIsEscapedWithoutMentions() throws Exception {
        startAndAwaitChannel(TOKEN);
        post(new ServerChatEvent(steve, "salut *tout* le monde @everyone"));
        await(() -> channel("minecraft").contains("**<Steve>** salut \\*tout\\* le monde @everyone"));
        assertFalse(discord.messages("minecraft").get(1).get("mention_everyone").getAsBoolean());
    }

    @Test
    void longChatIsSplitUnderDiscordsLimit() throws Exception {
        startAndAwaitChannel(TOKEN);
        post(new ServerChatEvent(steve, "mot ".repeat(600)));
        await(() -> channel("minecraft").size() == 3);
        assertTrue(channel("minecraft").stream().allMatch(content -> content.length() <= 2000));
    }

    @Test
    void joinAndLeaveAreRelayed() throws Exception {
        startAndAwaitChannel(TOKEN);
        post(new PlayerEvent.PlayerLoggedInEvent(steve));
        post(new PlayerEvent.PlayerLoggedOutEvent(steve));
        await(() -> channel("minecraft").containsAll(List.of("🟢 **Steve** a rejoint le serveur.", "🔴 **Steve** a quitté le serveur.")));
    }

    @Test
    void aPlayersDeathIsRelayedAndAMobsIsNot() throws Exception {
        startAndAwaitChannel(TOKEN);
        post(new LivingDeathEvent(new LivingEntity("Zombie"), new DamageSource("a été tué")));
        post(new LivingDeathEvent(steve, new DamageSource("est tombé de trop haut")));
        await(() -> channel("minecraft").contains("💀 Steve est tombé de trop haut"));
        assertEquals(2, channel("minecraft").size());
    }

    @Test
    void onlyAnnouncedAdvancementsWithADisplayAreRelayed() throws Exception {
        startAndAwaitChannel(TOKEN);
        post(advancement("Recette", false));
        post(new AdvancementEarnEvent(steve, new AdvancementHolder(new Advancement(Optional.empty()))));
        post(advancement("L'âge de pierre", true));
        await(() -> channel("minecraft").contains("🏆 **Steve** a obtenu le progrès **L'âge de pierre**."));
        assertEquals(2, channel("minecraft").size());
    }

    @Test
    void unannouncedAdvancementsAreRelayedWhenAllAreAsked() throws Exception {
        startAndAwaitChannel(TOKEN + ", \"onlyAnnouncedAdvancements\": false");
        post(advancement("Recette", false));
        await(() -> channel("minecraft").contains("🏆 **Steve** a obtenu le progrès **Recette**."));
    }

    @Test
    void relaySwitchesTurnEachWayOff() throws Exception {
        startAndAwaitChannel(TOKEN + ", \"relayMinecraftChat\": false, \"relayJoinLeave\": false, \"relayDeaths\": false,"
                + " \"relayAdvancements\": false, \"relayDiscordToMinecraft\": false");
        post(new PlayerEvent.PlayerLoggedInEvent(steve));
        post(new ServerChatEvent(steve, "salut"));
        post(new LivingDeathEvent(steve, new DamageSource("est mort")));
        post(advancement("L'âge de pierre", true));
        discord.say("minecraft", "alice", "bonjour");
        discord.say("minecraft", "alice", "!status");
        await(() -> channel("minecraft").size() == 4);
        assertEquals(List.of(STARTED, "bonjour", "!status", "🟢 Serveur Minecraft en ligne — 0 joueur connecté."), channel("minecraft"));
        assertTrue(shown.isEmpty());
    }

    @Test
    void discordMessagesAreBroadcastUnderTheNickWithTheirAttachments() throws Exception {
        startAndAwaitChannel(TOKEN);
        discord.say("minecraft", "bob|Bobby|Bob", "regardez", "https://cdn.example/image.png");
        await(() -> shown.contains("[Discord] <Bob> regardez https://cdn.example/image.png"));
    }

    @Test
    void discordMessagesAreCleanedAndCut() throws Exception {
        startAndAwaitChannel(TOKEN + ", \"discordToMinecraftMaxLength\": 50");
        discord.say("minecraft", "carol|Caro", "ligne1\r\n\tligne2\u0007" + "x".repeat(100));
        await(() -> shown.contains("[Discord] <Caro> ligne1 ligne2" + "x".repeat(37)));
    }

    @Test
    void botWebhookEmptyAndOtherChannelMessagesAreIgnored() throws Exception {
        startAndAwaitChannel(TOKEN);
        String channelId = discord.channelId("minecraft");
        discord.post(channelId, JsonParser.parseString("{\"author\": {\"username\": \"robot\", \"bot\": true}, \"content\": \"bip\"}").getAsJsonObject());
        discord.post(channelId, JsonParser.parseString("{\"author\": {\"username\": \"crochet\", \"bot\": false}, \"webhook_id\": \"1\", \"content\": \"hook\"}").getAsJsonObject());
        discord.say("minecraft", "alice", "");
        discord.say("général", "alice", "ailleurs");
        discord.say("minecraft", "alice", "fin");
        await(() -> shown.contains("[Discord] <alice> fin"));
        assertEquals(1, shown.size());
    }

    @Test
    void textCommandsAnswerInTheChannelAndAreNotBroadcast() throws Exception {
        startAndAwaitChannel(TOKEN);
        server.getPlayerList().getPlayers().add(steve);
        discord.say("minecraft", "alice", "!players");
        await(() -> channel("minecraft").contains("Joueurs connectés (1) : Steve"));
        assertTrue(shown.isEmpty());
    }

    @Test
    void slashCommandsAnswerTheInteraction() throws Exception {
        startAndAwaitChannel(TOKEN);
        awaitLog("Commandes Discord /status et /players enregistrées.");
        discord.slash("minecraft", "alice", "players");
        await(() -> channel("minecraft").contains("Aucun joueur connecté."));
    }

    @Test
    void stopSendsTheShutdownMessageAndEndsTheThreads() throws Exception {
        startAndAwaitChannel(TOKEN);
        post(new ServerStoppingEvent(server));
        assertTrue(channel("minecraft").contains("🔴 Serveur Minecraft arrêté"));
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("DiscordBridge-Scheduler")));
    }

    @Test
    void heartbeatsAndAReconnectRequestReconnect() throws Exception {
        startAndAwaitChannel(TOKEN);
        await(() -> discord.heartbeats.get() > 0);
        discord.reconnect();
        await(() -> discord.identifies.get() == 2);
        post(new ServerChatEvent(steve, "toujours là"));
        await(() -> channel("minecraft").contains("**<Steve>** toujours là"));
    }

    @Test
    void aRefusedTokenIsRetriedWithADoublingDelay() throws Exception {
        long begin = System.nanoTime();
        start("\"token\": \"faux\", \"reconnectDelaySeconds\": 1");
        await(() -> log().split("Gateway Discord fermé \\(4004").length > 3);
        assertTrue(System.nanoTime() - begin >= TimeUnit.SECONDS.toNanos(1 + 2));
    }

    @Test
    void environmentOverridesTheFileAndIsNotWrittenToIt(@TempDir Path folder) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Ddiscordbridge.gatewayUri=" + discord.gatewayUri(), "-Ddiscordbridge.apiBase=" + discord.apiBase(),
                "-cp", System.getProperty("java.class.path"), "standin.DedicatedServer", DiscordBridgeMod.class.getName())
                .directory(folder.toFile()).redirectErrorStream(true).redirectOutput(folder.resolve("console.txt").toFile());
        builder.environment().put("DISCORD_BRIDGE_TOKEN", "jeton");
        builder.environment().put("DISCORD_BRIDGE_CHANNEL_NAME", "relais");
        Process process = builder.start();
        await(() -> channel("relais").contains(STARTED));
        process.getOutputStream().close();
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        String written = Files.readString(folder.resolve(CONFIG));
        assertTrue(written.contains("\"token\": \"PUT_BOT_TOKEN_HERE\"") && written.contains("\"channelName\": \"minecraft\""));
    }

    private AdvancementEarnEvent advancement(String title, boolean announced) {
        DisplayInfo display = new DisplayInfo(Component.literal(title), announced);
        return new AdvancementEarnEvent(steve, new AdvancementHolder(new Advancement(Optional.of(display))));
    }

    private void startAndAwaitChannel(String config) throws Exception {
        start(config);
        await(() -> channel("minecraft").contains(STARTED));
    }

    /** Loads the mod with this config.json, as the server's loader does, then starts the server. */
    private void start(String config) throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, "{" + config + "}");
        mod = new DiscordBridgeMod();
        server = new MinecraftServer(new PlayerList() {
            @Override
            public void broadcastSystemMessage(Component message, boolean overlay) {
                shown.add(message.getString());
            }
        });
        post(new ServerStartedEvent(server));
    }

    private void restart(String config) throws Exception {
        Files.writeString(CONFIG, "{" + config + "}");
        post(new ServerStartedEvent(server));
    }

    private static void post(Event event) {
        NeoForge.EVENT_BUS.post(event);
    }

    private List<String> channel(String name) {
        return discord.messages(name).stream().map(message -> message.get("content").getAsString()).toList();
    }

    private static String log() {
        return LOG.toString(StandardCharsets.UTF_8);
    }

    private static void awaitLog(String text) throws InterruptedException {
        await(() -> log().contains(text));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15); !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.nanoTime() < end, "délai dépassé");
        }
    }
}
