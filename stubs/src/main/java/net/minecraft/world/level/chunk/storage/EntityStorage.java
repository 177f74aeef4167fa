/* Stand-in of the game's EntityStorage: holds the entities folder's region storage; flushes and closes it. */
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.entity.EntityPersistentStorage;

public class EntityStorage implements EntityPersistentStorage<CompoundTag> {
    private final SimpleRegionStorage simpleRegionStorage;

    public EntityStorage(SimpleRegionStorage simpleRegionStorage) { this.simpleRegionStorage = simpleRegionStorage; }

    public void flush(boolean sync) { simpleRegionStorage.flush(); }
    public void close() throws IOException { simpleRegionStorage.close(); }
}
