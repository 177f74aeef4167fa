/*
 * Generates the same seed twice with /pregen at radius 4. The first run goes into the overworld
 * with the fast paths. The second goes into a separate world made like it, after a mod requires
 * the game's terrain, which makes stage 2 fall back to the per-status pipeline. The test then
 * compares the two stores chunk by chunk over a 15 by 15 square around the console's chunk: which
 * chunks are stored, their status, every block state, and, for chunks within distance 3, the block
 * light and sky light of every section. The helpers read the stored NBT through WorldChunkIO and
 * decode the block sections through SeamWrites.finalFromStored.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.dedicated.ConsoleServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The fast paths save what the game's own steps save: one seed pregenerated in two worlds. */
class FastPathsTest {

    @Test
    void fastPathsSaveWhatTheGamesOwnStepsSave(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("server.properties"), "level-seed=1\n");
        // The batch size is set before any run starts. With 3 chunks a side, a radius 4 run of 9
        // by 9 chunks splits into 3 by 3 = 9 batches, which is the count that pregen checks.
        System.setProperty("fastpregen.batchChunks", "3");
        ConsoleServer console = ConsoleServer.start(dir);
        try {
            // The separate world is opened first, so that its id is a loaded dimension that
            // /pregen accepts.
            String game = PregenWorldsImpl.INSTANCE.openSeparateWorld("minecraft:overworld", "pregentest:game");
            pregen(console, "minecraft:overworld");
            // The first batch's report must not mention the per-status pipeline, which shows the
            // overworld run used the fast paths.
            assertFalse(console.awaitMessage(line -> line.startsWith("Batch 1 of "), 0).contains("per-status"));
            // A mod that needs the game's own terrain and declares no mixin compatible.
            PreGenMod.requireMinecraftTerrain("exactmod", "its own terrain");
            pregen(console, game);
            // Once exactmod has required the game's terrain, the second run must report that its
            // stage 2 fell back to the per-status pipeline.
            console.awaitMessage(line -> line.contains("Stage 2 used Minecraft's per-status pipeline"), 0);

            ServerLevel fast = console.server().overworld();
            // fast holds the fast-path result and stock holds the per-status result of the same
            // seed.
            ServerLevel stock = PregenRuns.level(console.server(), game);
            Vec3 at = console.server().createCommandSourceStack().getPosition();
            // The console's block position is floored and turned into a chunk coordinate (block >>
            // 4), so it matches the centre that /pregen start uses.
            int cx = SectionPos.blockToSectionCoord((int) Math.floor(at.x()));
            int cz = SectionPos.blockToSectionCoord((int) Math.floor(at.z()));
            // The run's square of radius 4, its ring and its border.
            for (int x = -7; x <= 7; x++) {
                for (int z = -7; z <= 7; z++) {
                    CompoundTag a = stored(fast, cx + x, cz + z);
                    CompoundTag b = stored(stock, cx + x, cz + z);
                    String where = "chunk " + x + ", " + z;
                    // Both worlds must agree on which chunks are stored at all. A chunk stored in
                    // neither world is skipped.
                    assertEquals(a == null, b == null, where);
                    if (a == null) continue;
                    assertEquals(a.getStringOr("Status", ""), b.getStringOr("Status", ""), where);
                    PalettedContainer<BlockState>[] blocksA = blocks(fast, a);
                    PalettedContainer<BlockState>[] blocksB = blocks(fast, b);
                    // cell packs the section index in bits 12 and up, y in bits 8-11, z in bits
                    // 4-7 and x in bits 0-3. For example, cell 4096 + 0x123 reads section 1 at x
                    // 3, y 1, z 2.
                    for (int cell = 0; cell < blocksA.length << 12; cell++) {
                        assertEquals(blocksA[cell >> 12].get(cell & 15, cell >> 8 & 15, cell >> 4 & 15),
                                blocksB[cell >> 12].get(cell & 15, cell >> 8 & 15, cell >> 4 & 15), where);
                    }
                    if (Math.max(Math.abs(x), Math.abs(z)) < 4) {
                        // Light, one chunk in from the edge of the run's square.
                        for (int y = fast.getMinSectionY() - 1; y <= fast.getMinSectionY() + fast.getSectionsCount(); y++) {
                            // The y loop runs from one section below the level's lowest section to
                            // one above its highest, so the light layers stored outside the block
                            // sections are compared too.
                            assertArrayEquals(light(a, y, "BlockLight"), light(b, y, "BlockLight"), where + " block " + y);
                            assertArrayEquals(light(a, y, "SkyLight"), light(b, y, "SkyLight"), where + " sky " + y);
                        }
                    }
                }
            }
        } finally {
            // The server is closed in finally, so a failed assertion still shuts it down.
            console.close();
        }
    }

    private static void pregen(ConsoleServer console, String dimension) {
        // start must answer that the run has 9 batches, the count that follows from batches of 3
        // chunks at radius 4.
        assertTrue(String.join("\n", console.run("pregen start 4 " + dimension)).contains("in 9 batches"));
        // Waits for either this dimension's summary line or a batch failure line. A failure ends
        // the test with that line as its message.
        String end = console.awaitMessage(line -> line.startsWith("Pregenerated " + dimension + ":")
                || line.contains(" failed in batch "), 600_000);
        assertTrue(end.startsWith("Pregenerated"), end);
    }

    private static CompoundTag stored(ServerLevel level, int x, int z) {
        // load takes the packed position and join waits for the read. An empty result becomes
        // null, which means nothing is stored there.
        return WorldChunkIO.forLevel(level).load(ChunkPos.pack(x, z)).join().orElse(null);
    }

    private static PalettedContainer<BlockState>[] blocks(ServerLevel level, CompoundTag chunk) {
        // Decodes the stored sections into one block container per section, using the level's
        // lowest section and section count.
        return SeamWrites.finalFromStored(chunk, level.getMinSectionY(), level.getSectionsCount(),
                ChunkStatus.STRUCTURE_STARTS).states();
    }

    /** A section's light; a section stored without it holds none. */
    private static byte[] light(CompoundTag chunk, int y, String layer) {
        // Finds the section by its Y byte. The 2048 zero bytes are a nibble array of 4096 cells
        // holding no light, so a missing layer and a missing section both compare as dark.
        for (Tag section : chunk.getListOrEmpty("sections")) {
            if (((CompoundTag) section).getByteOr("Y", (byte) 0) == y) {
                return ((CompoundTag) section).getByteArray(layer).orElse(new byte[2048]);
            }
        }
        return new byte[2048];
    }
}
