/* Stand-in of the game's ChunkHolder: the chunk map's slot for one chunk it holds, at whatever status it reached. */
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkHolder extends GenerationChunkHolder {
    volatile ProtoChunk chunk;

    public ChunkHolder(ChunkPos pos, ProtoChunk chunk) {
        super(pos);
        this.chunk = chunk;
    }

    @Override
    public int getTicketLevel() {
        // Fixed at 0 here; the game's holder reports the chunk's real ticket level.
        return 0;
    }

    @Override
    public int getQueueLevel() {
        return 0;
    }

    @Override
    protected void addSaveDependency(CompletableFuture<?> sync) {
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
