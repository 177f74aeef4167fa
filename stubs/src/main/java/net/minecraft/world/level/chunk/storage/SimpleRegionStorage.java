/* Stand-in of the game's SimpleRegionStorage: the tag storage of one region folder, through its IOWorker. */
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class SimpleRegionStorage implements AutoCloseable {
    private final IOWorker worker;

    /**
     * There is no data fixer here, so stored tags are never upgraded from older data versions as
     * the game does.
     */
    public SimpleRegionStorage(Path folder) { this.worker = new IOWorker(new RegionFileStorage(folder)); }

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) { return worker.loadAsync(pos); }
    public CompletableFuture<Void> write(ChunkPos pos, CompoundTag tag) { return worker.store(pos, tag); }
    public void flush() { worker.synchronize().join(); }
    public void close() throws IOException { worker.close(); }
}
