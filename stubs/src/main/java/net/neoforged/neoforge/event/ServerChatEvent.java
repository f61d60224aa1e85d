// Stand-in for NeoForge 21.1's ServerChatEvent: a player's chat message.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/**
 * Not cancellable, unlike NeoForge's ServerChatEvent.
 */
public class ServerChatEvent extends Event {
    private final ServerPlayer player;
    private final String rawText;

    public ServerChatEvent(ServerPlayer player, String rawText) {
        this.player = player;
        this.rawText = rawText;
    }

    public String getUsername() {
        return player.getGameProfile().getName();
    }

    public String getRawText() {
        return rawText;
    }
}
