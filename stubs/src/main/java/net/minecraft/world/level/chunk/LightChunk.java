/* Stand-in of the game's LightChunk: what a light engine reads from a chunk. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public interface LightChunk {
    ChunkPos getPos();

    LevelChunkSection[] getSections();
}
