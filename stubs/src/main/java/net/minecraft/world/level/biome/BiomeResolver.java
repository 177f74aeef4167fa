/* Stand-in of the game's BiomeResolver: the biome of a quart (4-block) cell; never null. */
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
}
