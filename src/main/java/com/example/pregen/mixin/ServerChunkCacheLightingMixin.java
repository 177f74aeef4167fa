package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LightChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets the server's light engine see grid chunks while a grid lights through it. */
@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheLightingMixin {

    @Shadow public abstract ServerLevel getLevel();

    @Inject(method = "getChunkForLighting(II)Lnet/minecraft/world/level/chunk/LightChunk;", at = @At("RETURN"), cancellable = true)
    private void pregen$gridChunkForLighting(int x, int z, CallbackInfoReturnable<LightChunk> cir) {
        // The hook decides from the chunk the server holds; null keeps it (also when no grid is lighting).
        LightChunk grid = InMemoryChunkGrid.chunkForLighting(getLevel(), x, z, cir.getReturnValue());
        if (grid != null) cir.setReturnValue(grid);
    }
}
