/* Stand-in of the game's ServerChunkCache: a level's chunk source (generator, random state, light engine, chunk map). */
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.chunk.status.*;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ThreadedLevelLightEngine lightEngine;

    public ServerChunkCache(ServerLevel level, Path dimensionFolder, ChunkGenerator generator, long seed) {
        this.level = level;
        this.generator = generator;
        this.randomState = RandomState.create(seed);
        this.lightEngine = new ThreadedLevelLightEngine(this, level);
        this.chunkMap = new ChunkMap(level, dimensionFolder.resolve("region"), new WorldGenContext(
                level, generator, level.getStructureTemplateManager(), lightEngine, null, pos -> { }));
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        // The load flag is ignored: only a chunk already held at the status is returned, never
        // loaded, unlike the game's cache.
        return chunkMap.heldChunk(ChunkPos.pack(x, z), status);
    }

    public LightChunk getChunkForLighting(int x, int z) {
        return chunkMap.chunkForLighting(ChunkPos.pack(x, z));
    }

    public boolean updateChunkForced(ChunkPos pos) {
        return chunkMap.addTicket(pos);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public void save(boolean flush) {
        chunkMap.saveAllChunks(flush);
    }

    public void close() throws IOException {
        chunkMap.close();
    }
}
