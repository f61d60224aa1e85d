// Stand-in for Minecraft 1.21.1's Advancement: only its display, absent for a hidden recipe advancement.
package net.minecraft.advancements;

import java.util.Optional;

/**
 * Holds only the display, unlike Minecraft's record, which has more components.
 */
public record Advancement(Optional<DisplayInfo> display) {
}
