package com.example.pregen.mixin;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The chunk map's holders: a chunk with one is held by the server. Call on the server thread. */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {

    @Invoker("getVisibleChunkIfPresent")
    ChunkHolder pregen$getVisibleChunk(long pos);

    @Invoker("getUpdatingChunkIfPresent")
    ChunkHolder pregen$getUpdatingChunk(long pos);
}
