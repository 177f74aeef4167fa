package com.example.pregen.mixin;

import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Lets the engine drop the light data of a chunk it no longer needs. */
@Mixin(ThreadedLevelLightEngine.class)
public interface ThreadedLevelLightEngineInvoker {

    @Invoker("updateChunkStatus")
    void callUpdateChunkStatus(ChunkPos pos);
}
