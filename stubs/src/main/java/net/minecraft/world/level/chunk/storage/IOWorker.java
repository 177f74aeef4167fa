/* Stand-in of the game's IOWorker: loads and stores tags at once, under one lock, caching nothing (so what goes straight into the files is what it reads next). */
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class IOWorker implements AutoCloseable {
    private final RegionFileStorage storage;

    public IOWorker(RegionFileStorage storage) { this.storage = storage; }

    private synchronized <T> CompletableFuture<T> run(Callable<T> io) {
        try {
            return CompletableFuture.completedFuture(io.call());
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    public CompletableFuture<Optional<CompoundTag>> loadAsync(ChunkPos pos) { return run(() -> Optional.ofNullable(storage.read(pos))); }

    public CompletableFuture<Void> store(ChunkPos pos, CompoundTag tag) {
        return run(() -> {
            storage.write(pos, tag);
            return null;
        });
    }

    public CompletableFuture<Void> synchronize() {
        return run(() -> {
            storage.flush();
            return null;
        });
    }

    public synchronized void close() throws IOException { storage.close(); }
}
