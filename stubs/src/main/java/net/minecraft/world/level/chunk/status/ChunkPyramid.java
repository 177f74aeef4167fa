/* Stand-in of the game's ChunkPyramid: the step to each status, with its task and neighbour radius. */
package net.minecraft.world.level.chunk.status;

import java.util.HashMap;
import java.util.Map;

public final class ChunkPyramid {
    public static final ChunkPyramid GENERATION_PYRAMID = new ChunkPyramid();

    private final Map<ChunkStatus, ChunkStep> steps = new HashMap<>();

    private ChunkPyramid() {
        add(ChunkStatus.STRUCTURE_STARTS, 0, ChunkStatusTasks::nothing);
        add(ChunkStatus.STRUCTURE_REFERENCES, 0, ChunkStatusTasks::nothing);
        add(ChunkStatus.BIOMES, 0, ChunkStatusTasks::biomes);
        add(ChunkStatus.TERRAIN, 1, ChunkStatusTasks::terrain);
        // Features write up to one chunk out and probe one point two chunks out.
        add(ChunkStatus.FEATURES, 2, ChunkStatusTasks::features);
        add(ChunkStatus.INITIALIZE_LIGHT, 0, ChunkStatusTasks::initializeLight);
        add(ChunkStatus.LIGHT, 1, ChunkStatusTasks::light);
        add(ChunkStatus.SPAWN, 0, ChunkStatusTasks::spawn);
        add(ChunkStatus.FULL, 0, ChunkStatusTasks::nothing);
    }

    private void add(ChunkStatus status, int radius, ChunkStep.Task task) {
        steps.put(status, new ChunkStep(status, radius, task));
    }

    public ChunkStep getStepTo(ChunkStatus status) {
        ChunkStep step = steps.get(status);
        if (step == null) {
            throw new IllegalArgumentException("No generation step to " + status);
        }
        return step;
    }
}
