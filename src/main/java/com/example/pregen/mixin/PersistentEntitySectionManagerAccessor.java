/*
 * Reaches the storage behind a level's entity section manager; its wildcard type must be cast to
 * EntityStorage before EntityStorageAccessor applies.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PersistentEntitySectionManager.class)
public interface PersistentEntitySectionManagerAccessor {

    @Accessor("permanentStorage")
    EntityPersistentStorage<?> pregen$getPermanentStorage();
}
