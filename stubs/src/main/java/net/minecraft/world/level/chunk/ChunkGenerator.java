/* Stand-in of the game's ChunkGenerator: rolling noise terrain with a sea level, three biomes, settings per dimension. */
package net.minecraft.world.level.chunk;

import java.util.*;

import com.mojang.serialization.*;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.*;

/**
 * Concrete and built from fixed settings here, where the game's ChunkGenerator is abstract.
 */
public class ChunkGenerator {
    public record Settings(int seaLevel, int baseHeight, int variation, double scale) {
        public static final Settings OVERWORLD = new Settings(56, 60, 20, 64.0);
        public static final Settings NETHER = new Settings(32, 40, 28, 32.0);
    }

    public static final Codec<ChunkGenerator> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ChunkGenerator generator) {
            Settings settings = generator.settings;
            Map<String, T> map = new LinkedHashMap<>();
            map.put("sea_level", ops.createInt(settings.seaLevel()));
            map.put("base_height", ops.createInt(settings.baseHeight()));
            map.put("variation", ops.createInt(settings.variation()));
            map.put("scale", ops.createDouble(settings.scale()));
            return DataResult.success(ops.createMap(map));
        }

        // Nothing decodes a generator.
        @Override
        public <T> DataResult<ChunkGenerator> parse(DynamicOps<T> ops, T input) {
            // Decoding always throws in this stub, where the game's generator codec decodes a
            // generator by its type.
            throw new UnsupportedOperationException();
        }
    };

    private final Settings settings;
    private final BiomeSource biomeSource = new BiomeSource();

    public ChunkGenerator(Settings settings) {
        this.settings = settings;
    }

    public int getSeaLevel() {
        return settings.seaLevel();
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public int getSurfaceY(int x, int z, RandomState random) {
        double noise = random.heightNoise(x / settings.scale(), z / settings.scale());
        return settings.baseHeight() + (int) Math.round(settings.variation() * noise);
    }

    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heights, RandomState random) {
        int top = clampSurface(getSurfaceY(x, z, random), heights);
        boolean floor = type == Heightmap.Types.OCEAN_FLOOR_WG || type == Heightmap.Types.OCEAN_FLOOR;
        return floor ? top + 1 : Math.max(top + 1, settings.seaLevel());
    }

    public static int clampSurface(int surface, LevelHeightAccessor heights) {
        return Math.max(heights.getMinY() + 1, Math.min(surface, heights.getMinY() + heights.getHeight() - 16));
    }
}
