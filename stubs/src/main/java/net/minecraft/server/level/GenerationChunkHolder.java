/* Stand-in of the game's GenerationChunkHolder: who hands a chunk position's chunk to the generation steps. */
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class GenerationChunkHolder {
    private final ChunkPos pos;

    protected GenerationChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public abstract int getTicketLevel();

    public abstract int getQueueLevel();

    protected abstract void addSaveDependency(CompletableFuture<?> sync);

    public abstract ChunkAccess getLatestChunk();

    public ChunkAccess getChunkIfPresentUnchecked(ChunkStatus status) {
        ChunkAccess chunk = getLatestChunk();
        return chunk != null && chunk.getPersistedStatus().isOrAfter(status) ? chunk : null;
    }

    public ChunkAccess getChunkIfPresent(ChunkStatus status) {
        return getChunkIfPresentUnchecked(status);
    }

    public ChunkStatus getPersistedStatus() {
        ChunkAccess chunk = getLatestChunk();
        return chunk != null ? chunk.getPersistedStatus() : null;
    }
}
