/*
 * Mixin accessor that exposes a RegionFileStorage's folder, its cache of open region files keyed
 * by a long, and the method that opens or creates the region file for a chunk position.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RegionFileStorage.class)
public interface RegionFileStorageAccessor {

    @Accessor("folder")
    Path pregen$getFolder();

    /**
     * The map is the storage's own live cache, so changes made through it affect the storage
     * directly.
     */
    @Accessor("regionCache")
    Long2ObjectLinkedOpenHashMap<Optional<RegionFile>> pregen$getRegionCache();

    /**
     * Propagates IOException when the region file cannot be opened or created.
     */
    @Invoker("getOrCreateRegionFile")
    RegionFile pregen$getRegionFile(ChunkPos pos) throws IOException;
}
