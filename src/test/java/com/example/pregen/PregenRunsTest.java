/*
 * Drives /pregen from the console of one shared server with seed 1, in a fixed test order. Test 1
 * covers status and refusals. Test 2 runs radius 2 in small batches and compares the result with a
 * one-batch run in a separate world. Test 3 runs radius 4 over those stored chunks while one chunk
 * is force-loaded. Test 4 copies the stored square with its leaves removed into a fresh world.
 * Test 5 stops a nether run partway. The order matters because tests 3 and 4 read overworld chunks
 * stored by earlier runs. The helpers turn stored NBT into block lists in one fixed order and diff
 * them index by index.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.ConsoleServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** /pregen typed at the console: runs of several batches, the seams between them, stored and held chunks, stop. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PregenRunsTest {
    @TempDir static Path dir;
    static ConsoleServer console;
    static MinecraftServer server;
    /** The console's chunk, the centre of every run. */
    static int cx;
    static int cz;

    @BeforeAll
    static void start() throws Exception {
        // A fixed world, in which trees cross batch borders.
        Files.writeString(dir.resolve("server.properties"), "level-seed=1\n");
        // The console's position fixes the centre chunk that every run and every stored() offset
        // uses.
        console = ConsoleServer.start(dir);
        server = console.server();
        Vec3 at = server.createCommandSourceStack().getPosition();
        cx = SectionPos.blockToSectionCoord((int) Math.floor(at.x()));
        cz = SectionPos.blockToSectionCoord((int) Math.floor(at.z()));
    }

    @AfterAll
    static void stop() {
        console.close();
    }

    private static String run(String command) {
        // The console's reply lines are joined with newlines, so the tests can search one string.
        return String.join("\n", console.run(command));
    }

    /** Starts a run with batches of that many chunks a side and waits for its summary. */
    private static String pregen(int batchChunks, String arguments, String dimension, int chunks) {
        // The batch size is set just before each start, so the run picks it up. It stays set for
        // the tests that follow.
        System.setProperty("fastpregen.batchChunks", String.valueOf(batchChunks));
        assertTrue(run("pregen start " + arguments).contains("Pregenerating"));
        // && binds tighter than ||, so the summary must name this dimension and the total chunk
        // count, while any batch failure line ends the wait on its own.
        String end = console.awaitMessage(line -> line.contains("Pregenerated " + dimension + ":")
                && line.contains(" of " + chunks + " chunks") || line.contains(" failed in batch "), 600_000);
        assertTrue(end.startsWith("Pregenerated"), end);
        return end;
    }

    private static long count(String line, String name) {
        // Finds the name followed by a number, for example "carried 12" gives 12. The test fails
        // when the name is absent.
        Matcher matcher = Pattern.compile(name + " (\\d+)").matcher(line);
        assertTrue(matcher.find(), line);
        return Long.parseLong(matcher.group(1));
    }

    /** The stored chunk at (x, z) from the centre, or null. */
    private static CompoundTag stored(ServerLevel level, int x, int z) throws Exception {
        // x and z are offsets from the centre chunk, added to cx and cz before packing.
        return WorldChunkIO.forLevel(level).load(ChunkPos.pack(cx + x, cz + z)).join().orElse(null);
    }

    private static String status(CompoundTag chunk) {
        // A missing chunk reads as "none" and a chunk without a Status reads as "".
        return chunk == null ? "none" : chunk.getStringOr("Status", "");
    }

    private static PalettedContainer<BlockState>[] blocks(CompoundTag chunk) {
        ServerLevel level = server.overworld();
        return SeamWrites.finalFromStored(chunk, level.getMinSectionY(), level.getSectionsCount(),
                ChunkStatus.STRUCTURE_STARTS).states();
    }

    private static boolean tree(BlockState state) {
        // Compares by identity with the default states of oak log and oak leaves only.
        return state == Blocks.OAK_LOG.defaultBlockState() || state == Blocks.OAK_LEAVES.defaultBlockState();
    }

    /** Every block of a stored chunk as a write (its block, or air when {@code only} matches), for applyToSaved. */
    private static List<SeamWrites.Write> each(CompoundTag chunk, Block only) {
        // Writes are added in the order section, y, z, x. Two chunks with the same section count
        // therefore pair index by index. For example, index 0 is always the lowest corner, at
        // block y minSectionY * 16.
        List<SeamWrites.Write> writes = new ArrayList<>();
        PalettedContainer<BlockState>[] states = blocks(chunk);
        int baseY = server.overworld().getMinSectionY() * 16;
        for (int i = 0; i < states.length; i++) {
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = states[i].get(x, y, z);
                        // World coordinates come from the chunk's xPos and zPos times 16 plus the
                        // local offset. The after state becomes air where the block is only, and
                        // when only is null, no block matches it.
                        writes.add(new SeamWrites.Write(chunk.getIntOr("xPos", 0) * 16 + x, baseY + i * 16 + y,
                                chunk.getIntOr("zPos", 0) * 16 + z, state,
                                state.getBlock() == only ? Blocks.AIR.defaultBlockState() : state, null));
                    }
                }
            }
        }
        return writes;
    }

    /** Blocks that differ; with {@code treesOnly}, each must be a tree block now. */
    private static int changes(CompoundTag before, CompoundTag after, boolean treesOnly) {
        // Compares the before states pairwise by identity and counts the differences. With
        // treesOnly, any changed block that is not a tree block now fails the test at once.
        List<SeamWrites.Write> was = each(before, null);
        List<SeamWrites.Write> now = each(after, null);
        int changed = 0;
        for (int i = 0; i < was.size(); i++) {
            if (was.get(i).before() != now.get(i).before()) {
                changed++;
                if (treesOnly && !tree(now.get(i).before())) {
                    fail("A stored block changed: " + was.get(i) + " to " + now.get(i).before());
                }
            }
        }
        return changed;
    }

    private static boolean has(CompoundTag chunk, Block block) {
        // True when any block of the decoded chunk is of the given block.
        return each(chunk, null).stream().anyMatch(write -> write.before().getBlock() == block);
    }

    @Test
    @Order(1)
    void statusAndRefusalsAnswer() {
        assertTrue(run("pregen status").contains("No pregeneration run is going."));
        assertTrue(run("pregen stop").contains("No pregeneration run is going."));
        assertTrue(run("pregen start 1 minecraft:nowhere").contains("Dimension minecraft:nowhere is not loaded."));
        // A negative radius must not start a run.
        assertFalse(run("pregen start -1").contains("Pregenerating"));
        // A source at permission level 0 cannot use /pregen, so the dispatcher rejects the command
        // with a syntax exception.
        CommandSourceStack player = server.createCommandSourceStack().withPermission(0);
        assertThrows(CommandSyntaxException.class,
                () -> server.getCommands().getDispatcher().execute("pregen status", player));
    }

    @Test
    @Order(2)
    void batchesSaveWhatOneBatchSavesWithRingAndBorder() throws Exception {
        ServerLevel overworld = server.overworld();
        // The copy world is generated like the overworld. Batches of 64 chunks exceed the run's 5
        // chunks a side, so its run is a single batch.
        String copy = PregenWorldsImpl.INSTANCE.openSeparateWorld("minecraft:overworld", "pregentest:copy");
        ServerLevel oneBatch = PregenRuns.level(server, copy);
        pregen(64, "2 " + copy, copy, 25);
        // Radius 2 gives (2*2+1)^2 = 25 chunks. With batches of 3 the run crosses batch borders,
        // so its summary must report carried or merged blocks.
        String summary = pregen(3, "2", "minecraft:overworld", 25);
        // A tree crossing a batch border carries its blocks into the next batch or is merged back.
        assertTrue(count(summary, "carried") + count(summary, "merged") > 0, summary);

        // Records for each of the four blocks whether any chunk of the run holds it. merge with
        // logicalOr keeps true once it is found.
        Map<Block, Boolean> features = new HashMap<>();
        int border = 0;
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                CompoundTag chunk = stored(overworld, x, z);
                // The Chebyshev distance from the centre picks the case. Up to 2 is the run and
                // must be full, 3 is the ring at initialize_light, and 4 is the border at terrain
                // when it is stored at all.
                int distance = Math.max(Math.abs(x), Math.abs(z));
                if (distance <= 2) {
                    assertEquals("minecraft:full", status(chunk));
                    // Every block must equal the same chunk's block in the one-batch world, so
                    // batching changed nothing.
                    assertEquals(0, changes(stored(oneBatch, x, z), chunk, false), "chunk " + x + ", " + z);
                    assertFalse(blocks(chunk)[0].get(0, 0, 0).isAir(), "terrain");
                    assertTrue(chunk.getListOrEmpty("sections").size() > 0);
                    boolean lit = false;
                    // At least one section must carry SkyLight, which shows the chunk was lit
                    // before it was saved.
                    for (int i = 0; i < chunk.getListOrEmpty("sections").size(); i++) {
                        lit |= chunk.getListOrEmpty("sections").getCompoundOrEmpty(i).contains("SkyLight");
                    }
                    assertTrue(lit, "light");
                    for (Block block : List.of(Blocks.OAK_LOG, Blocks.OAK_LEAVES, Blocks.GLOWSTONE, Blocks.CHEST)) {
                        features.merge(block, has(chunk, block), Boolean::logicalOr);
                    }
                } else if (distance == 3) {
                    assertEquals("minecraft:initialize_light", status(chunk), "ring " + x + ", " + z);
                } else if (chunk != null) {
                    // Border chunks hold the blocks the ring's trees put there.
                    assertEquals("minecraft:terrain", status(chunk));
                    assertTrue(has(chunk, Blocks.OAK_LOG) || has(chunk, Blocks.OAK_LEAVES));
                    border++;
                }
            }
        }
        // All four blocks must turn up somewhere in the 5 by 5 run.
        assertEquals(Map.of(Blocks.OAK_LOG, true, Blocks.OAK_LEAVES, true, Blocks.GLOWSTONE, true, Blocks.CHEST, true),
                features);
        assertTrue(border > 0);
        // Closes the copy world, which saves it.
        PregenWorldsImpl.INSTANCE.closeSeparateWorld(copy);
    }

    @Test
    @Order(3)
    void largerRunContinuesRingImportsBorderAndLeavesHeldChunks() throws Exception {
        ServerLevel overworld = server.overworld();
        // Snapshots the 9 by 9 square as stored before the run, with null where nothing is stored
        // yet.
        Map<Long, CompoundTag> before = new HashMap<>();
        LongArrayList square = new LongArrayList();
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                square.add(ChunkPos.pack(cx + x, cz + z));
                before.put(ChunkPos.pack(cx + x, cz + z), stored(overworld, x, z));
            }
        }
        // Force-loading chunk (cx+3, cz) makes the server hold it, so the run must leave that
        // chunk as it was stored.
        run("forceload add " + (cx + 3) + " " + cz);
        // Radius 4 gives 9 * 9 = 81 chunks. The ring and border from test 2 lie inside this
        // square, so the summary must report continued and imported chunks.
        String summary = pregen(3, "4", "minecraft:overworld", 81);
        assertTrue(count(summary, "continued") > 0 && count(summary, "imported") > 0, summary);

        LongOpenHashSet held = new LongOpenHashSet(WorldChunkIO.findHeldByServer(overworld, square).join());
        assertTrue(held.contains(ChunkPos.pack(cx + 3, cz)));
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                CompoundTag old = before.get(ChunkPos.pack(cx + x, cz + z));
                CompoundTag chunk = stored(overworld, x, z);
                if (held.contains(ChunkPos.pack(cx + x, cz + z))) {
                    // Left to the server: as it was stored.
                    assertEquals(old, chunk);
                    continue;
                }
                assertEquals("minecraft:full", status(chunk));
                // Inside distance 3, only new tree blocks may differ, and changes fails on
                // anything else. The count it returns is not used.
                if (Math.max(Math.abs(x), Math.abs(z)) <= 3) {
                    // Saved and continued chunks keep their blocks, but for new trees' blocks.
                    changes(old, chunk, true);
                } else if (old != null) {
                    // The border's stored writes were imported.
                    List<SeamWrites.Write> was = each(old, null);
                    List<SeamWrites.Write> now = each(chunk, null);
                    for (int i = 0; i < was.size(); i++) {
                        // Each tree block stored before in a border chunk must still be a tree
                        // block after the run.
                        assertTrue(!tree(was.get(i).before()) || tree(now.get(i).before()));
                    }
                }
            }
        }
    }

    @Test
    @Order(4)
    void storedFullChunksKeepTheirBlocksButTakeNewLeaves() throws Exception {
        // The saved square, its leaves taken out as if the trees around had not grown yet, in a new world.
        String fresh = PregenWorldsImpl.INSTANCE.openSeparateWorld("minecraft:overworld", "pregentest:fresh");
        // The separate world starts empty, and the chunks copied into it come from the overworld
        // square that the earlier runs stored.
        ServerLevel level = PregenRuns.level(server, fresh);
        Map<Long, CompoundTag> before = new HashMap<>();
        List<WorldChunkIO.EncodedChunk> square = new ArrayList<>();
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // Works on a copy, so the overworld's loaded tag is left unchanged. Only the
                // writes that turn leaves into air are applied.
                CompoundTag chunk = stored(server.overworld(), x, z).copy();
                SeamWrites.applyToSaved(chunk, each(chunk, Blocks.OAK_LEAVES).stream()
                        .filter(write -> write.after() != write.before()).toList());
                // The key is the offset (x, z), not the absolute position, because stored() adds
                // cx and cz again when it reads the chunk back.
                before.put(ChunkPos.pack(x, z), chunk);
                square.add(new WorldChunkIO.EncodedChunk(new ChunkPos(cx + x, cz + z), WorldChunkIO.encode(chunk)));
            }
        }
        // Writes the encoded square into the fresh world's store before the run.
        WorldChunkIO.forLevel(level).write(square);

        // Radius 3 gives 7 * 7 = 49 chunks in batches of 4. The stored square is the inner radius
        // 2.
        String summary = pregen(4, "3 " + fresh, fresh, 49);
        int changed = 0;
        for (Map.Entry<Long, CompoundTag> chunk : before.entrySet()) {
            CompoundTag after = stored(level, ChunkPos.getX(chunk.getKey()), ChunkPos.getZ(chunk.getKey()));
            assertEquals("minecraft:full", status(after));
            // Each stored chunk must end up full and may differ only by tree blocks. The changes
            // of all chunks are summed.
            changed += changes(chunk.getValue(), after, true);
        }
        // At least one leaf block must have come back, and the summary must report merged blocks.
        assertTrue(changed > 0 && count(summary, "merged") > 0, summary);
        PregenWorldsImpl.INSTANCE.closeSeparateWorld(fresh);
    }

    @Test
    @Order(5)
    void stopEndsTheRunAndLeavesNothingBehind() throws Exception {
        System.setProperty("fastpregen.batchChunks", "2");
        // Radius 8 gives 17 chunks a side, and batches of 2 give 9 a side, so 9 * 9 = 81 batches
        // covering 17 * 17 = 289 chunks.
        assertTrue(run("pregen start 8 minecraft:the_nether").contains("in 81 batches"));
        // Waits until the first batch has been reported, so the stop arrives during a running run.
        console.awaitMessage(line -> line.contains("Batch 1 of 81"), 600_000);
        // A second start is refused while a run is going.
        assertTrue(run("pregen start 1").contains("already going"));
        assertTrue(run("pregen status").contains("Pregenerating minecraft:the_nether: batch"));
        run("pregen stop");
        String stopped = console.awaitMessage(line -> line.contains("Pregeneration of minecraft:the_nether stopped"),
                600_000);

        assertTrue(run("pregen status").contains("No pregeneration run is going."));
        // Stopping also clears the current grid.
        assertNull(InMemoryChunkGrid.getCurrentGrid());
        // The pool's threads end just after it reports terminated.
        for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().startsWith("pregen-")); i++) {
            // Polls up to 100 times, 50 ms apart, for threads named pregen- to go away.
            Thread.sleep(50);
        }
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("pregen-")));
        // The dropped batch saved nothing: the FULL chunks are those the finished batches counted.
        ServerLevel nether = PregenRuns.level(server, "minecraft:the_nether");
        assertNotNull(nether);
        // Counts the full chunks in the 17 by 17 nether square around the centre. This count must
        // equal the saved count in the stop message.
        int full = 0;
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                full += status(stored(nether, x, z)).equals("minecraft:full") ? 1 : 0;
            }
        }
        // The stop message must state how many of the 289 chunks were saved.
        Matcher saved = Pattern.compile("(\\d+) of 289 chunks saved").matcher(stopped);
        assertTrue(saved.find(), stopped);
        assertEquals(Integer.parseInt(saved.group(1)), full);
    }
}
