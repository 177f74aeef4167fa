/*
 * Exposes the region storage inside an entity storage, whose worker SimpleRegionStorageAccessor
 * then reaches, as for the chunk map.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityStorage.class)
public interface EntityStorageAccessor {

    @Accessor("simpleRegionStorage")
    SimpleRegionStorage pregen$getSimpleRegionStorage();
}
