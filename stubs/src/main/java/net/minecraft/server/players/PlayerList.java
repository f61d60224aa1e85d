// Stand-in for Minecraft 1.21.1's PlayerList: who is online, and the messages shown to them all.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** Shows the message to every player: here, on the console, as they would read it. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        System.out.println("[Minecraft] " + message.getString());
    }
}
