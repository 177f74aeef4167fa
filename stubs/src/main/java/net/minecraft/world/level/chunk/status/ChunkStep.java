/* Stand-in of the game's ChunkStep: the step that raises a chunk to one status, and the neighbours it needs. */
package net.minecraft.world.level.chunk.status;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;

public record ChunkStep(ChunkStatus targetStatus, int radius, Task task) {
    @FunctionalInterface
    public interface Task {
        void run(WorldGenContext context, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk);
    }

    public ChunkStatus neighborStatus() {
        return targetStatus.getParent();
    }

    /**
     * The task runs at once here, so the returned future is already done; in the game a step's
     * task returns its own future, which can finish later.
     */
    public CompletableFuture<ChunkAccess> apply(WorldGenContext context, StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk) {
        ChunkStatus current = chunk.getPersistedStatus();
        if (current != null && current.isOrAfter(targetStatus)) {
            return CompletableFuture.completedFuture(chunk);
        }
        try {
            task.run(context, this, cache, chunk);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
        if (chunk instanceof ProtoChunk proto) {
            proto.setPersistedStatus(targetStatus);
        }
        return CompletableFuture.completedFuture(chunk);
    }
}
