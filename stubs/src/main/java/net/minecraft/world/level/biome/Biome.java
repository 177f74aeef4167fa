/* Stand-in of the game's Biome: a biome (its holder carries the key). */
package net.minecraft.world.level.biome;

public record Biome() {
}
