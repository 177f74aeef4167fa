package com.example.pregen;

import java.util.ArrayList;
import java.util.List;

/** The square of chunks a run pregenerates, split into batches of at most a given number of chunks a side. */
final class ChunkBatchPlan {

    /** One batch: chunks {@code minX..maxX} by {@code minZ..maxZ}, inclusive. */
    record Batch(int minX, int minZ, int maxX, int maxZ) {
        boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    /** The whole square, inclusive, and its batches row by row. */
    final Batch square;
    final List<Batch> batches = new ArrayList<>();

    /** The chunks within {@code radius} of the centre chunk, in batches of at most {@code side} chunks a side. */
    ChunkBatchPlan(int centerX, int centerZ, int radius, int side) {
        this.square = new Batch(centerX - radius, centerZ - radius, centerX + radius, centerZ + radius);
        side = Math.max(1, side);
        for (int z = square.minZ(); z <= square.maxZ(); z += side) {
            for (int x = square.minX(); x <= square.maxX(); x += side) {
                batches.add(new Batch(x, z, Math.min(x + side - 1, square.maxX()), Math.min(z + side - 1, square.maxZ())));
            }
        }
    }

    /** Whether the chunk is in the run's square. */
    boolean generates(int chunkX, int chunkZ) {
        return square.contains(chunkX, chunkZ);
    }

    /** Chunks in the square. */
    int chunks() {
        return (square.maxX() - square.minX() + 1) * (square.maxZ() - square.minZ() + 1);
    }
}
