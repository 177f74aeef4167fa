/* Stand-in of the game's BiomeSource: three biomes laid out by the world's climate noise. */
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

public class BiomeSource {
    private static final double CLIMATE_SCALE = 16.0;

    public BiomeResolver createUncachedResolver(RandomState random) {
        return (quartX, quartY, quartZ) -> pick(random.climateNoise(quartX / CLIMATE_SCALE, quartZ / CLIMATE_SCALE));
    }

    private static Holder<Biome> pick(double climate) {
        if (climate < -0.3) {
            return Biomes.DESERT;
        }
        return climate > 0.3 ? Biomes.FOREST : Biomes.PLAINS;
    }
}
