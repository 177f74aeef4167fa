/* Stand-in of the game's ChunkHolder: the chunk map's slot for one chunk it holds, at whatever status it reached. */
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkHolder extends GenerationChunkHolder {
    static final int FORCED_LEVEL = 31, NEIGHBOUR_LEVEL = 33;

    volatile ProtoChunk chunk;
    volatile int ticketLevel = NEIGHBOUR_LEVEL;
    private CompletableFuture<?> saveSync = CompletableFuture.completedFuture(null);

    public ChunkHolder(ChunkPos pos, ProtoChunk chunk) {
        super(pos);
        this.chunk = chunk;
    }

    @Override
    public int getTicketLevel() {
        return ticketLevel;
    }

    @Override
    public int getQueueLevel() {
        return ticketLevel;
    }

    @Override
    protected synchronized void addSaveDependency(CompletableFuture<?> sync) {
        saveSync = CompletableFuture.allOf(saveSync, sync);
    }

    synchronized CompletableFuture<?> saveSync() {
        return saveSync;
    }

    @Override
    public ChunkAccess getChunkIfPresentUnchecked(ChunkStatus status) {
        ProtoChunk current = chunk;
        return current != null && ChunkMap.reached(current, status) ? current : null;
    }

    @Override
    public ChunkAccess getLatestChunk() {
        return chunk;
    }
}
