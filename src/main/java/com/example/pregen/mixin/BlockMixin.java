package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Answers the full-block shape check from the worker thread's own memo. */
@Mixin(Block.class)
public abstract class BlockMixin {

    @Inject(method = "isShapeFullBlock(Lnet/minecraft/world/phys/shapes/VoxelShape;)Z", at = @At("HEAD"), cancellable = true)
    private static void pregen$memoFullBlock(VoxelShape shape, CallbackInfoReturnable<Boolean> cir) {
        // Other threads keep the stock check; the memo has no lock, so only its owner may use it.
        if (Thread.currentThread() instanceof InMemoryChunkGrid.WorkerThread worker) {
            cir.setReturnValue(worker.isShapeFullBlock(shape));
        }
    }
}
