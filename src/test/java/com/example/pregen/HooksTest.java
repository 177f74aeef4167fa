package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.dedicated.ConsoleServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hook mixins, each seen through the stock code that calls its target. */
class HooksTest {
    @TempDir static Path dir;
    static ConsoleServer console;
    static ServerLevel level;
    static ExecutorService pool;

    @BeforeAll
    static void start() {
        console = ConsoleServer.start(dir);
        level = console.server().overworld();
        pool = Executors.newFixedThreadPool(4, task -> new InMemoryChunkGrid.WorkerThread(task, "hooks-test-worker"));
    }

    @AfterAll
    static void stop() {
        pool.shutdownNow();
        console.close();
    }

    /** A grid whose one-chunk core is at chunk (x, 0), with terrain around it. */
    private static InMemoryChunkGrid terrain(int chunkX) {
        InMemoryChunkGrid grid = new InMemoryChunkGrid(level, chunkX * 16, 0, 1, 1, false, true);
        InMemoryChunkGrid.setCurrentGrid(grid);
        grid.executeLayer(ChunkLayer.STRUCTURES, pool, null);
        grid.executeLayer(ChunkLayer.TERRAIN_PIPELINE, pool, null);
        return grid;
    }

    private static <T> T onWorker(Callable<T> task) throws Exception {
        return pool.submit(task).get();
    }

    @Test
    void serverEngineLightsAcrossGridChunks() {
        // A mod that asks for the game's own terrain leaves the light to the server's engine.
        PreGenMod.requireMinecraftTerrain("hookstest", "its own light");
        InMemoryChunkGrid grid = terrain(100);
        try {
            grid.executePhased(ChunkLayer.FEATURES, pool, null);
            // Glowstone on the east edge of the core; chunk 101 sees it only if the engine gets
            // chunk 100 from the grid, as the server holds neither.
            int y = level.getMinY() + level.getHeight() - 2;
            grid.getChunk(100, 0).setBlockState(new BlockPos(100 * 16 + 15, y, 8), Blocks.GLOWSTONE.defaultBlockState(), 0);
            grid.executePhased(ChunkLayer.LIGHTING, pool, null);
            ThreadedLevelLightEngine engine = level.getChunkSource().getLightEngine();
            assertEquals(14, engine.getLayerListener(LightLayer.BLOCK).getLightValue(new BlockPos(101 * 16, y, 8)));
            // Once lighting is over, the engine gets the server's own answer again.
            assertNull(level.getChunkSource().getChunkForLighting(100, 0));
        } finally {
            WorldgenCompat.terrain.remove("hookstest");
            grid.dispose().join();
        }
    }

    @Test
    void workerScanFindsGridChunksInsteadOfTheDisk() throws Exception {
        InMemoryChunkGrid grid = terrain(200);
        try {
            // An old chunk on disk where the grid has chunk 201: the stock scan reads it when the
            // level does not give it the grid's chunk.
            CompoundTag old = new CompoundTag();
            old.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version() - 1000);
            old.putInt("xPos", 201);
            old.putInt("zPos", 0);
            old.putString("Status", "minecraft:full");
            level.getChunkSource().chunkMap.write(new ChunkPos(201, 0), old).join();
            WorldGenRegion region = new WorldGenRegion(level, grid.getNeighborhoodCache(200, 0, 1),
                    ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.TERRAIN), grid.getChunk(200, 0));
            // Probed off the region's centre, so the stock scan runs.
            ChunkPos probe = new ChunkPos(201, 0);
            assertTrue(region.isOldChunkAround(probe, 0));
            assertFalse(onWorker(() -> region.isOldChunkAround(probe, 0)));
            assertSame(grid.getChunk(201, 0),
                    onWorker(() -> level.getChunkSource().getChunk(201, 0, ChunkStatus.TERRAIN, false)));
            // A grid chunk below the wanted status is not served.
            assertNull(onWorker(() -> level.getChunkSource().getChunk(201, 0, ChunkStatus.FULL, false)));
        } finally {
            grid.dispose().join();
        }
    }

    /** Whether placing the features of a fresh grid leaves light checks queued in the server's engine. */
    private static boolean featuresQueueLight(int chunkX, boolean dark) {
        boolean before = InMemoryChunkGrid.darkFeatures;
        InMemoryChunkGrid.darkFeatures = dark;
        InMemoryChunkGrid grid = terrain(chunkX);
        try {
            ThreadedLevelLightEngine engine = level.getChunkSource().getLightEngine();
            // Runs whatever earlier tests left queued.
            engine.tryScheduleUpdate();
            grid.executePhased(ChunkLayer.FEATURES, pool, null);
            return engine.hasLightWork();
        } finally {
            InMemoryChunkGrid.darkFeatures = before;
            grid.dispose().join();
        }
    }

    @Test
    void darkFeaturesQueueNoLightChecks() {
        assertFalse(featuresQueueLight(300, true));
        assertTrue(featuresQueueLight(400, false));
    }

    @Test
    void workerShapeAnswersMatchTheStockCheck() throws Exception {
        List<VoxelShape> shapes = List.of(Shapes.block(), Shapes.empty(), Shapes.box(0, 0, 0, 1, 0.5, 1),
                Blocks.STONE.defaultBlockState().getCollisionShape(), Blocks.OAK_LEAVES.defaultBlockState().getCollisionShape());
        for (VoxelShape shape : shapes) {
            boolean stock = !Shapes.joinIsNotEmpty(Shapes.block(), shape, BooleanOp.NOT_SAME);
            assertEquals(stock, Block.isShapeFullBlock(shape));
            // Twice on one worker: the second answer comes from its memo.
            assertEquals(List.of(stock, stock), onWorker(() -> List.of(Block.isShapeFullBlock(shape), Block.isShapeFullBlock(shape))));
        }
    }
}
