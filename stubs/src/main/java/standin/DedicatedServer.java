// Stand-in for the NeoForge dedicated server: it constructs the @Mod class named on its command line, posts
// ServerStartedEvent, then turns typed lines into the events of play, posted on the server thread, and prints
// what the players would see. "stop", or the end of the input, posts ServerStoppingEvent and ends.
package standin;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent.AdvancementEarnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class DedicatedServer {
    private static final String HELP = "Commandes : join <joueur> | leave <joueur> | chat <joueur> <message>"
            + " | die <joueur> <message de mort> | mob <créature> <message de mort>"
            + " | advancement, silent-advancement ou hidden-advancement <joueur> <titre> | stop";

    private DedicatedServer() {
    }

    public static void main(String[] args) throws Exception {
        Class<?> modClass = Class.forName(args[0]);
        if (!modClass.isAnnotationPresent(Mod.class)) {
            throw new IllegalArgumentException(args[0] + " n'est pas une classe @Mod.");
        }
        modClass.getConstructor().newInstance();
        MinecraftServer server = new MinecraftServer(new PlayerList());
        server.execute(() -> NeoForge.EVENT_BUS.post(new ServerStartedEvent(server)));
        System.out.println(HELP);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split(" ", 3);
            server.execute(() -> play(server.getPlayerList(), words));
        }
        server.execute(() -> NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server)));
        server.halt();
    }

    private static void play(PlayerList players, String[] words) {
        if (words.length < 2) {
            System.out.println(HELP);
            return;
        }
        String text = words.length > 2 ? words[2] : "";
        if (words[0].equals("join")) {
            ServerPlayer player = new ServerPlayer(new GameProfile(words[1]));
            players.getPlayers().add(player);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            broadcast(players, words[1] + " a rejoint la partie");
            return;
        }
        if (words[0].equals("mob")) {
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(new LivingEntity(words[1]), new DamageSource(text)));
            return;
        }
        ServerPlayer player = players.getPlayers().stream()
                .filter(online -> online.getGameProfile().getName().equals(words[1]))
                .findFirst().orElse(null);
        if (player == null) {
            System.out.println("Joueur inconnu : " + words[1]);
            return;
        }
        switch (words[0]) {
            case "leave" -> {
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                players.getPlayers().remove(player);
                broadcast(players, words[1] + " a quitté la partie");
            }
            case "chat" -> {
                NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text));
                broadcast(players, "<" + words[1] + "> " + text);
            }
            case "die" -> {
                DamageSource source = new DamageSource(text);
                // LivingDeathEvent is cancellable in NeoForge, and canceling it stops the death
                // and its message. Here the death message is always broadcast after the post.
                NeoForge.EVENT_BUS.post(new LivingDeathEvent(player, source));
                players.broadcastSystemMessage(source.getLocalizedDeathMessage(player), false);
            }
            case "advancement", "silent-advancement" -> {
                boolean announced = words[0].equals("advancement");
                DisplayInfo display = new DisplayInfo(Component.literal(text), announced);
                NeoForge.EVENT_BUS.post(new AdvancementEarnEvent(player, new AdvancementHolder(new Advancement(Optional.of(display)))));
                if (announced) {
                    broadcast(players, words[1] + " a obtenu le progrès [" + text + "]");
                }
            }
            case "hidden-advancement" ->
                    NeoForge.EVENT_BUS.post(new AdvancementEarnEvent(player, new AdvancementHolder(new Advancement(Optional.empty()))));
            default -> System.out.println(HELP);
        }
    }

    private static void broadcast(PlayerList players, String message) {
        players.broadcastSystemMessage(Component.literal(message), false);
    }
}
