/* Stand-in of the game's LightChunk: what a light engine reads from a chunk. */
package net.minecraft.world.level.chunk;

import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LightChunk {
    ChunkPos getPos();

    LevelChunkSection[] getSections();

    void findBlockLightSources(BiConsumer<BlockPos, BlockState> output);
}
