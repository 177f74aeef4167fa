/* Stand-in of the game's WorldGenContext: what a generation step works with. */
package net.minecraft.world.level.chunk.status;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.minecraft.server.level.*;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public record WorldGenContext(ServerLevel level, ChunkGenerator generator, StructureTemplateManager structureManager,
        ThreadedLevelLightEngine lightEngine, Executor mainThreadExecutor, Consumer<ChunkPos> unsavedListener) {
}
