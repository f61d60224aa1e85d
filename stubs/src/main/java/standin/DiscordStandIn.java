// Stand-in for Discord, on loopback: the part of the gateway (a WebSocket, by Java-WebSocket) and of the REST
// API v10 that Discord Bridge's DiscordClient uses, over one guild kept in memory. Its console shows every
// message posted in the guild's channels, and takes typed lines for a Discord user. See the README.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class DiscordStandIn {
    private static final String HELP = "Commandes : say <salon> <utilisateur> <message> | attach <salon> <utilisateur> <url> [message]"
            + " | slash <salon> <utilisateur> <commande> | reconnect | quit   (<utilisateur> : nom[|nom global[|pseudo]])";
    private static final String API_PATH = "/api/v10/";
    private static final Gson GSON = new Gson();
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    private final AtomicLong snowflakes = new AtomicLong(1_300_000_000_000_000_000L);
    private final String token;
    private final int heartbeatIntervalMs;
    private final String guildId = nextId();
    private final String applicationId = nextId();
    private final JsonObject botUser = user("DiscordBridge", null, true);
    private final Map<String, JsonObject> channels = new ConcurrentSkipListMap<>();
    private final List<JsonObject> messages = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> interactions = new ConcurrentHashMap<>();
    private volatile JsonArray commands = new JsonArray();
    private final Gateway gateway;
    private final HttpServer api;

    /** What the gateway received, for whoever drives this stand-in. */
    public final AtomicInteger identifies = new AtomicInteger();
    public final AtomicInteger heartbeats = new AtomicInteger();

    public DiscordStandIn(String token, int gatewayPort, int apiPort, int heartbeatIntervalMs) throws IOException, InterruptedException {
        this.token = token;
        this.heartbeatIntervalMs = heartbeatIntervalMs;
        createChannel("général", 0);
        gateway = new Gateway(gatewayPort);
        gateway.start();
        gateway.started.await();
        api = HttpServer.create(new InetSocketAddress(HOST, apiPort), 0);
        api.createContext(API_PATH, this::handle);
        api.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage : DiscordStandIn <token du bot> [port du gateway] [port de l'API]");
            return;
        }
        DiscordStandIn discord = new DiscordStandIn(args[0], port(args, 1), port(args, 2), 41_250);
        System.out.println("Discord (stand-in) prêt. Lancez le serveur Minecraft avec :");
        System.out.println("  -Ddiscordbridge.gatewayUri=" + discord.gatewayUri() + " -Ddiscordbridge.apiBase=" + discord.apiBase());
        System.out.println(HELP);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
            String[] words = line.trim().split(" ", 4);
            try {
                switch (words[0]) {
                    case "say" -> discord.say(words[1], words[2], words[3]);
                    case "attach" -> {
                        String[] urlAndText = words[3].split(" ", 2);
                        discord.say(words[1], words[2], urlAndText.length > 1 ? urlAndText[1] : "", urlAndText[0]);
                    }
                    case "slash" -> discord.slash(words[1], words[2], words[3].replaceFirst("^/", ""));
                    case "reconnect" -> discord.reconnect();
                    default -> System.out.println(HELP);
                }
            } catch (ArrayIndexOutOfBoundsException missingWord) {
                System.out.println(HELP);
            }
        }
        discord.stop();
    }

    private static int port(String[] args, int index) {
        return args.length > index ? Integer.parseInt(args[index]) : 0;
    }

    public String gatewayUri() {
        return "ws://" + HOST + ":" + gateway.getPort() + "/?v=10&encoding=json";
    }

    public String apiBase() {
        return "http://" + HOST + ":" + api.getAddress().getPort() + API_PATH.substring(0, API_PATH.length() - 1);
    }

    public void stop() throws InterruptedException {
        gateway.stop(1000);
        api.stop(0);
    }

    public String guildId() {
        return guildId;
    }

    /** The channel's ID, or null when the guild has no channel of that name. */
    public String channelId(String name) {
        return channels.values().stream().filter(channel -> channel.get("name").getAsString().equalsIgnoreCase(name))
                .map(channel -> channel.get("id").getAsString()).findFirst().orElse(null);
    }

    /** The messages posted in the channel, oldest first. */
    public List<JsonObject> messages(String channelName) {
        String channelId = channelId(channelName);
        return messages.stream().filter(message -> message.get("channel_id").getAsString().equals(channelId)).toList();
    }

    /** A Discord user, written username[|global name[|nick]], posts in the channel, with the attachments' URLs. */
    public JsonObject say(String channelName, String user, String content, String... attachmentUrls) {
        String channelId = channelId(channelName);
        if (channelId == null) {
            System.out.println("Salon inconnu : " + channelName);
            return null;
        }
        JsonObject message = userMessage(user, content);
        JsonArray attachments = new JsonArray();
        for (String url : attachmentUrls) {
            JsonObject attachment = new JsonObject();
            attachment.addProperty("id", nextId());
            attachment.addProperty("filename", url.substring(url.lastIndexOf('/') + 1));
            attachment.addProperty("url", url);
            attachments.add(attachment);
        }
        message.add("attachments", attachments);
        return post(channelId, message);
    }

    /** A Discord user runs a registered slash command in the channel. */
    public void slash(String channelName, String user, String commandName) {
        JsonObject command = null;
        for (JsonElement registered : commands) {
            if (registered.getAsJsonObject().get("name").getAsString().equals(commandName)) {
                command = registered.getAsJsonObject();
            }
        }
        String channelId = channelId(channelName);
        if (command == null || channelId == null) {
            System.out.println("Commande ou salon inconnu : /" + commandName + " dans #" + channelName);
            return;
        }
        JsonObject interaction = userMessage(user, null);
        interaction.getAsJsonObject("member").add("user", interaction.remove("author"));
        interaction.addProperty("id", nextId());
        interaction.addProperty("application_id", applicationId);
        interaction.addProperty("type", 2);
        interaction.addProperty("token", UUID.randomUUID().toString());
        interaction.addProperty("guild_id", guildId);
        interaction.addProperty("channel_id", channelId);
        interaction.add("data", command);
        interactions.put(interaction.get("id").getAsString(), interaction);
        System.out.println("#" + channelName + " | " + user + " utilise /" + commandName);
        dispatchAll("INTERACTION_CREATE", interaction);
    }

    /** Asks every connected bot to reconnect (op 7). */
    public void reconnect() {
        gateway.getConnections().forEach(socket -> send(socket, 7, null, null));
    }

    /** Stores the message in the channel, shows it, and sends MESSAGE_CREATE to the connected bots. */
    public JsonObject post(String channelId, JsonObject message) {
        message.addProperty("id", nextId());
        message.addProperty("channel_id", channelId);
        message.addProperty("guild_id", guildId);
        message.addProperty("timestamp", Instant.now().toString());
        if (!message.has("attachments")) {
            message.add("attachments", new JsonArray());
        }
        messages.add(message);
        JsonObject author = message.getAsJsonObject("author");
        StringBuilder shown = new StringBuilder("#" + channels.get(channelId).get("name").getAsString() + " | "
                + author.get("username").getAsString() + (author.get("bot").getAsBoolean() ? " [BOT]" : "") + " : "
                + message.get("content").getAsString());
        message.getAsJsonArray("attachments").forEach(attachment -> shown.append(" [").append(attachment.getAsJsonObject().get("url").getAsString()).append(']'));
        System.out.println(shown);
        dispatchAll("MESSAGE_CREATE", message);
        return message;
    }

    private JsonObject userMessage(String user, String content) {
        String[] names = user.split("\\|");
        JsonObject member = new JsonObject();
        member.addProperty("nick", names.length > 2 ? names[2] : null);
        JsonObject message = new JsonObject();
        message.add("author", user(names[0], names.length > 1 ? names[1] : null, false));
        message.add("member", member);
        message.addProperty("content", content);
        return message;
    }

    private JsonObject user(String username, String globalName, boolean bot) {
        JsonObject user = new JsonObject();
        user.addProperty("id", nextId());
        user.addProperty("username", username);
        user.addProperty("global_name", globalName);
        user.addProperty("bot", bot);
        return user;
    }

    private JsonObject createChannel(String name, int type) {
        JsonObject channel = new JsonObject();
        channel.addProperty("id", nextId());
        channel.addProperty("guild_id", guildId);
        channel.addProperty("name", name);
        channel.addProperty("type", type);
        channels.put(channel.get("id").getAsString(), channel);
        return channel;
    }

    private String nextId() {
        return Long.toString(snowflakes.incrementAndGet());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(API_PATH.length()).split("/");
        byte[] request = exchange.getRequestBody().readAllBytes();
        Reply reply;
        if (!path[0].equals("interactions") && !("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply = error(401, "401: Unauthorized");
        } else {
            try {
                reply = route(exchange.getRequestMethod(), path,
                        request.length == 0 ? new JsonObject() : JsonParser.parseString(new String(request, StandardCharsets.UTF_8)));
            } catch (RuntimeException invalid) {
                reply = error(400, "400: Bad Request");
            }
        }
        byte[] bytes = reply.body() == null ? new byte[0] : GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Reply route(String method, String[] path, JsonElement body) {
        switch (method + " " + path[0] + "/" + path[path.length - 1]) {
            case "GET guilds/channels" -> {
                if (!path[1].equals(guildId)) {
                    return error(404, "Unknown Guild");
                }
                JsonArray list = new JsonArray();
                channels.values().forEach(list::add);
                return new Reply(200, list);
            }
            case "POST guilds/channels" -> {
                if (!path[1].equals(guildId)) {
                    return error(404, "Unknown Guild");
                }
                JsonObject channel = createChannel(body.getAsJsonObject().get("name").getAsString(), body.getAsJsonObject().get("type").getAsInt());
                System.out.println("Salon #" + channel.get("name").getAsString() + " créé.");
                return new Reply(201, channel);
            }
            case "POST channels/messages" -> {
                return channels.containsKey(path[1]) ? botMessage(path[1], body.getAsJsonObject()) : error(404, "Unknown Channel");
            }
            case "PUT applications/commands" -> {
                if (!path[1].equals(applicationId) || !path[3].equals(guildId)) {
                    return error(404, "Unknown Application or Guild");
                }
                JsonArray registered = body.getAsJsonArray().deepCopy();
                for (JsonElement command : registered) {
                    command.getAsJsonObject().addProperty("id", nextId());
                    command.getAsJsonObject().addProperty("application_id", applicationId);
                    command.getAsJsonObject().addProperty("guild_id", guildId);
                }
                commands = registered;
                System.out.println("Commandes enregistrées : " + registered.size());
                return new Reply(200, registered);
            }
            case "POST interactions/callback" -> {
                JsonObject interaction = interactions.get(path[1]);
                if (interaction == null || !interaction.get("token").getAsString().equals(path[2])) {
                    return error(404, "Unknown interaction");
                }
                if (body.getAsJsonObject().get("type").getAsInt() != 4) {
                    return error(400, "Invalid interaction response type");
                }
                interactions.remove(path[1]);
                Reply reply = botMessage(interaction.get("channel_id").getAsString(), body.getAsJsonObject().getAsJsonObject("data"));
                return reply.status() == 200 ? new Reply(204, null) : reply;
            }
            default -> {
                return error(404, "404: Not Found");
            }
        }
    }

    private Reply botMessage(String channelId, JsonObject request) {
        String content = request.has("content") ? request.get("content").getAsString() : "";
        // Any request with empty content is refused here, even one that carries embeds or files,
        // and every field except content and allowed_mentions is ignored. Discord accepts a
        // message with no content when it carries embeds, attachments or stickers.
        if (content.isEmpty() || content.length() > 2000) {
            return error(400, "Invalid Form Body: content must be 1 to 2000 characters");
        }
        JsonArray allowed = request.has("allowed_mentions") ? request.getAsJsonObject("allowed_mentions").getAsJsonArray("parse") : null;
        JsonObject message = new JsonObject();
        message.add("author", botUser);
        message.addProperty("content", content);
        // Here mention_everyone depends only on the text and on allowed_mentions.parse. An
        // allowed_mentions object without parse gives null and counts as allowing everyone,
        // whereas Discord parses no mentions for an empty allowed_mentions object. Discord also
        // requires the bot to have the Mention Everyone permission.
        message.addProperty("mention_everyone", content.contains("@everyone") && (allowed == null || allowed.contains(GSON.toJsonTree("everyone"))));
        return new Reply(200, post(channelId, message));
    }

    private static Reply error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        // Every error carries code 0 here. Discord gives 0 only for some errors, such as 401
        // Unauthorized, and specific JSON codes for others, such as 10003 for an unknown channel
        // or 50035 for an invalid form body.
        error.addProperty("code", 0);
        return new Reply(status, error);
    }

    private void identify(WebSocket socket, JsonObject data) {
        if (data == null || !data.has("token") || !token.equals(data.get("token").getAsString())) {
            socket.close(4004, "Authentication failed.");
            return;
        }
        identifies.incrementAndGet();
        socket.setAttachment(new AtomicInteger());
        JsonObject guild = new JsonObject();
        guild.addProperty("id", guildId);
        guild.addProperty("unavailable", true);
        JsonArray guilds = new JsonArray();
        guilds.add(guild);
        JsonObject application = new JsonObject();
        application.addProperty("id", applicationId);
        JsonObject ready = new JsonObject();
        ready.addProperty("v", 10);
        ready.add("user", botUser);
        ready.add("guilds", guilds);
        ready.addProperty("session_id", UUID.randomUUID().toString());
        ready.add("application", application);
        // This READY has no resume_gateway_url, and no GUILD_CREATE ever follows for the guild it
        // lists as unavailable. After READY, Discord sends a GUILD_CREATE for each of the bot's
        // guilds.
        send(socket, 0, "READY", ready);
    }

    private void dispatchAll(String type, JsonObject data) {
        gateway.getConnections().stream().filter(socket -> socket.getAttachment() != null)
                .forEach(socket -> send(socket, 0, type, data));
    }

    private static void send(WebSocket socket, int op, String type, JsonElement data) {
        JsonObject payload = new JsonObject();
        payload.addProperty("op", op);
        payload.add("d", data);
        if (type != null) {
            payload.addProperty("s", socket.<AtomicInteger>getAttachment().incrementAndGet());
            payload.addProperty("t", type);
        }
        if (socket.isOpen()) {
            socket.send(GSON.toJson(payload));
        }
    }

    private record Reply(int status, JsonElement body) {
    }

    private final class Gateway extends WebSocketServer {
        private final CountDownLatch started = new CountDownLatch(1);

        Gateway(int port) {
            super(new InetSocketAddress(HOST, port));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            JsonObject hello = new JsonObject();
            hello.addProperty("heartbeat_interval", heartbeatIntervalMs);
            send(socket, 10, null, hello);
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            JsonObject payload = JsonParser.parseString(text).getAsJsonObject();
            switch (payload.get("op").getAsInt()) {
                case 1 -> {
                    heartbeats.incrementAndGet();
                    send(socket, 11, null, null);
                }
                case 2 -> identify(socket, payload.get("d").isJsonObject() ? payload.getAsJsonObject("d") : null);
                // Only heartbeat and Identify are accepted. Resume (op 6) and presence updates (op
                // 3), which Discord accepts, close the socket with 4001 here, so a bot told to
                // reconnect can only identify again.
                default -> socket.close(4001, "Unknown opcode.");
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket socket, Exception error) {
            System.out.println("Erreur du gateway : " + error);
            started.countDown();
        }
    }
}
