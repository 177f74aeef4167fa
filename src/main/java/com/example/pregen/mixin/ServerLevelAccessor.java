/*
 * Exposes a level's entity section manager, typed over CompoundTag, the first step toward its
 * entity region storage via PersistentEntitySectionManagerAccessor.
 */
package com.example.pregen.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerLevel.class)
public interface ServerLevelAccessor {

    @Accessor("entityManager")
    PersistentEntitySectionManager<CompoundTag> pregen$getEntityManager();
}
