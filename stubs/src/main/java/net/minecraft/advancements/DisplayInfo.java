// Stand-in for Minecraft 1.21.1's DisplayInfo: an advancement's title and whether the chat announces it.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public class DisplayInfo {
    private final Component title;
    private final boolean announceChat;

    /**
     * Takes two arguments, unlike Minecraft's, which also takes icon, description and frame.
     */
    public DisplayInfo(Component title, boolean announceChat) {
        this.title = title;
        this.announceChat = announceChat;
    }

    public Component getTitle() {
        return title;
    }

    public boolean shouldAnnounceChat() {
        return announceChat;
    }
}
