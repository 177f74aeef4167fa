/* Stand-in of the game's GenerationChunkHolder: who hands a chunk position's chunk to the generation steps. */
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class GenerationChunkHolder {
    /**
     * The position is dropped here; the game's holder keeps it and exposes it through getPos.
     */
    protected GenerationChunkHolder(ChunkPos pos) {
    }

    public abstract int getTicketLevel();

    public abstract int getQueueLevel();

    protected abstract void addSaveDependency(CompletableFuture<?> sync);

    public abstract ChunkAccess getLatestChunk();

    public abstract ChunkAccess getChunkIfPresentUnchecked(ChunkStatus status);

    public ChunkAccess getChunkIfPresent(ChunkStatus status) {
        return getChunkIfPresentUnchecked(status);
    }

    public ChunkStatus getPersistedStatus() {
        ChunkAccess chunk = getLatestChunk();
        return chunk != null ? chunk.getPersistedStatus() : null;
    }
}
