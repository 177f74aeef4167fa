/* Stand-in of the game's BiomeManager: block-level biomes from the 4x4x4 quart cells, with jittered cell borders. */
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

public class BiomeManager {
    private final BiomeResolver noiseBiomeSource;
    private final long biomeZoomSeed;

    public BiomeManager(BiomeResolver noiseBiomeSource, long biomeZoomSeed) {
        this.noiseBiomeSource = noiseBiomeSource;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    /**
     * The game hashes the seed with SHA-256 here. This mix gives other values, so block-level
     * biomes for the same seed won't match the game's.
     */
    public static long obfuscateSeed(long seed) {
        return RandomState.mix(seed * 0x2545F4914F6CDD1DL + 0x1B873593L);
    }

    // The nearest jittered centre of the eight cells around the position, shifted by half a cell, wins.
    public Holder<Biome> getBiome(BlockPos pos) {
        int x = pos.getX() - 2;
        int y = pos.getY() - 2;
        int z = pos.getZ() - 2;
        int cellX = x >> 2;
        int cellY = y >> 2;
        int cellZ = z >> 2;
        double fx = (x & 3) / 4.0;
        double fy = (y & 3) / 4.0;
        double fz = (z & 3) / 4.0;
        int best = 0;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int corner = 0; corner < 8; corner++) {
            int ox = corner >> 2 & 1;
            int oy = corner >> 1 & 1;
            int oz = corner & 1;
            double distance = getFiddledDistance(biomeZoomSeed, cellX + ox, cellY + oy, cellZ + oz,
                    fx - ox, fy - oy, fz - oz);
            if (distance < bestDistance) {
                best = corner;
                bestDistance = distance;
            }
        }
        return noiseBiomeSource.getNoiseBiome(cellX + (best >> 2 & 1), cellY + (best >> 1 & 1), cellZ + (best & 1));
    }

    private static double getFiddledDistance(long seed, int cellX, int cellY, int cellZ,
            double xFraction, double yFraction, double zFraction) {
        // The per-cell jitter comes from this mix chain rather than the game's linear congruential
        // steps. The offsets therefore differ from the game's, though both stay within ±0.45 of a
        // cell.
        long h = RandomState.mix(seed + cellX * 0x9E3779B97F4A7C15L);
        h = RandomState.mix(h + cellY * 0xC2B2AE3D27D4EB4FL);
        h = RandomState.mix(h + cellZ * 0x165667B19E3779F9L);
        double dx = xFraction + jitter(h);
        double dy = yFraction + jitter(h >>> 21);
        double dz = zFraction + jitter(h >>> 42);
        return dx * dx + dy * dy + dz * dz;
    }

    private static double jitter(long bits) {
        return ((bits & 0x1FFFFF) / (double) 0x200000 - 0.5) * 0.9;
    }
}
