/* Stand-in of the game's EntityPersistentStorage: where a level's entities are saved per chunk. */
package net.minecraft.world.level.entity;

import java.io.IOException;

public interface EntityPersistentStorage<T> {
    void flush(boolean sync);

    void close() throws IOException;
}
