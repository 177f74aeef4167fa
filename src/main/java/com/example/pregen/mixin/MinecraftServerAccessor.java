/*
 * Reads three private server fields through generated getters, with no setters, so callers only
 * ever read the fields themselves.
 */
package com.example.pregen.mixin;

import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** What a separate world's level is built from, and the server's live map of levels. */
@Mixin(MinecraftServer.class)
public interface MinecraftServerAccessor {

    @Accessor("executor")
    Executor pregen$getExecutor();

    @Accessor("storageSource")
    LevelStorageSource.LevelStorageAccess pregen$getStorageSource();

    /**
     * The accessor hands back the field's own map, not a copy, so any change made through it
     * changes the server's set of levels.
     */
    @Accessor("levels")
    Map<ResourceKey<Level>, ServerLevel> pregen$getLevels();
}
