/*
 * Memoizes chunk lookups made through WorldGenRegion.getChunk(int, int), but only for regions
 * whose centre lies inside an InMemoryChunkGrid. The first lookup on a region builds a
 * RegionChunkCache around the centre and keeps it for that region instance. slot() maps chunk
 * coordinates to an index, and a negative index sends the call straight back to the region. Full
 * getChunk calls fill the cache on a miss. Reads made from getBlockState only use entries already
 * stored. With require = 0, a missing target call leaves that redirect unapplied instead of
 * failing the mixin.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;
import com.example.pregen.RegionChunkCache;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Caches WorldGenRegion.getChunk lookups for regions centred inside an in-memory grid. */
@Mixin(value = WorldGenRegion.class, priority = 1100)
public abstract class WorldGenRegionChunkCacheMixin {

    @Shadow @Final private ServerLevel level;
    @Shadow @Final private StaticCache2D<ChunkAccess> cache;
    @Shadow public abstract ChunkPos getCenter();

    /**
     * Null until the first lookup. RegionChunkCache.NONE is stored for regions outside any grid,
     * so the grid check runs once per region.
     */
    @Unique private RegionChunkCache pregen$chunks;

    @Redirect(
        method = "getChunk(II)Lnet/minecraft/world/level/chunk/ChunkAccess;",
        at = @At(value = "INVOKE", target =
            "Lnet/minecraft/server/level/WorldGenRegion;getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;)Lnet/minecraft/world/level/chunk/ChunkAccess;"),
        require = 0
    )
    private ChunkAccess pregen$cachedChunk(WorldGenRegion region, int x, int z, ChunkStatus status) {
        RegionChunkCache chunks = pregen$chunkCache();
        int slot = chunks.slot(x, z);
        // A negative slot means the coordinates lie outside the cache, so the original call runs
        // with the caller's status.
        if (slot < 0) return region.getChunk(x, z, status);

        ChunkAccess chunk = chunks.get(slot);
        // The cache is keyed only by slot, so after a miss is filled, later lookups at the same
        // coordinates return the stored chunk without calling the region.
        if (chunk == null) {
            chunk = region.getChunk(x, z, status);
            chunks.put(slot, chunk);
        }
        return chunk;
    }

    @Redirect(
        method = "getBlockState",
        at = @At(value = "INVOKE", target =
            "Lnet/minecraft/server/level/WorldGenRegion;getChunk(II)Lnet/minecraft/world/level/chunk/ChunkAccess;"),
        require = 0
    )
    private ChunkAccess pregen$cachedChunkForRead(WorldGenRegion region, int x, int z) {
        RegionChunkCache chunks = pregen$chunkCache();
        int slot = chunks.slot(x, z);
        if (slot < 0) return region.getChunk(x, z);

        ChunkAccess chunk = chunks.get(slot);
        // This read path never stores anything, so a miss costs one normal region lookup and
        // leaves the cache unchanged.
        return chunk != null ? chunk : region.getChunk(x, z);
    }

    @Unique
    private RegionChunkCache pregen$chunkCache() {
        RegionChunkCache chunks = pregen$chunks;
        if (chunks == null) {
            ChunkPos center = getCenter();
            InMemoryChunkGrid grid = InMemoryChunkGrid.owning(level, cache, center);
            // A real cache is built only when a grid owns this region and the region's own centre
            // is inside it. Otherwise NONE is used.
            chunks = grid != null && grid.isInsideGrid(center.x(), center.z())
                ? RegionChunkCache.around(center.x(), center.z())
                : RegionChunkCache.NONE;
            pregen$chunks = chunks;
        }
        return chunks;
    }
}
