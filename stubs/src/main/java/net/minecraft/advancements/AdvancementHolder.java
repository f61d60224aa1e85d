// Stand-in for Minecraft 1.21.1's AdvancementHolder.
package net.minecraft.advancements;

public record AdvancementHolder(Advancement value) {
}
