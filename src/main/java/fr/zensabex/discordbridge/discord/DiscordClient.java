/*
 * Bridges a Minecraft server and one Discord text channel. A gateway WebSocket receives events and
 * keeps a heartbeat, while REST calls on the shared HttpClient post messages, look up or create
 * the channel, and register slash commands. The flow is: start opens the gateway; the listener
 * passes each complete text payload to handleGatewayPayload; the payload carrying
 * heartbeat_interval starts the heartbeat and sends identify; the READY dispatch resolves the
 * guild and channel ids; then onChannelReady flushes the messages queued until then. Gateway
 * failures, closes and unacknowledged heartbeats all lead to scheduleReconnect, and the
 * shuttingDown flag stops later sends and reconnects.
 */
package fr.zensabex.discordbridge.discord;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.zensabex.discordbridge.DiscordBridgeMod;
import fr.zensabex.discordbridge.config.BridgeConfig;
import fr.zensabex.discordbridge.config.ConfigManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;

/**
 * Minimal Discord gateway/bot client.
 *
 * <p>It connects as a Discord bot, resolves/creates the target channel, relays messages and registers
 * optional slash commands. All Minecraft access happens inside {@link MinecraftServer#execute(Runnable)};
 * Discord network/IO work stays off the server thread.</p>
 */
public final class DiscordClient {
    /**
     * One shared Gson instance serializes gateway payloads and REST bodies.
     */
    private static final Gson GSON = new Gson();

    /** GUILDS (1<<0) + GUILD_MESSAGES (1<<9) + MESSAGE_CONTENT (1<<15). */
    private static final int GATEWAY_INTENTS = (1 << 0) | (1 << 9) | (1 << 15);

    /**
     * Limit on messages queued before a channel id is known; when it is reached the oldest message
     * is dropped first.
     */
    private static final int MAX_PENDING_MESSAGES = 50;
    /**
     * Used both as the truncation length for one posted message and as the threshold above which
     * sendToDiscord splits content into chunks.
     */
    private static final int DISCORD_MESSAGE_LIMIT = 2000;

    private final BridgeConfig config;
    /**
     * Both endpoints can be overridden through JVM system properties, for example to point the
     * client at a local test server.
     */
    private final URI gatewayUri = URI.create(System.getProperty("discordbridge.gatewayUri", "wss://gateway.discord.gg/?v=10&encoding=json"));
    private final String apiBase = System.getProperty("discordbridge.apiBase", "https://discord.com/api/v10");
    private final HttpClient httpClient;
    private final ScheduledExecutorService scheduler;
    /**
     * Set once by shutdown and never reset; every send path and every reconnect path checks it
     * first.
     */
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);
    /**
     * Prevents a second WebSocket build from starting while one is still in flight.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Ensures at most one reconnect task is waiting on the scheduler, even when a close, an error
     * and a missed heartbeat all report the same failure.
     */
    private final AtomicBoolean reconnectScheduled = new AtomicBoolean(false);
    /**
     * Holds relay text produced before resolvedChannelId is set; every access goes through
     * pendingLock.
     */
    private final Deque<String> pendingMessages = new ArrayDeque<>();
    private final Object pendingLock = new Object();

    private volatile MinecraftServer server;
    private volatile WebSocket gateway;
    private volatile ScheduledFuture<?> heartbeatTask;
    /**
     * Last gateway sequence number seen, null until a payload carries a non-null "s"; the
     * heartbeat echoes it.
     */
    private volatile Long sequence;
    private volatile String resolvedGuildId;
    private volatile String resolvedChannelId;
    private volatile String applicationId;
    /**
     * Makes the startup message go out only once per client, although onChannelReady runs again
     * after each reconnect and READY.
     */
    private volatile boolean startupSent;
    /**
     * Starts true so the first heartbeat is not taken as a missed acknowledgement; set false when
     * a beat is sent and true again on opcode 11.
     */
    private volatile boolean heartbeatAcknowledged = true;
    /**
     * Drives the exponential reconnect backoff; reset to zero when a READY dispatch arrives.
     */
    private volatile int reconnectAttempts;

    public DiscordClient(BridgeConfig config) {
        this.config = Objects.requireNonNull(config, "config");
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .build();
        // Uses a single daemon thread, so heartbeats and reconnects run one at a time and this
        // thread does not keep the JVM alive on its own.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "DiscordBridge-Scheduler");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * The server reference is stored before the config checks, so Discord-side commands can still
     * read it when the bridge is disabled and no connection is made.
     */
    public void start(MinecraftServer minecraftServer) {
        this.server = minecraftServer;
        if (!config.enabled) {
            DiscordBridgeMod.LOGGER.info("Discord Bridge est désactivé dans la configuration.");
            return;
        }
        if (!config.hasUsableToken()) {
            DiscordBridgeMod.LOGGER.warn("Discord Bridge n'a pas de token utilisable. Ajoutez-le dans config/discordbridge/config.json ou via DISCORD_BRIDGE_TOKEN puis redémarrez le serveur.");
            return;
        }
        connectGateway();
    }

    public void shutdown() {
        // compareAndSet makes shutdown run its body only once, even if it is called again or from
        // several threads.
        if (!shuttingDown.compareAndSet(false, true)) {
            return;
        }
        // shuttingDown is already true at this point, so sendToDiscord would drop the text;
        // sendChannelMessageNow is called directly instead. The join blocks for at most about 3
        // seconds, and failures become null.
        if (!isBlank(config.shutdownMessage) && !isBlank(resolvedChannelId)) {
            try {
                sendChannelMessageNow(config.shutdownMessage)
                        .orTimeout(3, TimeUnit.SECONDS)
                        .exceptionally(ignored -> null)
                        .join();
            } catch (Exception ignored) {
                // Ignore shutdown notification failures.
            }
        }
        // The heartbeat is stopped before the socket is closed, so no beat is sent on a closing
        // connection.
        cancelHeartbeat();
        WebSocket socket = gateway;
        // Clearing gateway first makes any concurrent sendGatewayJson see no socket.
        gateway = null;
        if (socket != null) {
            try {
                socket.sendClose(WebSocket.NORMAL_CLOSURE, "Minecraft server stopping")
                        .orTimeout(2, TimeUnit.SECONDS)
                        .exceptionally(ignored -> null)
                        .join();
            } catch (Exception ignored) {
                // If the close handshake throws or fails to complete, the socket is torn down
                // without waiting.
                socket.abort();
            }
        }
        // shutdownNow discards pending reconnect and heartbeat tasks; scheduleReconnect also
        // checks isShutdown, so no new task is submitted afterwards.
        scheduler.shutdownNow();
        DiscordBridgeMod.LOGGER.info("Connexion Discord Bridge arrêtée.");
    }

    public void relayMinecraftChat(String playerName, String message) {
        if (!config.relayMinecraftChat || isBlank(message)) {
            return;
        }
        // Both player name and message are escaped, so Discord formatting characters typed in game
        // show up literally rather than as formatting.
        String content = config.minecraftToDiscordFormat
                .replace("%player%", escapeDiscordMarkdown(playerName))
                .replace("%message%", escapeDiscordMarkdown(message));
        sendToDiscord(content);
    }

    /**
     * Join, leave, death and advancement relays share the same pattern: check the config flag and
     * the inputs, fill the placeholders with escaped text, and hand the result to sendToDiscord,
     * which queues or posts it.
     */
    public void relayPlayerJoin(String playerName) {
        if (config.relayJoinLeave && !isBlank(playerName)) {
            sendToDiscord(config.joinFormat.replace("%player%", escapeDiscordMarkdown(playerName)));
        }
    }

    public void relayPlayerLeave(String playerName) {
        if (config.relayJoinLeave && !isBlank(playerName)) {
            sendToDiscord(config.leaveFormat.replace("%player%", escapeDiscordMarkdown(playerName)));
        }
    }

    public void relayDeath(String deathMessage) {
        if (config.relayDeaths && !isBlank(deathMessage)) {
            sendToDiscord(config.deathFormat.replace("%message%", escapeDiscordMarkdown(deathMessage)));
        }
    }

    public void relayAdvancement(String playerName, String advancementTitle) {
        if (config.relayAdvancements && !isBlank(playerName) && !isBlank(advancementTitle)) {
            sendToDiscord(config.advancementFormat
                    .replace("%player%", escapeDiscordMarkdown(playerName))
                    .replace("%advancement%", escapeDiscordMarkdown(advancementTitle)));
        }
    }

    private void connectGateway() {
        // Returns when a connection attempt is already running or shutdown has begun; otherwise it
        // claims the connecting flag.
        if (shuttingDown.get() || !connecting.compareAndSet(false, true)) {
            return;
        }
        DiscordBridgeMod.LOGGER.info("Connexion au Gateway Discord…");
        // The build is asynchronous; the callback below runs once the handshake succeeds or fails.
        httpClient.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .buildAsync(gatewayUri, new GatewayListener())
                .whenComplete((socket, throwable) -> {
                    // The flag is cleared before reconnect is scheduled, so the later
                    // connectGateway call can claim it again.
                    connecting.set(false);
                    if (throwable != null) {
                        DiscordBridgeMod.LOGGER.warn("Connexion au Gateway Discord impossible: {}", rootMessage(throwable));
                        scheduleReconnect();
                        return;
                    }
                    // onOpen has usually set gateway already; assigning it here covers the case
                    // where it has not.
                    gateway = socket;
                });
    }

    private void scheduleReconnect() {
        if (shuttingDown.get() || scheduler.isShutdown()) {
            return;
        }
        if (!reconnectScheduled.compareAndSet(false, true)) {
            return;
        }
        // Backoff doubles per attempt, with the exponent capped at 6 and the delay capped by
        // config. For example, with a 5 s base and a 300 s maximum, attempt 3 waits 5*8=40 s, and
        // attempt 10 would give 5*64=320 s, so it waits 300 s.
        int exponent = Math.min(reconnectAttempts, 6);
        long delay = Math.min(config.maxReconnectDelaySeconds, config.reconnectDelaySeconds * (1L << exponent));
        reconnectAttempts++;
        scheduler.schedule(() -> {
            // The flag is cleared at the start of the task, so a failure during the new connection
            // can schedule the next attempt.
            reconnectScheduled.set(false);
            if (shuttingDown.get()) {
                return;
            }
            // The old heartbeat and socket are dropped before reconnecting, so a stale beat or a
            // late frame from the old session does not act on the new one.
            cancelHeartbeat();
            WebSocket oldSocket = gateway;
            gateway = null;
            if (oldSocket != null) {
                try {
                    oldSocket.abort();
                } catch (Exception ignored) {
                    // Ignore stale socket shutdown errors.
                }
            }
            // A fresh connection starts a new session; after the next heartbeat_interval payload,
            // identify is sent again.
            connectGateway();
        }, delay, TimeUnit.SECONDS);
    }

    private void handleGatewayPayload(String payload) {
        JsonObject root;
        try {
            // Non-object JSON is ignored silently; unparseable text is logged once without the
            // payload, since identify-related data may pass through here.
            JsonElement parsed = JsonParser.parseString(payload);
            if (!parsed.isJsonObject()) {
                return;
            }
            root = parsed.getAsJsonObject();
        } catch (Exception exception) {
            DiscordBridgeMod.LOGGER.warn("Payload Gateway Discord invalide.");
            return;
        }

        // The sequence is recorded before dispatching, so a heartbeat sent during handling already
        // carries the newest value.
        if (root.has("s") && !root.get("s").isJsonNull()) {
            sequence = root.get("s").getAsLong();
        }

        // A payload without "op" maps to -1 and falls to the ignored default.
        int op = root.has("op") ? root.get("op").getAsInt() : -1;
        switch (op) {
            case 0 -> handleDispatch(root);
            // Opcode 1 triggers an immediate heartbeat, which is subject to the same
            // acknowledgement check as scheduled beats.
            case 1 -> sendHeartbeat();
            // Opcodes 7 and 9 both drop the session and reconnect after the backoff delay; no
            // resume is attempted.
            case 7 -> scheduleReconnect();
            case 9 -> {
                DiscordBridgeMod.LOGGER.warn("Session Discord invalide, nouvelle identification en cours.");
                scheduleReconnect();
            }
            case 10 -> handleHello(root.getAsJsonObject("d"));
            case 11 -> heartbeatAcknowledged = true;
            default -> {
                // Other opcodes are ignored.
            }
        }
    }

    private void handleHello(JsonObject data) {
        // Without an interval the heartbeat cannot be scheduled, so the connection is restarted
        // instead.
        if (data == null || !data.has("heartbeat_interval")) {
            scheduleReconnect();
            return;
        }
        // The interval is clamped to at least one second, so a tiny or zero value cannot flood the
        // socket. The first beat comes one full interval after this payload.
        long intervalMs = Math.max(1_000L, data.get("heartbeat_interval").getAsLong());
        // The flag is reset with the new schedule so that a leftover false value from the previous
        // connection does not force an immediate reconnect.
        heartbeatAcknowledged = true;
        cancelHeartbeat();
        heartbeatTask = scheduler.scheduleAtFixedRate(this::sendHeartbeat, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
        sendIdentify();
    }

    private void sendIdentify() {
        JsonObject data = new JsonObject();
        // The bot token travels inside the identify payload; GATEWAY_INTENTS selects the event
        // categories requested.
        data.addProperty("token", config.token);
        data.addProperty("intents", GATEWAY_INTENTS);

        JsonObject properties = new JsonObject();
        // The OS name is lower-cased with Locale.ROOT, so the result does not depend on the
        // server's default locale.
        properties.addProperty("$os", System.getProperty("os.name", "unknown").toLowerCase(Locale.ROOT));
        properties.addProperty("$browser", "discordbridge-minecraft");
        properties.addProperty("$device", "discordbridge-minecraft");
        data.add("properties", properties);

        JsonObject identify = new JsonObject();
        identify.addProperty("op", 2);
        identify.add("d", data);
        sendGatewayJson(identify);
    }

    private void sendHeartbeat() {
        if (shuttingDown.get()) {
            return;
        }
        // A false flag here means no opcode 11 arrived since the last beat; the connection is then
        // treated as dead.
        if (!heartbeatAcknowledged) {
            DiscordBridgeMod.LOGGER.warn("Discord n'a pas accusé réception du heartbeat précédent, reconnexion.");
            scheduleReconnect();
            return;
        }
        // The flag is cleared before sending, so the next scheduled beat detects a missing
        // acknowledgement.
        heartbeatAcknowledged = false;
        JsonObject heartbeat = new JsonObject();
        heartbeat.addProperty("op", 1);
        // Before any sequence is seen, "d" is set to a JSON null instead of a number.
        if (sequence == null) {
            heartbeat.add("d", null);
        } else {
            heartbeat.addProperty("d", sequence);
        }
        sendGatewayJson(heartbeat);
    }

    private void sendGatewayJson(JsonObject object) {
        WebSocket socket = gateway;
        // With no open socket, or during shutdown, the payload is dropped rather than queued.
        if (socket == null || shuttingDown.get()) {
            return;
        }
        // The text is sent as one complete frame; a failed send schedules a reconnect unless
        // shutdown is in progress.
        socket.sendText(GSON.toJson(object), true).exceptionally(exception -> {
            if (!shuttingDown.get()) {
                scheduleReconnect();
            }
            return null;
        });
    }

    private void handleDispatch(JsonObject root) {
        // Dispatches without an event name or without an object body are ignored.
        if (!root.has("t") || !root.has("d") || !root.get("d").isJsonObject()) {
            return;
        }
        String event = root.get("t").getAsString();
        JsonObject data = root.getAsJsonObject("d");
        switch (event) {
            case "READY" -> handleReady(data);
            case "MESSAGE_CREATE" -> handleMessageCreate(data);
            case "INTERACTION_CREATE" -> handleInteractionCreate(data);
            default -> {
                // Other events are intentionally ignored.
            }
        }
    }

    private void handleReady(JsonObject data) {
        // The backoff resets only here, once the gateway has accepted the identify, not when the
        // socket merely opens.
        reconnectAttempts = 0;
        // The application id is taken from application.id and falls back to user.id; slash command
        // registration needs it.
        applicationId = readNestedString(data, "application", "id");
        if (isBlank(applicationId)) {
            applicationId = readNestedString(data, "user", "id");
        }

        // A configured guild id wins; otherwise the first object in the READY guilds array is
        // used.
        resolvedGuildId = trimToNull(config.guildId);
        if (isBlank(resolvedGuildId) && data.has("guilds") && data.get("guilds").isJsonArray()) {
            JsonArray guilds = data.getAsJsonArray("guilds");
            if (guilds.size() > 0 && guilds.get(0).isJsonObject()) {
                resolvedGuildId = getString(guilds.get(0).getAsJsonObject(), "id");
            }
        }
        // With no guild the bridge stops here and stays connected but idle: no channel is resolved
        // and queued messages stay queued.
        if (isBlank(resolvedGuildId)) {
            DiscordBridgeMod.LOGGER.error("Le bot Discord n'est membre d'aucun serveur Discord accessible.");
            if (!isBlank(applicationId)) {
                DiscordBridgeMod.LOGGER.error("Invitez-le avec : https://discord.com/oauth2/authorize?client_id={}&scope=bot%20applications.commands&permissions=68624", applicationId);
            }
            return;
        }

        // A configured channel id skips the lookup; it is used as given, without checking its
        // type.
        resolvedChannelId = trimToNull(config.channelId);
        if (!isBlank(resolvedChannelId)) {
            onChannelReady();
            return;
        }

        resolveChannelByName(resolvedGuildId, config.channelName);
    }

    private void resolveChannelByName(String guildId, String channelName) {
        // The REST callback runs off the server thread; every failure is logged and ends the
        // resolution without a retry until the next READY.
        discordRequest("GET", "/guilds/" + guildId + "/channels", null).whenComplete((response, throwable) -> {
            if (throwable != null) {
                DiscordBridgeMod.LOGGER.error("Impossible de récupérer les salons Discord: {}", rootMessage(throwable));
                return;
            }
            if (!isSuccess(response.statusCode())) {
                DiscordBridgeMod.LOGGER.error("Discord a refusé la lecture des salons (HTTP {}). Vérifiez les permissions du bot.", response.statusCode());
                return;
            }
            try {
                JsonElement parsed = JsonParser.parseString(response.body());
                if (!parsed.isJsonArray()) {
                    throw new IllegalStateException("Réponse Discord inattendue");
                }
                for (JsonElement element : parsed.getAsJsonArray()) {
                    if (!element.isJsonObject()) {
                        continue;
                    }
                    JsonObject channel = element.getAsJsonObject();
                    String name = getString(channel, "name");
                    int type = channel.has("type") ? channel.get("type").getAsInt() : -1;
                    // Only channel types 0 and 5 match, and names are compared ignoring case; the
                    // first match in API order wins, so duplicate names resolve to the earliest
                    // listed.
                    if ((type == 0 || type == 5) && name != null && name.equalsIgnoreCase(channelName)) {
                        resolvedChannelId = getString(channel, "id");
                        onChannelReady();
                        return;
                    }
                }
                // Creation is attempted only after the whole list has been searched without a
                // match.
                if (config.autoCreateChannel) {
                    createChannel(guildId, channelName);
                } else {
                    DiscordBridgeMod.LOGGER.error("Aucun salon texte Discord nommé '{}' trouvé. Créez ce salon ou renseignez channelId.", channelName);
                }
            } catch (Exception exception) {
                DiscordBridgeMod.LOGGER.error("Impossible d'analyser la liste des salons Discord.", exception);
            }
        });
    }

    private void createChannel(String guildId, String channelName) {
        JsonObject body = new JsonObject();
        body.addProperty("name", channelName);
        // Type 0 is the same text type the lookup above accepts, so a later READY finds this
        // channel by name.
        body.addProperty("type", 0);
        body.addProperty("topic", "Chat Minecraft ↔ Discord");
        discordRequest("POST", "/guilds/" + guildId + "/channels", body).whenComplete((response, throwable) -> {
            if (throwable != null) {
                DiscordBridgeMod.LOGGER.error("Création automatique du salon Discord impossible: {}", rootMessage(throwable));
                return;
            }
            if (!isSuccess(response.statusCode())) {
                DiscordBridgeMod.LOGGER.error("Aucun salon '{}' trouvé et Discord a refusé sa création (HTTP {}). Donnez au bot la permission Gérer les salons ou créez le salon manuellement.", channelName, response.statusCode());
                return;
            }
            try {
                // A non-object body throws here and is logged by the catch below.
                JsonObject channel = JsonParser.parseString(response.body()).getAsJsonObject();
                resolvedChannelId = getString(channel, "id");
                if (isBlank(resolvedChannelId)) {
                    throw new IllegalStateException("ID de salon absent");
                }
                DiscordBridgeMod.LOGGER.info("Salon Discord '{}' créé automatiquement.", channelName);
                onChannelReady();
            } catch (Exception exception) {
                DiscordBridgeMod.LOGGER.error("Impossible d'analyser le salon Discord créé.", exception);
            }
        });
    }

    /**
     * Synchronized because it is reached both from the gateway listener thread and from REST
     * callbacks, and it mutates startupSent and the pending queue.
     */
    private synchronized void onChannelReady() {
        if (isBlank(resolvedGuildId) || isBlank(resolvedChannelId)) {
            return;
        }
        // The ids are persisted on every call, including calls after a reconnect.
        ConfigManager.persistResolvedIds(resolvedGuildId, resolvedChannelId);
        DiscordBridgeMod.LOGGER.info("Discord Bridge connecté. Guild ID={}, Channel ID={}", resolvedGuildId, resolvedChannelId);
        if (config.enableSlashCommands) {
            registerSlashCommands();
        }
        // Queued messages are flushed before the startup message, so relays from before the
        // connection keep their order and the startup text comes after them.
        flushPendingMessages();
        if (!startupSent) {
            startupSent = true;
            if (!isBlank(config.startupMessage)) {
                sendToDiscord(config.startupMessage);
            }
        }
    }

    private void registerSlashCommands() {
        // Registration needs both ids; if READY carried no application id, the commands are not
        // registered, while interaction handling stays enabled.
        if (isBlank(applicationId) || isBlank(resolvedGuildId)) {
            return;
        }
        JsonArray commands = new JsonArray();
        commands.add(commandDefinition("status", "Affiche l'état du serveur Minecraft"));
        commands.add(commandDefinition("players", "Affiche les joueurs connectés"));

        // One PUT sends the complete two-command list for this guild, so the set is sent again on
        // each channel-ready call.
        discordRequest("PUT", "/applications/" + applicationId + "/guilds/" + resolvedGuildId + "/commands", commands)
                .whenComplete((response, throwable) -> {
                    if (throwable != null) {
                        DiscordBridgeMod.LOGGER.warn("Enregistrement des commandes Discord impossible: {}", rootMessage(throwable));
                    } else if (!isSuccess(response.statusCode())) {
                        DiscordBridgeMod.LOGGER.warn("Enregistrement des commandes Discord refusé (HTTP {}). Vérifiez le scope applications.commands.", response.statusCode());
                    } else {
                        DiscordBridgeMod.LOGGER.info("Commandes Discord /status et /players enregistrées.");
                    }
                });
    }

    private JsonObject commandDefinition(String name, String description) {
        JsonObject command = new JsonObject();
        command.addProperty("name", name);
        command.addProperty("description", description);
        // Type 1 marks a plain chat-input command without options.
        command.addProperty("type", 1);
        return command;
    }

    private void handleMessageCreate(JsonObject data) {
        String channelId = getString(data, "channel_id");
        // Only messages from the resolved channel pass; before resolution, resolvedChannelId is
        // null and every message is ignored.
        if (isBlank(channelId) || !channelId.equals(resolvedChannelId)) {
            return;
        }
        JsonObject author = data.has("author") && data.get("author").isJsonObject()
                ? data.getAsJsonObject("author") : null;
        if (author == null) {
            return;
        }
        // Bot and webhook messages are skipped, so this bridge's own posts never echo back into
        // Minecraft.
        if (author.has("bot") && author.get("bot").getAsBoolean()) {
            return;
        }
        if (data.has("webhook_id")) {
            return;
        }

        String content = getString(data, "content");
        // A recognised legacy command consumes the message and is not relayed, even when relaying
        // is enabled.
        if (config.enableLegacyTextCommands && !isBlank(content) && handleLegacyTextCommand(content)) {
            return;
        }
        if (!config.relayDiscordToMinecraft) {
            return;
        }

        // Trimmed text and attachment URLs are joined with single spaces, e.g. "hi" plus one file
        // gives "hi <url>"; a message with only attachments relays just the URLs.
        StringBuilder relayed = new StringBuilder(isBlank(content) ? "" : content.trim());
        if (config.relayDiscordAttachments && data.has("attachments") && data.get("attachments").isJsonArray()) {
            for (JsonElement element : data.getAsJsonArray("attachments")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                String url = getString(element.getAsJsonObject(), "url");
                if (!isBlank(url)) {
                    if (!relayed.isEmpty()) {
                        relayed.append(' ');
                    }
                    relayed.append(url);
                }
            }
        }
        if (relayed.isEmpty()) {
            return;
        }

        String username = extractDisplayName(data, author);
        // sanitizeForMinecraft removes line breaks and control characters and enforces the length
        // limit; text that becomes empty is dropped.
        String cleanContent = sanitizeForMinecraft(relayed.toString(), config.discordToMinecraftMaxLength);
        if (isBlank(cleanContent)) {
            return;
        }
        String minecraftMessage = config.discordToMinecraftFormat
                .replace("%user%", sanitizeForMinecraft(username, 80))
                .replace("%message%", cleanContent);
        // The volatile field is read once into a local, so the same server instance is used by
        // both the check and the task.
        MinecraftServer currentServer = server;
        if (currentServer != null) {
            // The broadcast runs on the server thread through execute, never on the gateway
            // thread.
            currentServer.execute(() -> DiscordBridgeMod.broadcastFromDiscord(currentServer, minecraftMessage));
        }
    }

    private boolean handleLegacyTextCommand(String content) {
        // The match is exact after trimming and lower-casing: " !STATUS " matches, "!status now"
        // does not.
        String command = content.trim().toLowerCase(Locale.ROOT);
        if (!command.equals("!status") && !command.equals("!players")) {
            return false;
        }
        MinecraftServer currentServer = server;
        if (currentServer == null) {
            // true is returned here as well, so the command text is not relayed when no server is
            // set.
            sendToDiscord("🔴 Serveur Minecraft indisponible.");
            return true;
        }
        // Player data is read inside execute on the server thread; the reply is then posted
        // asynchronously from there.
        currentServer.execute(() -> {
            if (command.equals("!status")) {
                sendToDiscord(buildStatusMessage(currentServer));
            } else {
                sendToDiscord(buildPlayersMessage(currentServer));
            }
        });
        return true;
    }

    private void handleInteractionCreate(JsonObject data) {
        if (!config.enableSlashCommands) {
            return;
        }
        if (!data.has("data") || !data.get("data").isJsonObject()) {
            return;
        }
        JsonObject interactionData = data.getAsJsonObject("data");
        String commandName = getString(interactionData, "name");
        // Names other than the two registered commands get no response.
        if (!"status".equals(commandName) && !"players".equals(commandName)) {
            return;
        }

        String interactionId = getString(data, "id");
        String interactionToken = getString(data, "token");
        if (isBlank(interactionId) || isBlank(interactionToken)) {
            return;
        }

        MinecraftServer currentServer = server;
        if (currentServer == null) {
            // With no server set, the reply is sent right away rather than through execute.
            respondToInteraction(interactionId, interactionToken, "🔴 Serveur Minecraft indisponible.");
            return;
        }
        // As with the text commands, the player list is read on the server thread and the callback
        // POST is issued from there.
        currentServer.execute(() -> {
            String response = "status".equals(commandName)
                    ? buildStatusMessage(currentServer)
                    : buildPlayersMessage(currentServer);
            respondToInteraction(interactionId, interactionToken, response);
        });
    }

    private String buildStatusMessage(MinecraftServer minecraftServer) {
        int online = minecraftServer.getPlayerList().getPlayers().size();
        // Plural endings are added only when online > 1: 0 or 1 gives "joueur connecté", 2 gives
        // "joueurs connectés".
        return "🟢 Serveur Minecraft en ligne — " + online + " joueur" + (online > 1 ? "s" : "") + " connecté" + (online > 1 ? "s" : "") + ".";
    }

    private String buildPlayersMessage(MinecraftServer minecraftServer) {
        List<String> names = new ArrayList<>();
        // Names are listed in the order the player list returns them.
        minecraftServer.getPlayerList().getPlayers().forEach(player -> names.add(player.getName().getString()));
        if (names.isEmpty()) {
            return "Aucun joueur connecté.";
        }
        return "Joueurs connectés (" + names.size() + ") : " + String.join(", ", names);
    }

    private void respondToInteraction(String interactionId, String interactionToken, String content) {
        JsonObject data = new JsonObject();
        // The reply is cut to 1900 characters, shorter than DISCORD_MESSAGE_LIMIT.
        data.addProperty("content", truncate(content, 1900));
        data.add("allowed_mentions", noAllowedMentions());

        JsonObject response = new JsonObject();
        // Type 4 answers the interaction with a message in the same callback.
        response.addProperty("type", 4);
        response.add("data", data);

        // The request carries no bot Authorization header; only the interaction id and token in
        // the path identify it.
        noAuthRequest("POST", "/interactions/" + interactionId + "/" + interactionToken + "/callback", response)
                .whenComplete((httpResponse, throwable) -> {
                    if (throwable != null) {
                        DiscordBridgeMod.LOGGER.warn("Réponse à l'interaction Discord impossible: {}", rootMessage(throwable));
                    } else if (!isSuccess(httpResponse.statusCode())) {
                        DiscordBridgeMod.LOGGER.warn("Réponse à l'interaction Discord refusée (HTTP {}).", httpResponse.statusCode());
                    }
                });
    }

    public void sendToDiscord(String content) {
        if (shuttingDown.get() || isBlank(content)) {
            return;
        }
        // The channel id is read once, so the choice between queueing and sending uses a single
        // consistent value.
        String channelId = resolvedChannelId;
        if (isBlank(channelId)) {
            synchronized (pendingLock) {
                // The loop evicts the oldest entries until there is room, so at most
                // MAX_PENDING_MESSAGES are kept and the newest text always gets in.
                while (pendingMessages.size() >= MAX_PENDING_MESSAGES) {
                    pendingMessages.removeFirst();
                }
                pendingMessages.addLast(content);
            }
            return;
        }
        // Each chunk is posted as an independent request, so chunks are not guaranteed to arrive
        // in order.
        for (String chunk : chunkDiscordMessage(content)) {
            sendChannelMessageNow(chunk).whenComplete((response, throwable) -> {
                if (throwable != null) {
                    DiscordBridgeMod.LOGGER.warn("Envoi d'un message Discord impossible: {}", rootMessage(throwable));
                } else if (!isSuccess(response.statusCode())) {
                    DiscordBridgeMod.LOGGER.warn("Envoi d'un message Discord refusé (HTTP {}).", response.statusCode());
                }
            });
        }
    }

    private CompletableFuture<HttpResponse<String>> sendChannelMessageNow(String content) {
        JsonObject body = new JsonObject();
        // The text is truncated to 2000 characters as a last safeguard; chunks from sendToDiscord
        // are already within that limit.
        body.addProperty("content", truncate(content, DISCORD_MESSAGE_LIMIT));
        body.add("allowed_mentions", noAllowedMentions());
        // The channel id is read from the field at call time rather than passed in.
        return discordRequest("POST", "/channels/" + resolvedChannelId + "/messages", body);
    }

    private void flushPendingMessages() {
        List<String> queued = new ArrayList<>();
        // The queue is drained into a local list under the lock, and sending happens outside it.
        // Otherwise sendToDiscord could take pendingLock again while HTTP calls run.
        synchronized (pendingLock) {
            while (!pendingMessages.isEmpty()) {
                queued.add(pendingMessages.removeFirst());
            }
        }
        // By this point a channel id is set, so each entry is posted directly instead of being
        // re-queued.
        queued.forEach(this::sendToDiscord);
    }

    private CompletableFuture<HttpResponse<String>> discordRequest(String method, String endpoint, JsonElement body) {
        return request(method, endpoint, body, true);
    }

    private CompletableFuture<HttpResponse<String>> noAuthRequest(String method, String endpoint, JsonElement body) {
        return request(method, endpoint, body, false);
    }

    private CompletableFuture<HttpResponse<String>> request(String method, String endpoint, JsonElement body, boolean botAuth) {
        // Every request gets a 20 second timeout; endpoint is appended to apiBase as given, with
        // no encoding.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(apiBase + endpoint))
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", "DiscordBridge-Minecraft/1.0")
                .header("Accept", "application/json");
        if (botAuth) {
            builder.header("Authorization", "Bot " + config.token);
        }
        // Requests without a body use noBody and omit Content-Type; JSON bodies are sent as UTF-8
        // bytes.
        if (body == null) {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            builder.header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofByteArray(bytes));
        }
        return httpClient.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    private JsonObject noAllowedMentions() {
        JsonObject allowed = new JsonObject();
        // An empty parse list means Discord resolves no mentions from the text, so relayed
        // "@everyone" or user mentions notify nobody.
        allowed.add("parse", new JsonArray());
        return allowed;
    }

    private List<String> chunkDiscordMessage(String content) {
        List<String> chunks = new ArrayList<>();
        String remaining = content;
        while (remaining.length() > DISCORD_MESSAGE_LIMIT) {
            // lastIndexOf searches backwards from index 1900 for a newline, then for a space. A
            // break before index 500 is rejected, and the chunk is then cut hard at 1900. Example:
            // 2500 characters with a newline at 1200 give a 1200-character chunk, then the
            // remaining 1300 characters after stripping leading whitespace.
            int split = remaining.lastIndexOf('\n', 1900);
            if (split < 500) {
                split = remaining.lastIndexOf(' ', 1900);
            }
            if (split < 500) {
                split = 1900;
            }
            chunks.add(remaining.substring(0, split));
            // stripLeading removes the newline or space the cut landed on, so the next chunk does
            // not start with it.
            remaining = remaining.substring(split).stripLeading();
        }
        // A whitespace-only tail is dropped instead of being posted as an empty message.
        if (!remaining.isBlank()) {
            chunks.add(remaining);
        }
        return chunks;
    }

    /**
     * The name is chosen in this order: server nickname, then global display name, then username,
     * then the literal "Discord".
     */
    private String extractDisplayName(JsonObject message, JsonObject author) {
        if (message.has("member") && message.get("member").isJsonObject()) {
            String nick = getString(message.getAsJsonObject("member"), "nick");
            if (!isBlank(nick)) {
                return nick;
            }
        }
        String globalName = getString(author, "global_name");
        if (!isBlank(globalName)) {
            return globalName;
        }
        String username = getString(author, "username");
        return isBlank(username) ? "Discord" : username;
    }

    private static String sanitizeForMinecraft(String input, int maxLength) {
        if (input == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(Math.min(input.length(), maxLength));
        // The loop stops once the builder reaches maxLength, so long input is cut without scanning
        // all of it.
        for (int index = 0; index < input.length() && builder.length() < maxLength; index++) {
            char c = input.charAt(index);
            // A run of line breaks or tabs collapses into one space, and none is added at the
            // start: "a\r\nb" becomes "a b". Other ISO control characters are dropped.
            if (c == '\r' || c == '\n' || c == '\t') {
                if (!builder.isEmpty() && builder.charAt(builder.length() - 1) != ' ') {
                    builder.append(' ');
                }
            } else if (!Character.isISOControl(c)) {
                builder.append(c);
            }
        }
        return builder.toString().trim();
    }

    private static String escapeDiscordMarkdown(String input) {
        if (input == null) {
            return "";
        }
        // Backslashes are escaped first, so the backslashes added for the other characters are not
        // doubled: "a_b" becomes "a\_b".
        return input
                .replace("\\", "\\\\")
                .replace("*", "\\*")
                .replace("_", "\\_")
                .replace("~", "\\~")
                .replace("`", "\\`")
                .replace("|", "\\|")
                .replace(">", "\\>");
    }

    private static String truncate(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        if (value.length() <= maxLength) {
            return value;
        }
        // One character is reserved for the ellipsis, so the result is exactly maxLength long:
        // 2500 characters with limit 2000 give 1999 characters plus "…".
        return value.substring(0, Math.max(0, maxLength - 1)) + "…";
    }

    private static String readNestedString(JsonObject object, String childName, String fieldName) {
        if (object == null || !object.has(childName) || !object.get(childName).isJsonObject()) {
            return null;
        }
        return getString(object.getAsJsonObject(childName), fieldName);
    }

    private static String getString(JsonObject object, String fieldName) {
        if (object == null || !object.has(fieldName) || object.get(fieldName).isJsonNull()) {
            return null;
        }
        try {
            // getAsString throws for nested objects or arrays; such values come back as null
            // instead.
            return object.get(fieldName).getAsString();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private static boolean isSuccess(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        // The loop walks to the deepest cause, which usually names the real network error; a
        // missing message falls back to the exception's simple class name.
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return isBlank(message) ? current.getClass().getSimpleName() : message;
    }

    private void cancelHeartbeat() {
        ScheduledFuture<?> task = heartbeatTask;
        heartbeatTask = null;
        if (task != null) {
            // cancel(false) lets a beat that is already running finish but stops any later runs.
            task.cancel(false);
        }
    }

    private final class GatewayListener implements WebSocket.Listener {
        /**
         * Fragments of one text message accumulate here until a frame marked last arrives. Each
         * connection gets its own listener and therefore its own buffer.
         */
        private final StringBuilder textBuffer = new StringBuilder();

        @Override
        public void onOpen(WebSocket webSocket) {
            // Storing the socket on open lets the heartbeat and identify send before buildAsync's
            // callback runs.
            gateway = webSocket;
            WebSocket.Listener.super.onOpen(webSocket);
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            textBuffer.append(data);
            if (last) {
                String completePayload = textBuffer.toString();
                // The buffer is cleared before handling, so the next message starts empty even if
                // handling throws.
                textBuffer.setLength(0);
                handleGatewayPayload(completePayload);
            }
            // One more message is requested after each fragment; otherwise the WebSocket stops
            // delivering frames.
            webSocket.request(1);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // gateway is cleared only if it still points at this socket, so a late close from an
            // aborted connection cannot clear a newer one.
            if (gateway == webSocket) {
                gateway = null;
            }
            cancelHeartbeat();
            // No warning and no reconnect during shutdown, when a close is expected.
            if (!shuttingDown.get()) {
                DiscordBridgeMod.LOGGER.warn("Gateway Discord fermé ({}: {}).", statusCode, reason);
                scheduleReconnect();
            }
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // Same guard as onClose: only the current socket is cleared, and a reconnect follows
            // unless shutting down.
            if (gateway == webSocket) {
                gateway = null;
            }
            cancelHeartbeat();
            if (!shuttingDown.get()) {
                DiscordBridgeMod.LOGGER.warn("Erreur Gateway Discord: {}", rootMessage(error));
                scheduleReconnect();
            }
        }
    }
}
