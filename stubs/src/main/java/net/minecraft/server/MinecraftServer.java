// Stand-in for Minecraft 1.21.1's MinecraftServer: its server thread and its player list, no world.
package net.minecraft.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    private final PlayerList playerList;

    /**
     * Takes only the player list, unlike Minecraft's, which loads a world.
     */
    public MinecraftServer(PlayerList playerList) {
        this.playerList = playerList;
    }

    /** Runs the task on the server thread, after those already queued. */
    public void execute(Runnable task) {
        serverThread.execute(task);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Runs the queued tasks, then ends the server thread. */
    public void halt() throws InterruptedException {
        serverThread.shutdown();
        serverThread.awaitTermination(10, TimeUnit.SECONDS);
    }
}
