package com.example.pregen.mixin;

import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The worker of a region storage: the chunk map's for chunks, the entity storage's for entities. */
@Mixin(SimpleRegionStorage.class)
public interface SimpleRegionStorageAccessor {

    @Accessor("worker")
    IOWorker pregen$getWorker();
}
