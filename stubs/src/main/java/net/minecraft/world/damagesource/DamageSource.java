// Stand-in for Minecraft 1.21.1's DamageSource: what killed an entity, with its death message already
// localized as the text that follows the victim's name.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class DamageSource {
    private final String deathText;

    public DamageSource(String deathText) {
        this.deathText = deathText;
    }

    public Component getLocalizedDeathMessage(LivingEntity killed) {
        return Component.literal(killed.getName().getString() + " " + deathText);
    }
}
