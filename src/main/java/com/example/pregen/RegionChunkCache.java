package com.example.pregen;

import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * The chunks a WorldGenRegion looked up, in a fixed square around its centre: two chunks each
 * way, the farthest a features step reads. Used by one thread at a time.
 */
public final class RegionChunkCache {

    static final int RADIUS = 2;

    /** For regions outside any grid: every slot is negative. */
    public static final RegionChunkCache NONE = new RegionChunkCache(0, 0, 0);

    private final int minX;
    private final int minZ;
    private final int side;
    private final ChunkAccess[] chunks;

    private RegionChunkCache(int minX, int minZ, int side) {
        this.minX = minX;
        this.minZ = minZ;
        this.side = side;
        this.chunks = new ChunkAccess[side * side];
    }

    public static RegionChunkCache around(int centerX, int centerZ) {
        return new RegionChunkCache(centerX - RADIUS, centerZ - RADIUS, 2 * RADIUS + 1);
    }

    /** The chunk's slot, or -1 outside the square. */
    public int slot(int chunkX, int chunkZ) {
        int dx = chunkX - minX;
        int dz = chunkZ - minZ;
        return dx >= 0 && dz >= 0 && dx < side && dz < side ? dx * side + dz : -1;
    }

    /** The chunk in the slot, or null while it is empty. */
    public ChunkAccess get(int slot) {
        return chunks[slot];
    }

    public void put(int slot, ChunkAccess chunk) {
        chunks[slot] = chunk;
    }
}
