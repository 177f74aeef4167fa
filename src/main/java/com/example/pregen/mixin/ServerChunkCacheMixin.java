package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serves grid chunks to worker threads and grid steps that look a chunk up
 * through the level, so they neither read the disk nor wait on the server.
 */
@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheMixin {

    @Shadow public abstract ServerLevel getLevel();

    @Inject(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;", at = @At("HEAD"), cancellable = true)
    private void pregen$gridChunkForWorker(int x, int z, ChunkStatus status, boolean load, CallbackInfoReturnable<ChunkAccess> cir) {
        // Other threads, and grid chunks below the wanted status, get the stock lookup.
        ChunkAccess grid = InMemoryChunkGrid.chunkForWorker(getLevel(), x, z, status);
        if (grid != null) cir.setReturnValue(grid);
    }
}
