package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ThreadedLevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Drops the light checks that feature placement would queue with darkFeatures on. */
@Mixin(ThreadedLevelLightEngine.class)
public abstract class ThreadedLevelLightEngineMixin {

    @Inject(method = "checkBlock(Lnet/minecraft/core/BlockPos;)V", at = @At("HEAD"), cancellable = true)
    private void pregen$skipWhilePlacingFeatures(BlockPos pos, CallbackInfo ci) {
        // The grid lights the chunks afterwards from their blocks, so a check queued now is wasted work.
        if (InMemoryChunkGrid.placingFeatures()) ci.cancel();
    }
}
