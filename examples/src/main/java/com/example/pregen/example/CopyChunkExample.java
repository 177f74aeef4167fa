/*
 * Registers a /copychunk command through the pregeneration API. The command reports the server's
 * seed and dimension ids, reads the overworld's stored chunk at the given coordinates, and writes
 * its data into a newly opened separate world. That world is closed whether or not the write
 * succeeds. Any exception, including a non-numeric coordinate, ends in a failure reply.
 */
package com.example.pregen.example;

import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.ChunkWrite;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.StoredChunk;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.common.Mod;

/**
 * {@code /copychunk <chunkX> <chunkZ>}: tells the world's seed and dimensions, then copies the
 * overworld's stored chunk into a separate world like the overworld and tells what was written.
 */
@Mod("pregenexample")
public final class CopyChunkExample {

    public CopyChunkExample() {
        PregenWorlds worlds = PregenWorlds.get();
        worlds.addCommand("copychunk", (arguments, reply) -> {
            // Trimming first keeps leading spaces from yielding an empty first part, so "  3   -7
            // " splits into two.
            String[] xz = arguments.trim().split("\\s+");
            if (xz.length != 2) {
                reply.fail("Usage: /copychunk <chunkX> <chunkZ>");
                return false;
            }
            try {
                PregenWorlds.ServerFacts facts = worlds.facts();
                reply.tell("Seed " + facts.seed() + ", dimensions " + facts.dimensions().keySet(), false);
                // A non-numeric coordinate makes parseInt throw, which the catch below reports.
                long pos = ChunkPos.pack(Integer.parseInt(xz[0]), Integer.parseInt(xz[1]));
                List<StoredChunk> stored = worlds.readChunks("minecraft:overworld", new long[] {pos});
                // An empty list means nothing is stored at that position; otherwise only the first
                // entry is copied.
                if (stored.isEmpty()) {
                    reply.fail("Nothing is stored at chunk " + xz[0] + ", " + xz[1] + "; pregenerate it first.");
                    return false;
                }
                String copy = worlds.openSeparateWorld("minecraft:overworld", "pregenexample:copy");
                try {
                    PregenWorlds.WriteResult result = worlds.writeChunks(copy, PregenWorlds.Store.CHUNKS,
                            List.of(new ChunkWrite(pos, stored.get(0).data())), PregenWorlds.WriteRule.ALL, false);
                    reply.tell("Copied into " + worlds.separateWorldFolder("minecraft:overworld", copy) + ": "
                            + result, false);
                } finally {
                    worlds.closeSeparateWorld(copy);
                }
                return true;
            } catch (Exception failure) {
                reply.fail("Copy failed: " + failure.getMessage());
                return false;
            }
        });
    }
}
