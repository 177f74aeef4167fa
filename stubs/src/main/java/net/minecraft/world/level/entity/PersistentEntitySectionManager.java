/* Stand-in of the game's PersistentEntitySectionManager: owns a level's entity storage, saves and closes it. */
package net.minecraft.world.level.entity;

import java.io.IOException;

public class PersistentEntitySectionManager<T> {
    private final EntityPersistentStorage<T> permanentStorage;

    public PersistentEntitySectionManager(EntityPersistentStorage<T> permanentStorage) { this.permanentStorage = permanentStorage; }

    public void saveAll() { permanentStorage.flush(true); }

    public void close() throws IOException {
        saveAll();
        permanentStorage.close();
    }
}
