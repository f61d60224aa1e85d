// Stand-in for Minecraft 1.21.1's Player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.LivingEntity;

public class Player extends LivingEntity {
    private final GameProfile profile;

    /**
     * Minecraft's constructor also takes a level.
     */
    public Player(GameProfile profile) {
        super(profile.getName());
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }
}
