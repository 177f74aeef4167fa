/*
 * Tests the light that GridLight computes for an InMemoryChunkGrid once the grid runs its LIGHTING
 * stage. One server, its overworld and a pool of four grid worker threads are shared by every
 * test. Each test builds its own grid at a separate chunk x (200, 300 or 400), so the grids never
 * overlap. Each grid is generated through structures, terrain and features, then given blocks such
 * as a stone roof or glowstone before LIGHTING runs. The test then reads light either from the
 * server's light engine or from the per-section DataLayer arrays that GridLight returns. Every
 * grid is disposed in finally and joined before the test ends.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.dedicated.ConsoleServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The grid's own light, computed by GridLight when a grid runs its LIGHTING stage. */
class GridLightTest {
    @TempDir static Path dir;
    static ConsoleServer console;
    static ServerLevel level;
    static ExecutorService pool;
    /** A height above the terrain, below the top of the level. */
    static int high;
    static final BlockState GLOW = Blocks.GLOWSTONE.defaultBlockState();

    @BeforeAll
    static void start() {
        console = ConsoleServer.start(dir);
        level = console.server().overworld();
        // Eight blocks below the top of the level, which the tests take as clear air above the
        // generated ground.
        high = level.getMaxY() - 8;
        // The pool's threads are built as InMemoryChunkGrid.WorkerThread, since grid layers run on
        // this pool.
        pool = Executors.newFixedThreadPool(4, task -> new InMemoryChunkGrid.WorkerThread(task, "light-test-worker"));
    }

    @AfterAll
    static void stop() {
        pool.shutdownNow();
        console.close();
    }

    /** A grid with a 2x2 core at chunk (x, 0), generated through FEATURES. */
    private static InMemoryChunkGrid generated(int chunkX, Consumer<InMemoryChunkGrid> setup) {
        // The grid is centred on block x chunkX * 16, z 0, with the 2 by 2 core and the flags the
        // tests need.
        InMemoryChunkGrid grid = new InMemoryChunkGrid(level, chunkX * 16, 0, 2, 2, false, true);
        // The grid is made current before setup runs and before any layer executes.
        InMemoryChunkGrid.setCurrentGrid(grid);
        setup.accept(grid);
        // Structures and terrain run as whole layers and features run phased. LIGHTING is left to
        // each test, so that it runs after the test's own blocks are placed.
        grid.executeLayer(ChunkLayer.STRUCTURES, pool, null);
        grid.executeLayer(ChunkLayer.TERRAIN_PIPELINE, pool, null);
        grid.executePhased(ChunkLayer.FEATURES, pool, null);
        return grid;
    }

    private static void set(InMemoryChunkGrid grid, int x, int y, int z, BlockState state) {
        // The block is set in whichever grid chunk holds it, found by shifting the block
        // coordinates right by 4.
        grid.getChunk(x >> 4, z >> 4).setBlockState(new BlockPos(x, y, z), state, 0);
    }

    /** The light the server's engine holds at a block. */
    private static int light(LightLayer layer, int x, int y, int z) {
        // Reads the data layer of the block's section from the server's engine. No layer held
        // means light 0.
        DataLayer data = level.getChunkSource().getLightEngine().getLayerListener(layer)
                .getDataLayerData(SectionPos.of(x >> 4, y >> 4, z >> 4));
        return data == null ? 0 : data.get(x & 15, y & 15, z & 15);
    }

    /** The light of a section of a computed chunk, at a local position. */
    private static int light(DataLayer[] layers, int x, int y, int z) {
        // The array starts at the engine's lowest light section, so section y >> 4 sits at its
        // offset from that minimum. x and z are already local to the chunk.
        DataLayer data = layers[(y >> 4) - level.getChunkSource().getLightEngine().getMinLightSection()];
        return data == null ? 0 : data.get(x, y & 15, z);
    }

    @Test
    void skyLightIsFullAboveGroundAndFadesUnderAnOverhang() {
        InMemoryChunkGrid grid = generated(200, g -> { });
        try {
            int x0 = 200 * 16;
            // A stone roof over local x and z 2..12; under it the light comes in from the sides.
            for (int x = 2; x <= 12; x++) {
                // The roof lies at height high over block x x0+2..x0+12 and z 2..12, all inside
                // chunk (200, 0).
                for (int z = 2; z <= 12; z++) set(grid, x0 + x, high, z, Blocks.STONE.defaultBlockState());
            }
            grid.executePhased(ChunkLayer.LIGHTING, pool, null);
            // Scans down from the top at block (201*16+8, z 24), which is in chunk (201, 1) clear
            // of the roof, to the first block that is not air.
            int ground = level.getMaxY();
            while (grid.getChunk(201, 1).getBlockState(new BlockPos(201 * 16 + 8, ground, 24)).isAir()) ground--;
            assertEquals(15, light(LightLayer.SKY, 201 * 16 + 8, ground + 1, 24));
            assertEquals(15, light(LightLayer.SKY, 201 * 16 + 8, level.getMaxY(), 24));
            // Directly on top of the roof, and just west of its edge at x0+1, the sky light is
            // still full.
            assertEquals(15, light(LightLayer.SKY, x0 + 7, high + 1, 7));
            assertEquals(15, light(LightLayer.SKY, x0 + 1, high - 1, 7));
            for (int x = 2; x <= 7; x++) {
                // At z 7, light enters from the open column at x0+1 and loses one level per block.
                // x 2 gets 14 and x 7 gets 9. The opening at z 1 is six blocks from z 7, which
                // also gives 9, so 16 - x holds.
                assertEquals(16 - x, light(LightLayer.SKY, x0 + x, high - 1, 7), "under the roof at x " + x);
            }
        } finally {
            grid.dispose().join();
        }
    }

    @Test
    void darkChunkHoldsOnlyLightThatSpreadIn() {
        long darkPos = ChunkPos.pack(301, 0);
        InMemoryChunkGrid grid = generated(300, g -> {
            // The area is the 2 by 2 square 300..301 by 0..1 with (301, 0) left out. That chunk is
            // given as the ring, and its light is read from getOutsideLight.
            g.setArea((x, z) -> x >= 300 && x <= 301 && z >= 0 && z <= 1 && !(x == 301 && z == 0));
            g.setRing(LongSet.of(darkPos));
            g.setOutsideUnlit(new LongOpenHashSet());
        });
        try {
            set(grid, 300 * 16 + 15, high, 0, GLOW);
            set(grid, 301 * 16 + 15, high, 15, GLOW);
            // One glowstone sits in chunk 300 at local (15, high, 0), right beside the dark
            // chunk's local (0, high, 0). The other sits inside the dark chunk at local (15, high,
            // 15).
            grid.executePhased(ChunkLayer.LIGHTING, pool, null);
            GridLight.ChunkLight dark = grid.getOutsideLight().get(darkPos);
            // The glowstone emits 15, and the block one step east across the chunk edge gets 14.
            assertEquals(14, light(dark.block(), 0, high, 0));
            // Its own glowstone lights nothing, and no light reaches it from elsewhere.
            assertEquals(0, light(dark.block(), 15, high, 15));
            // Neither the dark chunk's own glowstone at (15, high, 15) nor its neighbour one block
            // west carries any light.
            assertEquals(0, light(dark.block(), 14, high, 15));
            // Sky light spreads in from the lit chunks west (x - 1) and south (z + 1) only.
            assertEquals(14, light(dark.sky(), 0, high, 8));
            // Chunk (301, 1) just south is lit with sky 15, so the light falls by one per block
            // from z 16 down to 7 at local z 8. At local (15, high, 0) both lit sides are 15 or
            // more blocks away, so nothing arrives.
            assertEquals(7, light(dark.sky(), 8, high, 8));
            assertEquals(0, light(dark.sky(), 15, high, 0));
        } finally {
            grid.dispose().join();
        }
    }

    @Test
    void sameLightWithAnyNumberOfThreads() {
        InMemoryChunkGrid grid = generated(400, g -> { });
        ExecutorService one = Executors.newSingleThreadExecutor();
        try {
            set(grid, 401 * 16, high - 20, 16, GLOW);
            // byPos holds the 4 by 4 chunks 399..402 by -1..2, which is the 2 by 2 core plus one
            // chunk around it.
            Long2ObjectOpenHashMap<ProtoChunk> byPos = new Long2ObjectOpenHashMap<>();
            for (int x = 399; x <= 402; x++) {
                for (int z = -1; z <= 2; z++) byPos.put(ChunkPos.pack(x, z), grid.getChunk(x, z));
            }
            LongOpenHashSet dark = LongOpenHashSet.of(ChunkPos.pack(402, 2));
            LongOpenHashSet reached = LongOpenHashSet.of(ChunkPos.pack(402, 2), ChunkPos.pack(399, 0));
            // The same inputs are computed once on a single thread and once on the four-thread
            // pool.
            GridLight.Result single = GridLight.compute(level, byPos, dark, reached, 399, -1, 402, 2, one);
            GridLight.Result many = GridLight.compute(level, byPos, dark, reached, 399, -1, 402, 2, pool);
            // 16 chunks minus the one dark chunk (402, 2) gives 15 lit chunks. The two reached
            // positions give 2 entries.
            assertEquals(15, single.lit().size());
            assertEquals(2, single.reached().size());
            assertArrayEquals(layers(single), layers(many));
        } finally {
            one.shutdownNow();
            grid.dispose().join();
        }
    }

    private static byte[][] layers(GridLight.Result result) {
        // Flattens every lit chunk and then every reached chunk into block layers followed by sky
        // layers. A null layer becomes an empty array, so the two results line up entry by entry
        // in the order each one lists them.
        return Stream.concat(result.lit().stream(), result.reached().values().stream())
                .flatMap(l -> Stream.concat(Arrays.stream(l.block()), Arrays.stream(l.sky())))
                .map(d -> d == null ? new byte[0] : d.getData()).toArray(byte[][]::new);
    }
}
