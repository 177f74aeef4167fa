package com.example.pregen.terrain;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Checks whether a chunk region is free of blending data. */
public final class FreshChunkBlending {
    private FreshChunkBlending() {}

    /** A chunk accessor exposing what the check needs. */
    @FunctionalInterface
    public interface ChunkLookup {
        /** The chunk at the given chunk coordinates, or null when there is none. */
        ChunkAccess get(int chunkX, int chunkZ);
    }

    /**
     * Whether the target is known to the lookup, every cached chunk is the lookup's own chunk
     * without blending data, and no chunk within {@code blendRadius} of {@code target} has
     * blending data.
     */
    public static boolean canSkip(List<ChunkAccess> cache, ChunkPos target, int blendRadius,
            ChunkLookup lookup) {
        // A negative radius or an empty cache never allows a skip.
        if (blendRadius < 0 || cache.isEmpty()) {
            return false;
        }
        ChunkAccess targetChunk = lookup.get(target.x(), target.z());
        if (targetChunk == null) {
            return false;
        }
        for (ChunkAccess chunk : cache) {
            ChunkPos position = chunk.getPos();
            // A cached chunk must be the very instance the lookup returns, compared by reference,
            // and carry no blending data.
            if (lookup.get(position.x(), position.z()) != chunk
                    || chunk.getBlendingData() != null) {
                return false;
            }
        }
        // Scans a square of side 2 * blendRadius + 1, e.g. 25 chunks for radius 2. Positions the
        // lookup does not know do not block a skip.
        for (int chunkZ = target.z() - blendRadius; chunkZ <= target.z() + blendRadius; ++chunkZ) {
            for (int chunkX = target.x() - blendRadius; chunkX <= target.x() + blendRadius; ++chunkX) {
                ChunkAccess chunk = lookup.get(chunkX, chunkZ);
                if (chunk != null && chunk.getBlendingData() != null) {
                    return false;
                }
            }
        }
        return true;
    }
}
