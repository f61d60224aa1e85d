// Stand-in for Minecraft 1.21.1's LivingEntity: a player or a mob, with its name.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

public class LivingEntity {
    private final String name;

    /**
     * Concrete here, unlike Minecraft's abstract LivingEntity.
     */
    public LivingEntity(String name) {
        this.name = name;
    }

    public Component getName() {
        return Component.literal(name);
    }
}
