/*
 * Lets a WorldGenRegion whose centre lies inside an InMemoryChunkGrid reach chunks beyond its own
 * StaticCache2D. Lookups outside the cache, and the branch that would throw IllegalStateException,
 * both return the grid's chunk or fallback. It also cancels the blending disk scan when the grid
 * can answer every probed chunk, swaps in a FeatureBiomes manager for the features step, and
 * supplies a difficulty for positions with no chunk in the region. Each hook finds the grid
 * through InMemoryChunkGrid.owning with the level, cache and centre, and acts only when the centre
 * is inside that grid.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;
import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.FeatureBiomes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldGenRegion.class)
public abstract class WorldGenRegionMixin {

    @Shadow @Final private ServerLevel level;
    @Shadow @Final private StaticCache2D<ChunkAccess> cache;
    @Shadow @Final @Mutable private BiomeManager biomeManager;
    @Shadow @Final private ChunkStep generatingStep;
    @Shadow public abstract boolean hasChunk(int chunkX, int chunkZ);
    @Shadow public abstract ChunkPos getCenter();

    /*
     * Skips the on-disk scan for blending chunks when the grid that owns this
     * region can answer every chunk the scan would probe.
     */
    @Inject(method = "isOldChunkAround", at = @At("HEAD"), cancellable = true)
    private void pregen$skipDiskScanForFreshGrid(ChunkPos chunk, int range, CallbackInfoReturnable<Boolean> cir) {
        // Only probes centred on this region's own centre are checked against the grid. Any other
        // chunk goes through the stock scan.
        InMemoryChunkGrid grid = chunk.equals(getCenter()) ? InMemoryChunkGrid.owning(level, cache, chunk) : null;
        // Returning false reports that no old chunk is nearby, so the region-file reads are
        // skipped.
        if (grid != null && grid.canSkipBlendingScan(cache, chunk, range)) cir.setReturnValue(false);
    }

    @Redirect(
        method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/util/StaticCache2D;get(II)Ljava/lang/Object;")
    )
    private Object pregen$chunkOrGrid(StaticCache2D<ChunkAccess> cache, int x, int z) {
        // Coordinates inside the region's cache keep the stock lookup. Only out-of-range ones are
        // routed to the grid.
        if (cache.contains(x, z)) return cache.get(x, z);
        InMemoryChunkGrid grid = pregen$grid();
        // Without an owning grid, the original cache.get call runs unchanged.
        return grid != null ? grid.getChunkOrFallback(x, z) : cache.get(x, z);
    }

    @Inject(
        method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;",
        at = @At(value = "NEW", target = "java/lang/IllegalStateException"),
        cancellable = true
    )
    private void onUnavailableChunk(int x, int z, ChunkStatus status, boolean required, CallbackInfoReturnable<ChunkAccess> cir) {
        // Chunks within the cache's bounds still take the original error path.
        if (cache.contains(x, z)) return;
        InMemoryChunkGrid grid = pregen$grid();
        // With no grid the method falls through and the exception is thrown as before.
        if (grid != null) cir.setReturnValue(grid.getChunkOrFallback(x, z));
    }

    /*
     * For the features step of a region inside a grid, replaces the stock
     * BiomeManager with a FeatureBiomes built from the same biome source and
     * zoom seed.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$featureBiomes(CallbackInfo ci) {
        if (!FeatureBiomes.enabled
                || generatingStep.targetStatus() != ChunkStatus.FEATURES
                || biomeManager.getClass() != BiomeManager.class
                || pregen$grid() == null
                || !WorldgenCompat.biomeLookupsAllowed()) return;
        // The cast works because the accessor interface is applied to BiomeManager at runtime.
        BiomeManagerAccessor current = (BiomeManagerAccessor) biomeManager;
        biomeManager = new FeatureBiomes(current.pregen$getNoiseBiomeSource(), current.pregen$getBiomeZoomSeed());
    }

    @Unique
    private InMemoryChunkGrid pregen$grid() {
        ChunkPos center = getCenter();
        InMemoryChunkGrid grid = InMemoryChunkGrid.owning(level, cache, center);
        // Returns null both when no grid owns the region and when the centre lies outside the
        // grid.
        return grid != null && grid.isInsideGrid(center.x(), center.z()) ? grid : null;
    }

    @Inject(method = "getCurrentDifficultyAt(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/DifficultyInstance;", at = @At("HEAD"), cancellable = true)
    private void onGetCurrentDifficultyAt(BlockPos pos, CallbackInfoReturnable<DifficultyInstance> cir) {
        // Converts a block coordinate to a chunk coordinate by a shift of 4, so x = 31 gives chunk
        // 1 and x = -1 gives chunk -1.
        int chunkX = SectionPos.blockToSectionCoord(pos.getX());
        int chunkZ = SectionPos.blockToSectionCoord(pos.getZ());
        // Positions whose chunk is in the region use the stock difficulty calculation.
        if (hasChunk(chunkX, chunkZ)) return;
        InMemoryChunkGrid grid = InMemoryChunkGrid.owning(level, cache, getCenter());
        ChunkPos currentCenter = getCenter();
        if (grid != null && grid.isInsideGrid(currentCenter.x(), currentCenter.z())) {
            // There is no chunk here to read an inhabited time from, so zero is passed in its
            // place. Day time and moon brightness come from the level.
            cir.setReturnValue(new DifficultyInstance(
                level.getDifficulty(),
                level.getOverworldClockTime(),
                0L,
                level.getMoonBrightness(pos)
            ));
        }
    }
}
