package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;
import com.example.pregen.mixin.ThreadedLevelLightEngineInvoker;
import com.example.pregen.terrain.FreshChunkBlending;
import com.example.pregen.terrain.TerrainGenerationContext;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.LongPredicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.ticks.SavedTick;

/**
 * Runs the vanilla per-status generation steps over an in-memory grid of
 * {@link ProtoChunk}s: the core area plus {@link #PADDING} chunks on every
 * side.
 */
public class InMemoryChunkGrid {
    /**
     * A worker thread with its own memo of which shapes are full blocks.
     * Voxel shapes never change after creation, so remembering the verdict
     * is safe.
     */
    public static final class WorkerThread extends Thread {
        /** Power of two so the slot is one mask, not a modulo. */
        private final VoxelShape[] fullShapeKeys
                = new VoxelShape[1 << 10];
        private final boolean[] fullShapeValues = new boolean[1 << 10];

        public WorkerThread(Runnable task, String name) {
            super(task, name);
        }

        public boolean isShapeFullBlock(VoxelShape shape) {
            // & binds looser than -, so this is hash & 1023. The cache is direct-mapped: a shape
            // landing in a used slot evicts the old entry. Keys compare by identity, so equal but
            // distinct shape objects are cached separately. Only the owning thread touches the
            // arrays, so no locking is needed.
            int i = System.identityHashCode(shape) & fullShapeKeys.length - 1;
            if (this.fullShapeKeys[i] == shape) {
                return this.fullShapeValues[i];
            }
            // A shape is full when it and the unit block differ nowhere.
            boolean full = !Shapes.joinIsNotEmpty(
                    Shapes.block(), shape,
                    BooleanOp.NOT_SAME);
            this.fullShapeKeys[i] = shape;
            this.fullShapeValues[i] = full;
            return full;
        }
    }

    /** Set while the current thread runs a FEATURES step with {@link #darkFeatures} on. */
    private static final ThreadLocal<Boolean> placingFeatures = new ThreadLocal<>();

    /** Whether the current thread is placing features (see {@link #placing}). */
    public static boolean placingFeatures() {
        // Presence of any value means placing.
        return placingFeatures.get() != null;
    }

    /** Whether FEATURES steps are marked in {@link #placingFeatures}. On unless the system property turns it off. */
    static volatile boolean darkFeatures = Boolean.parseBoolean(
            System.getProperty("fastpregen.darkFeatures", "true"));

    private static <T> T placing(ChunkStatus status, Supplier<T> step) {
        // Only FEATURES is marked, and only with darkFeatures on; every other status runs
        // unmarked.
        if (status != ChunkStatus.FEATURES || !darkFeatures) {
            return step.get();
        }
        placingFeatures.set(Boolean.TRUE);
        try {
            return step.get();
        } finally {
            // The mark is removed, not set to false, because placingFeatures() tests only for
            // presence. Pool threads must not carry the mark into their next task.
            placingFeatures.remove();
        }
    }

    /** The grid most recently made current; {@link #activeGrids} holds every live grid. */
    private static volatile InMemoryChunkGrid currentGrid = null;
    /**
     * A concurrent set, because static lookups iterate it from worker and server threads while
     * grids are added and removed.
     */
    private static final Set<InMemoryChunkGrid> activeGrids = ConcurrentHashMap.newKeySet();

    public static InMemoryChunkGrid getCurrentGrid() {
        return currentGrid;
    }

    public static void setCurrentGrid(InMemoryChunkGrid grid) {
        // null clears the current grid but leaves every grid in activeGrids. Only dispose removes
        // a grid.
        currentGrid = grid;
        if (grid != null) {
            activeGrids.add(grid);
        }
    }

    /** Which live grid owns this cache's center chunk, if any. */
    public static InMemoryChunkGrid owning(Level level,
                                           StaticCache2D<ChunkAccess> cache, ChunkPos center) {
        for (InMemoryChunkGrid grid : activeGrids) {
            // The set has no defined order; if two live grids of one level both match, either may
            // be returned.
            if (grid.level == level && grid.ownsRegionCache(cache, center)) {
                return grid;
            }
        }
        return null;
    }

    /**
     * The grid chunk the light engine should use for this position while the
     * first lighting grid that covers it is lighting, or null to keep
     * {@code held}.
     */
    public static LightChunk chunkForLighting(Level level, int x, int z, LightChunk held) {
        for (InMemoryChunkGrid grid : activeGrids) {
            // Only grids that are lighting right now, in this level and with terrain at this
            // chunk, take part. The first such grid decides; later grids are never asked.
            if (!grid.lighting || grid.level != level || !grid.isTerrain(x, z)) {
                continue;
            }
            long packed = ChunkPos.pack(x, z);
            // A chunk whose light is replaced is always served from the grid, even when the server
            // holds a chunk for it.
            if (grid.lightReplaced.contains(packed)) {
                return grid.getChunk(x, z);
            }
            // Otherwise the grid chunk is served only when the engine has no chunk here and the
            // server does not hold its light. null keeps held.
            return held == null && !grid.lightHeld.contains(packed) ? grid.getChunk(x, z) : null;
        }
        return null;
    }

    /**
     * A grid chunk at or past {@code wanted}, served only to worker threads
     * and to threads running a grid step.
     */
    public static ChunkAccess chunkForWorker(Level level,
                                             int x, int z, ChunkStatus wanted) {
        // Other threads never get grid chunks. When parallel steps are off and a step runs on the
        // calling thread, the runningStep mark lets it through.
        if (!(Thread.currentThread() instanceof WorkerThread) && runningStep.get() == null) {
            return null;
        }
        for (InMemoryChunkGrid grid : activeGrids) {
            if (grid.level != level) {
                continue;
            }
            ProtoChunk chunk = grid.getChunk(x, z);
            // A grid chunk below wanted is passed over and the next grid is tried.
            if (chunk != null && chunk.getPersistedStatus().isOrAfter(wanted)) {
                return chunk;
            }
        }
        return null;
    }

    /** Chunks around the core that get terrain. */
    static final int TERRAIN_HALO = 1;

    /** How far structure references search for starts. */
    static final int STRUCTURE_REFERENCE_RANGE = 8;

    /** Chunks generated on each side of the core: the reference range plus the terrain halo. */
    static final int PADDING = STRUCTURE_REFERENCE_RANGE + TERRAIN_HALO;

    private final ServerLevel level;
    private final LevelHeightAccessor heights;
    private final ChunkGenerator generator;
    private final StructureTemplateManager templateManager;
    private final ThreadedLevelLightEngine lightEngine;
    private final WorldGenContext context;
    private final boolean fusedTerrain;
    private final boolean parallelSteps;
    private boolean parallelFeatures;
    /** The core area, in chunk coordinates. */
    private final int coreMinChunkX;
    private final int coreMinChunkZ;
    private final int coreChunksX;
    private final int coreChunksZ;

    /** Which chunks of the core are generated and placed into. */
    @FunctionalInterface
    interface ChunkAreaFilter {
        boolean contains(int chunkX, int chunkZ);
    }

    /** The default area: the whole core. */
    private ChunkAreaFilter area = (cx, cz) -> true;
    /** Cached core positions inside {@link #area}; null until computed. */
    private long[] corePositions;
    /** Chunks outside the area that get features placed too. */
    private LongSet ring = LongSets.EMPTY_SET;
    /**
     * When set, chunks outside the area and not in {@link #litOutside} are
     * lit as dark neighbours (see {@link #dark}).
     */
    private boolean outsideUnlit;
    private LongSet litOutside = LongSets.EMPTY_SET;
    /** Light of reached neighbours outside the area, filled by the lighting stage. */
    private volatile Map<Long, GridLight.ChunkLight> outsideLight = Map.of();
    /** Chunks whose computed light is kept as copies in {@link #relit}. */
    private LongSet relight = LongSets.EMPTY_SET;
    /** Saved blocks of chunks served to the light computation when the grid has no chunk for them. */
    private Map<Long, SeamWrites.Final> lightRing = Map.of();
    /** Those of {@link #lightRing} that are lit as dark. */
    private LongSet lightRingDark = LongSets.EMPTY_SET;
    /** Chunks that widen the bounds of the light computation. */
    private LongSet relightOutside = LongSets.EMPTY_SET;

    public ServerLevel getLevel() {
        return this.level;
    }

    public boolean isInsideGrid(int chunkX, int chunkZ) {
        // The bounds are half-open: a 50-chunk grid starting at 91 covers 91..140.
        int x = chunkX - this.gridMinChunkX;
        int z = chunkZ - this.gridMinChunkZ;
        return x >= 0 && x < this.gridChunksX
                && z >= 0 && z < this.gridChunksZ;
    }

    /** A holder that always hands out the grid's own chunk. */
    static final class GridHolder extends GenerationChunkHolder {
        private final InMemoryChunkGrid grid;
        private final ProtoChunk chunk;
        GridHolder(InMemoryChunkGrid grid, ProtoChunk chunk) {
            super(chunk.getPos());
            this.grid = grid;
            this.chunk = chunk;
        }

        @Override public int getTicketLevel() { return 0; }
        @Override public int getQueueLevel() { return 0; }
        @Override protected void addSaveDependency(CompletableFuture<?> sync) {
            // grid chunks are never saved through a holder
        }
        @Override public ChunkAccess getChunkIfPresentUnchecked(
                ChunkStatus status) {
            // Below the requested status the holder reports no chunk, so a step that needs a later
            // status does not see this chunk.
            return this.chunk.getPersistedStatus().isOrAfter(status) ? this.chunk : null;
        }
        @Override public ChunkAccess getChunkIfPresent(
                ChunkStatus status) { return getChunkIfPresentUnchecked(status); }
        @Override public ChunkAccess getLatestChunk() { return this.chunk; }
        @Override public ChunkStatus getPersistedStatus() {
            return this.chunk.getPersistedStatus();
        }
    }

    /** Whether the given region cache is centered on one of this grid's chunks or fallback chunks. */
    public boolean ownsRegionCache(StaticCache2D<ChunkAccess> cache, ChunkPos center) {
        // After dispose, chunks is null and no cache counts as owned. The comparison is by
        // identity: a cache holding another chunk object for the same position is not this grid's.
        if (this.chunks == null || !cache.contains(center.x(), center.z())) {
            return false;
        }
        ChunkAccess chunk = cache.get(center.x(), center.z());
        return chunk != null && (chunk == getChunk(center.x(), center.z())
                || chunk == this.fallbackChunks.get(ChunkPos.pack(center.x(), center.z())));
    }

    /**
     * Whether this chunk's blending scan can be skipped. Only for caches this
     * grid owns (see {@link #ownsRegionCache}); the decision is
     * {@link FreshChunkBlending#canSkip}'s.
     */
    public boolean canSkipBlendingScan(StaticCache2D<ChunkAccess> cache, ChunkPos center, int radius) {
        if (!ownsRegionCache(cache, center)) {
            return false;
        }
        // Empty slots are left out; the list holds only chunks the cache has.
        List<ChunkAccess> all = new ArrayList<>();
        cache.forEach(chunk -> {
            if (chunk != null) {
                all.add(chunk);
            }
        });
        boolean result = FreshChunkBlending.canSkip(all, center, radius,
                (x, z) -> {
                    ChunkAccess c = getChunk(x, z);
                    // This uses get, not computeIfAbsent, so the scan never creates placeholder
                    // chunks.
                    return c != null ? c : fallbackChunks.get(ChunkPos.pack(x, z));
                });
        if (result) {
            skippedBlendingScans.increment();
        }
        return result;
    }

    private final LongAdder skippedBlendingScans = new LongAdder();

    /** Worker time and chunk counts for the diagnostics. */
    private final LongAdder biomeNanos = new LongAdder();
    private final LongAdder terrainNanos = new LongAdder();
    private final LongAdder terrainChunks = new LongAdder();
    private final LongAdder encodeNanos = new LongAdder();
    private final LongAdder encodedChunks = new LongAdder();
    private final LongAdder spawnedEntities = new LongAdder();

    public String getTerrainDiagnostics() {
        long count = this.terrainChunks.sum();
        // Only fused terrain steps raise the count, so zero means the per-status pipeline ran.
        if (count == 0) {
            return "Stage 2 used Minecraft's per-status pipeline | Skipped disk blending queries: "
                    + this.skippedBlendingScans.sum();
        }
        // Nanoseconds over count * 1e6 gives milliseconds per terrain chunk; biome time is divided
        // by the terrain chunk count as well. Example: 3e9 ns over 1000 chunks prints 3.00ms.
        double divisor = count * 1_000_000.0D;
        return String.format(Locale.ROOT,
                "Stage 2 worker time/chunk: biomes=%.2fms, terrain=%.2fms | Skipped disk blending queries: %d",
                this.biomeNanos.sum() / divisor,
                this.terrainNanos.sum() / divisor,
                this.skippedBlendingScans.sum());
    }

    /**
     * The grid's {@link ProtoChunk} for this position, or else an empty
     * placeholder chunk marked FULL, created once per position.
     */
    public ChunkAccess getChunkOrFallback(int chunkX, int chunkZ) {
        ProtoChunk c = getChunk(chunkX, chunkZ);
        // computeIfAbsent on the concurrent map makes exactly one placeholder per position, even
        // under concurrent calls. Marking it FULL lets it pass every status check.
        return c != null ? c : fallbackChunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), k -> {
            ProtoChunk fallback = new ProtoChunk(
                    new ChunkPos(chunkX, chunkZ),
                    UpgradeData.EMPTY,
                    this.heights,
                    this.level.palettedContainerFactory(),
                    null
            );
            fallback.setPersistedStatus(ChunkStatus.FULL);
            return fallback;
        });
    }

    private ProtoChunk[][] chunks;
    /** Set while this grid's lighting stage runs. */
    private volatile boolean lighting;
    /** Whether lighting has started; the light data is then released on {@link #dispose}. */
    private volatile boolean lightStarted;
    /** Chunks whose light the server holds. */
    private volatile LongSet lightHeld = LongSets.EMPTY_SET;
    /** Held chunks whose light this grid computes anyway. */
    private volatile LongSet lightReplaced = LongSets.EMPTY_SET;

    public ProtoChunk getChunk(int chunkX, int chunkZ) {
        int x = chunkX - this.gridMinChunkX;
        int z = chunkZ - this.gridMinChunkZ;
        // Also null after dispose, for every position.
        if (x < 0 || x >= gridChunksX || z < 0 || z >= gridChunksZ || this.chunks == null) return null;
        return this.chunks[x][z];
    }

    private final int gridMinChunkX;
    private final int gridMinChunkZ;
    private final int gridChunksX;
    private final int gridChunksZ;

    private GridHolder[][] holders;

    /** Placeholder chunks for positions outside the grid (see {@link #getChunkOrFallback}). */
    private final Map<Long, ProtoChunk> fallbackChunks =
            new ConcurrentHashMap<>();

    public InMemoryChunkGrid(ServerLevel level,
                             int minBlockX, int minBlockZ, int coreChunksX, int coreChunksZ,
                             boolean fusedTerrain, boolean parallelSteps) {
        this.level = level;
        this.heights = LevelHeightAccessor.create(
                level.getMinY(), level.getHeight());
        this.generator = level.getChunkSource().getGenerator();
        this.templateManager = level.getStructureTemplateManager();
        this.lightEngine = level.getChunkSource().getLightEngine();
        this.context = new WorldGenContext(
                level, this.generator, this.templateManager,
                this.lightEngine, null, pos -> { });
        this.fusedTerrain = fusedTerrain;
        this.parallelSteps = parallelSteps;
        // Features follow parallelSteps until setParallelFeatures says otherwise.
        this.parallelFeatures = this.parallelSteps;

        // floorDiv rounds toward negative infinity, so block -20 is chunk -2; plain division would
        // give -1.
        this.coreMinChunkX = Math.floorDiv(minBlockX, 16);
        this.coreMinChunkZ = Math.floorDiv(minBlockZ, 16);
        this.coreChunksX = coreChunksX;
        this.coreChunksZ = coreChunksZ;
        // The grid is the core plus 9 chunks on each side. Example: a 32 x 32 core at chunk (100,
        // 100) gives grid chunks 91..140 on each axis, 50 x 50 = 2500 chunks.
        this.gridMinChunkX = this.coreMinChunkX - PADDING;
        this.gridMinChunkZ = this.coreMinChunkZ - PADDING;
        this.gridChunksX = this.coreChunksX + PADDING * 2;
        this.gridChunksZ = this.coreChunksZ + PADDING * 2;
        this.chunks = new ProtoChunk[gridChunksX][gridChunksZ];
        this.holders = new GridHolder[gridChunksX][gridChunksZ];

        PalettedContainerFactory containerFactory =
                level.palettedContainerFactory();

        for (int gx = 0; gx < gridChunksX; gx++) {
            for (int gz = 0; gz < gridChunksZ; gz++) {
                int worldChunkX = this.gridMinChunkX + gx;
                int worldChunkZ = this.gridMinChunkZ + gz;
                this.chunks[gx][gz] = new ProtoChunk(
                        new ChunkPos(worldChunkX, worldChunkZ),
                        UpgradeData.EMPTY,
                        this.heights,
                        containerFactory,
                        null
                );
                // One holder per chunk, made once; getNeighborhoodCache hands out these same
                // instances.
                this.holders[gx][gz] = new GridHolder(this, this.chunks[gx][gz]);
            }
        }
    }

    /** The grid's holders around a chunk; a neighbour outside the grid is an error. */
    public StaticCache2D<GenerationChunkHolder> getNeighborhoodCache(int worldChunkX,
                                                                      int worldChunkZ,
                                                                      int radius) {
        return StaticCache2D.create(worldChunkX, worldChunkZ, radius, (cx, cz) -> {
            int gx = cx - this.gridMinChunkX;
            int gz = cz - this.gridMinChunkZ;
            // After dispose, holders is null, so every later neighbourhood lookup throws here. The
            // radius must keep the neighbourhood inside the grid, or the lookup throws too.
            if (this.holders == null || gx < 0 || gx >= this.gridChunksX || gz < 0 || gz >= this.gridChunksZ) {
                throw new IllegalStateException(String.format(
                        "Missing neighbor chunk at [%d, %d] in grid cache", cx, cz));
            }
            return this.holders[gx][gz];
        });
    }

    private CompletableFuture<ChunkAccess> generate(ChunkStatus status, ChunkAccess chunk,
                                                    int regionCacheRadius) {
        ChunkPos pos = chunk.getPos();

        // asGridStep is outside placing, so runningStep is already set whenever the FEATURES mark
        // is.
        return asGridStep(() -> placing(status, () -> ChunkPyramid.GENERATION_PYRAMID.getStepTo(status).apply(
                this.context,
                getNeighborhoodCache(pos.x(), pos.z(), regionCacheRadius),
                chunk
        )));
    }

    private static final ThreadLocal<Boolean> runningStep = new ThreadLocal<>();

    /** Marks the current thread as running a grid step; nested steps keep the outer mark. */
    private static <T> T asGridStep(Supplier<T> step) {
        // A step that calls generate again keeps the outer mark. Only the outermost call removes
        // it, so an inner finally cannot unmark a step still running.
        boolean outermost = runningStep.get() == null;
        if (outermost) {
            runningStep.set(Boolean.TRUE);
        }
        try {
            return step.get();
        } finally {
            if (outermost) {
                runningStep.remove();
            }
        }
    }

    /** Chunks in the whole grid. */
    public int getGridTotalChunks() {
        return this.gridChunksX * this.gridChunksZ;
    }

    /** Chunks in the core plus a one-chunk ring. */
    public int getPaddedChunksCount() {
        // Equal to the terrain box while TERRAIN_HALO is 1: a 32 x 32 core gives 34 x 34 = 1156.
        return (this.coreChunksX + 2) * (this.coreChunksZ + 2);
    }

    /** Chunks the terrain stage works on: the needed set, or the whole padded area. */
    public int getTerrainStageChunks() {
        LongSet used = this.needed;
        return used != null ? used.size() : getPaddedChunksCount();
    }

    /** Empty when terrain covers the whole padded area with nothing expected from saved chunks. */
    public String getTerrainNeedDiagnostics() {
        LongSet used = this.needed;
        // && binds tighter than ||: blank when no need was set, or when the need covers the whole
        // box and nothing is expected from saved chunks.
        if (used == null || used.size() == getPaddedChunksCount() && this.savedExpected == 0) {
            return "";
        }
        return String.format(Locale.ROOT,
                "Terrain where needed: %d of %d chunks, %d more from saved chunks%s",
                used.size() - this.savedExpected, getPaddedChunksCount(), this.savedExpected,
                this.terrainMadeLate == 0 ? "" : " (" + this.terrainMadeLate + " made after all)");
    }

    /** Starts for the whole grid plus references for the padded area. */
    public int getStructureStageChunks() {
        // Matches the progress callbacks of the STRUCTURES layer: one per start over the grid plus
        // one per reference over the box. A 32 x 32 core gives 2500 + 1156 = 3656.
        return getGridTotalChunks() + getPaddedChunksCount();
    }

    /** Core chunks inside the area. */
    public int getCoreTotalChunks() {
        long[] positions = this.corePositions;
        // Reads the cached array's length directly, avoiding the copy that getCorePositions makes.
        return positions != null ? positions.length : getCorePositions().length;
    }

    /** Limits the core to the chunks the filter accepts. */
    void setArea(ChunkAreaFilter filter) {
        this.area = filter;
        // The cached positions depend on the area, so they are dropped.
        this.corePositions = null;
    }

    /** Chunks outside the area that get features too — see {@link #ring}. */
    void setRing(LongSet chunks) {
        this.ring = chunks;
    }

    public long[] getRingPositions() {
        return this.ring.toLongArray();
    }

    /** Core positions, then the ring. */
    private long[] getFeaturePositions() {
        long[] core = getCorePositions();
        if (this.ring.isEmpty()) {
            return core;
        }
        long[] all = Arrays.copyOf(core, core.length + this.ring.size());
        int i = core.length;
        for (long pos : this.ring) {
            all[i++] = pos;
        }
        return all;
    }

    /** Chunks the features layer places into: the core plus the ring. */
    public int getFeatureStageChunks() {
        return getCoreTotalChunks() + this.ring.size();
    }

    /** Whether this chunk gets features placed into it. */
    private boolean placesFeatures(int chunkX, int chunkZ) {
        return area.contains(chunkX, chunkZ) || this.ring.contains(ChunkPos.pack(chunkX, chunkZ));
    }

    /** Lights chunks outside the area as dark, except those in {@code litOutside}. */
    void setOutsideUnlit(LongSet litOutside) {
        this.outsideUnlit = true;
        this.litOutside = litOutside;
    }

    /** Whether this chunk is lit as a dark neighbour. */
    private boolean dark(int chunkX, int chunkZ) {
        // Only after setOutsideUnlit: chunks inside the area are never dark.
        return this.outsideUnlit && !area.contains(chunkX, chunkZ)
                && !this.litOutside.contains(ChunkPos.pack(chunkX, chunkZ));
    }

    /** Sets the relit chunks and the saved chunks served to the light computation. */
    void setSeamRelight(LongSet relight, Map<Long, SeamWrites.Final> ring, LongSet dark) {
        this.relight = relight;
        this.lightRing = ring;
        this.lightRingDark = dark;
    }

    /** Adds to the relit chunks; {@code targets} also widen the light computation's bounds. */
    void addSeamRelight(LongSet inGrid, Map<Long, SeamWrites.Final> targets,
                        Map<Long, SeamWrites.Final> ring, LongSet dark) {
        // New sets and maps are built and then swapped in, so sets handed over earlier are never
        // changed.
        LongOpenHashSet mergedRelight = new LongOpenHashSet(this.relight);
        mergedRelight.addAll(inGrid);
        mergedRelight.addAll(targets.keySet());

        Map<Long, SeamWrites.Final> mergedRing = new HashMap<>(this.lightRing);
        mergedRing.putAll(ring);
        // Later puts win: a target's blocks replace a ring entry for the same chunk, and a ring
        // entry replaces an earlier one.
        mergedRing.putAll(targets);

        LongOpenHashSet mergedRingDark = new LongOpenHashSet(this.lightRingDark);
        mergedRingDark.addAll(dark);

        LongOpenHashSet mergedOutside = new LongOpenHashSet(this.relightOutside);
        mergedOutside.addAll(targets.keySet());

        this.relight = mergedRelight;
        this.lightRing = mergedRing;
        this.lightRingDark = mergedRingDark;
        this.relightOutside = mergedOutside;
    }

    boolean hasLightBlocks(long packed) {
        return this.lightRing.containsKey(packed);
    }

    boolean isRelit(long packed) {
        return this.relight.contains(packed);
    }

    /** Copies of the relit chunks' light. */
    Map<Long, GridLight.ChunkLight> getRelit() {
        return this.relit;
    }

    private volatile Map<Long, GridLight.ChunkLight> relit = Map.of();

    private static GridLight.ChunkLight copyOf(GridLight.ChunkLight light) {
        DataLayer[] block = new DataLayer[light.block().length];
        DataLayer[] sky = new DataLayer[light.sky().length];
        // block and sky must have the same length; the loop runs over block's. Every non-null
        // layer is copied, so later changes to the originals do not reach the copy.
        for (int i = 0; i < block.length; i++) {
            block[i] = light.block()[i] == null ? null : light.block()[i].copy();
            sky[i] = light.sky()[i] == null ? null : light.sky()[i].copy();
        }
        return new GridLight.ChunkLight(light.chunk(), block, sky);
    }

    /** The light of reached neighbours outside the area (see {@link #outsideLight}). */
    Map<Long, GridLight.ChunkLight> getOutsideLight() {
        return this.outsideLight;
    }

    /** Core positions inside the area, as a copy of the cached array. */
    public long[] getCorePositions() {
        long[] positions = this.corePositions;
        if (positions == null) {
            // X-major order: for each cx, every cz in turn.
            LongArrayList inArea = new LongArrayList(this.coreChunksX * this.coreChunksZ);
            for (int cx = this.coreMinChunkX; cx < this.coreMinChunkX + this.coreChunksX; cx++) {
                for (int cz = this.coreMinChunkZ; cz < this.coreMinChunkZ + this.coreChunksZ; cz++) {
                    if (area.contains(cx, cz)) {
                        inArea.add(ChunkPos.pack(cx, cz));
                    }
                }
            }
            positions = inArea.toLongArray();
            this.corePositions = positions;
        }
        // The cached array is cloned so callers cannot change it.
        return positions.clone();
    }

    /** Runs FEATURES on the worker pool; only takes effect with parallel steps. */
    public void setParallelFeatures(boolean parallel) {
        // Without parallel steps, features always run on the calling thread.
        this.parallelFeatures = parallel && this.parallelSteps;
    }

    /**
     * Runs {@code status} for one chunk on the shared worker pool. When
     * {@code parallel} is false the step runs on the calling thread.
     */
    private CompletableFuture<?> generateOnPool(ChunkStatus status, ExecutorService workerPool,
                                                ChunkAccess chunk, int regionCacheRadius) {
        return generateOnPool(status, workerPool, chunk, regionCacheRadius, this.parallelSteps);
    }

    /**
     * A terrain-stage step. With fused terrain it runs on the pool inside a
     * {@link TerrainGenerationContext} and its time is added to {@code nanos}.
     */
    private CompletableFuture<?> generateTerrainStep(ChunkStatus status, ExecutorService workerPool,
                                                     ChunkAccess chunk, LongAdder nanos) {
        // Without fused terrain, nothing is timed or counted; getTerrainDiagnostics reads that as
        // the per-status pipeline.
        if (!this.fusedTerrain) {
            return generateOnPool(status, workerPool, chunk, TERRAIN_HALO);
        }
        return CompletableFuture.supplyAsync(() -> {
            try (TerrainGenerationContext ignored = TerrainGenerationContext.enter()) {
                long start = System.nanoTime();
                CompletableFuture<ChunkAccess> done = generate(status, chunk, TERRAIN_HALO);
                // Joined on the worker so the time covers the whole step.
                done.join();
                nanos.add(System.nanoTime() - start);
                if (status == ChunkStatus.TERRAIN) {
                    this.terrainChunks.increment();
                }
            }
            return null;
        }, workerPool);
    }

    private CompletableFuture<?> generateOnPool(ChunkStatus status, ExecutorService workerPool,
                                                ChunkAccess chunk, int regionCacheRadius,
                                                boolean parallel) {
        // Runs on the calling thread and returns generate's future as it is.
        if (!parallel) {
            return generate(status, chunk, regionCacheRadius);
        }
        // thenCompose unwraps the future generate returns, so this completes only when the step's
        // own future does.
        return CompletableFuture.supplyAsync(() -> generate(status, chunk, regionCacheRadius), workerPool)
                .thenCompose(f -> f);
    }

    /**
     * Runs the structure and terrain steps as one dependency graph (see
     * {@link Head}). On unless the system property turns it off.
     */
    static volatile boolean pipelinedHead = Boolean.parseBoolean(
            System.getProperty("fastpregen.pipelinedHead", "true"));

    /** Side length, in chunks, of the groups of structure starts that references wait on. */
    private static final int START_GROUP = 8;

    /** The chained structure and terrain steps, once started. */
    private Head head;

    /**
     * Futures of the chained steps: structure starts for the whole grid,
     * references for the terrain box, and biomes and terrain created on demand.
     */
    private final class Head {
        final List<CompletableFuture<?>> structures = new ArrayList<>();
        final List<CompletableFuture<?>> terrain = new ArrayList<>();
        // every head step, for cancelHead
        final List<CompletableFuture<?>> all = new ArrayList<>();
        final ExecutorService pool;

        /** Set when the batch is dropped; steps that have not started then fail. */
        volatile boolean cancelled;

        Head(ExecutorService pool) {
            this.pool = pool;
        }

        /** Runs {@code step} on the pool after {@code after}, failing instead if the batch was dropped. */
        CompletableFuture<?> step(ExecutorService pool, CompletableFuture<?> after,
                                  Runnable step) {
            // The check runs when the step starts, not when it is scheduled, so a step queued
            // behind a long chain fails at once after cancelling. If after failed, this step never
            // runs and the failure passes on to its dependants.
            Runnable guarded = () -> {
                if (this.cancelled) {
                    throw new CancellationException("The batch was dropped");
                }
                step.run();
            };
            CompletableFuture<?> future = after == null
                    ? CompletableFuture.runAsync(guarded, pool)
                    : after.thenRunAsync(guarded, pool);
            this.all.add(future);
            return future;
        }

        final CompletableFuture<?>[][] starts =
                new CompletableFuture[gridChunksX][gridChunksZ];
        final CompletableFuture<?>[][] references =
                new CompletableFuture[gridChunksX][gridChunksZ];
        /** Created on demand by {@link #biomes(int, int)}. */
        final CompletableFuture<?>[][] biomes =
                new CompletableFuture[gridChunksX][gridChunksZ];
        /** Created on demand by {@link #shaped(int, int)}. */
        final CompletableFuture<?>[][] shaped =
                new CompletableFuture[gridChunksX][gridChunksZ];

        /**
         * Filled on demand without locking; every shown caller runs on the thread that drives the
         * grid. x and z are world chunk coordinates and must lie inside the grid.
         */
        CompletableFuture<?> biomes(int x, int z) {
            int gx = x - gridMinChunkX;
            int gz = z - gridMinChunkZ;
            if (this.biomes[gx][gz] != null) {
                return this.biomes[gx][gz];
            }
            ProtoChunk chunk = chunks[gx][gz];
            // after the chunk's references, or its starts where it has no references step
            CompletableFuture<?> ready = this.references[gx][gz] != null ? this.references[gx][gz]
                    : this.starts[gx][gz];
            CompletableFuture<?> future = step(this.pool, ready,
                    () -> terrainStep(ChunkStatus.BIOMES, chunk, biomeNanos));
            return this.biomes[gx][gz] = future;
        }

        /**
         * For a chunk on the edge of the terrain box, the neighbour biomes lie one chunk further
         * out. That is still well inside the grid, since PADDING is 9.
         */
        CompletableFuture<?> shaped(int x, int z) {
            int gx = x - gridMinChunkX;
            int gz = z - gridMinChunkZ;
            if (this.shaped[gx][gz] != null) {
                return this.shaped[gx][gz];
            }
            ProtoChunk chunk = chunks[gx][gz];
            // terrain waits on the biomes of its 3x3 neighbourhood
            List<CompletableFuture<?>> neighbors = new ArrayList<>(9);
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    neighbors.add(biomes(x + dx, z + dz));
                }
            }
            CompletableFuture<?> future = step(this.pool,
                    CompletableFuture.allOf(neighbors.toArray(new CompletableFuture[0])),
                    () -> terrainStep(ChunkStatus.TERRAIN, chunk, terrainNanos));
            // Every terrain step goes into terrain, including late ones. Steps added after the
            // TERRAIN_PIPELINE wait are awaited by the callers that made them.
            this.terrain.add(future);
            return this.shaped[gx][gz] = future;
        }
    }

    /** Runs one terrain-stage step inside a {@link TerrainGenerationContext} and times it. */
    private void terrainStep(ChunkStatus status, ChunkAccess chunk, LongAdder nanos) {
        // The context is closed even when the step throws.
        try (TerrainGenerationContext ignored = TerrainGenerationContext.enter()) {
            long start = System.nanoTime();
            generate(status, chunk, TERRAIN_HALO).join();
            nanos.add(System.nanoTime() - start);
            if (status == ChunkStatus.TERRAIN) {
                this.terrainChunks.increment();
            }
        }
    }

    /** Whether the structure and terrain steps run chained (see {@link Head}). */
    private boolean chained() {
        // Chained only when pipelinedHead, parallel steps and fused terrain are all on.
        return pipelinedHead && this.parallelSteps && this.fusedTerrain;
    }

    /**
     * Generates terrain only where the chunks being generated read it (see
     * {@link #setTerrainNeed}). On unless the system property turns it off.
     */
    static volatile boolean terrainWhereNeeded = Boolean.parseBoolean(
            System.getProperty("fastpregen.terrainWhereNeeded", "true"));

    /** Chunks that get terrain; null means the whole terrain box. */
    private volatile LongSet needed;
    /** Chunks in {@link #needed} expected to come from saved chunks. */
    private LongSet expectSaved = LongSets.EMPTY_SET;
    /** Chunks whose state was taken from a saved chunk (see {@link #adoptSaved}). */
    private final LongSet adopted = new LongOpenHashSet();
    /** How many chunks were expected from saved chunks. */
    private int savedExpected;
    /** Chunks left out of the terrain stage and generated anyway. */
    private int terrainMadeLate;

    /** Block states of halo chunks taken by {@link #snapshotHalo}. */
    private Map<Long, PalettedContainer<BlockState>[]> haloSnapshot;

    void setTerrainNeed(LongSet generate, LongPredicate savedLikely) {
        setTerrainNeed(generate, savedLikely, true);
    }

    void setTerrainNeed(LongSet generate, LongPredicate savedLikely, boolean neighbors) {
        setTerrainNeed(generate, LongSets.EMPTY_SET, savedLikely, neighbors);
    }

    /**
     * Terrain for {@code generate} and {@code finished} and, with
     * {@code neighbors}, their neighbours inside the terrain box. Chunks not
     * in {@code generate} that {@code savedLikely} accepts are expected from
     * saved chunks. Only when terrain runs chained.
     */
    void setTerrainNeed(LongSet generate, LongSet finished, LongPredicate savedLikely, boolean neighbors) {
        // needed stays null (the whole box) unless terrain runs chained and terrainWhereNeeded is
        // on. Each call that gets past this point replaces needed as a whole.
        if (!terrainWhereNeeded || !chained()) return;
        int reach = neighbors ? TERRAIN_HALO : 0;
        LongOpenHashSet used = new LongOpenHashSet(generate.size() * 2);
        LongOpenHashSet worked = new LongOpenHashSet(generate);
        worked.addAll(finished);

        // Example: generate = {(5,5)} with neighbours on gives the nine chunks 4..6 x 4..6,
        // clipped to the terrain box. Of those, the eight that are not in generate go to
        // expectSaved when savedLikely accepts them. startHead reads needed and expectSaved, so
        // this has to run before the STRUCTURES layer.
        for (long pos : worked) {
            int x = ChunkPos.getX(pos);
            int z = ChunkPos.getZ(pos);

            for (int dz = -reach; dz <= reach; dz++) {
                for (int dx = -reach; dx <= reach; dx++) {
                    if (inTerrainBox(x + dx, z + dz)) {
                        used.add(ChunkPos.pack(x + dx, z + dz));
                    }
                }
            }
        }
        LongOpenHashSet saved = new LongOpenHashSet();
        for (long pos : used) {
            if (!generate.contains(pos) && savedLikely.test(pos)) {
                saved.add(pos);
            }
        }
        this.expectSaved = saved;
        this.savedExpected = saved.size();
        this.needed = used;
    }

    /**
     * Before features: generates the terrain the feature chunks read that the
     * terrain stage left out, and skips feature chunks outside {@link #needed}.
     */
    private void prepareFeatureInputs(ExecutorService workerPool) {
        Head head = this.head;
        LongSet used = this.needed;
        if (head == null || used == null) {
            return;
        }
        // Terrain for expected-saved chunks that were not adopted is made first. Their terrain
        // futures then exist, so the loop below does not schedule or count them a second time.
        completeTerrain(workerPool);
        LongOpenHashSet skip = null;
        List<CompletableFuture<?>> late = new ArrayList<>();
        for (long packed : getFeaturePositions()) {
            if (this.featureSkip.contains(packed)) {
                continue;
            }
            // Feature chunks without terrain are skipped. featureSkip is copied on the first
            // change, so the set passed to setFeatureSkip is never modified.
            if (!used.contains(packed)) {
                if (skip == null) skip = new LongOpenHashSet(this.featureSkip);
                skip.add(packed);
                continue;
            }
            int cx = ChunkPos.getX(packed);
            int cz = ChunkPos.getZ(packed);
            // Features read the 3x3 neighbourhood. Each neighbour in the box that has no terrain
            // step yet and was not adopted gets one now.
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int x = cx + dx;
                    int z = cz + dz;

                    if (inTerrainBox(x, z)
                            && !this.adopted.contains(ChunkPos.pack(x, z))
                            && head.shaped[x - this.gridMinChunkX][z - this.gridMinChunkZ] == null) {
                        late.add(head.shaped(x, z));
                    }
                }
            }
        }
        if (skip != null) {
            this.featureSkip = skip;
        }
        if (!late.isEmpty()) {
            this.terrainMadeLate += late.size();
            awaitHead(late, null);
        }
    }

    /** Generates the terrain of chunks expected from saved chunks that were not adopted after all. */
    public void completeTerrain(ExecutorService workerPool) {
        Head head = this.head;
        LongSet expected = this.expectSaved;
        if (head == null || expected.isEmpty()) {
            return;
        }
        // Cleared before scheduling, so a second call finds nothing left to do. shaped() returns
        // an existing future instead of making a second step.
        this.expectSaved = LongSets.EMPTY_SET;
        List<CompletableFuture<?>> late = new ArrayList<>();
        for (long pos : expected) {
            if (!this.adopted.contains(pos)) late.add(head.shaped(ChunkPos.getX(pos), ChunkPos.getZ(pos)));
        }
        if (!late.isEmpty()) {
            this.terrainMadeLate += late.size();
            awaitHead(late, null);
        }
    }

    /** Builds the chained structure and terrain steps and starts them. */
    private Head startHead(ExecutorService workerPool) {
        Head head = new Head(workerPool);
        int minX = terrainMinX();
        int maxX = terrainMaxX();
        int minZ = terrainMinZ();
        int maxZ = terrainMaxZ();

        CompletableFuture<?>[][] starts = head.starts;
        for (int gx = 0; gx < this.gridChunksX; gx++) {
            for (int gz = 0; gz < this.gridChunksZ; gz++) {
                ProtoChunk chunk = this.chunks[gx][gz];
                boolean terrainChunk = inTerrainBox(this.gridMinChunkX + gx, this.gridMinChunkZ + gz);
                starts[gx][gz] = head.step(workerPool, null, () -> {
                    generate(ChunkStatus.STRUCTURE_STARTS, chunk, 0).join();
                    // chunks outside the terrain box get no references step
                    if (!terrainChunk && !chunk.getPersistedStatus()
                            .isOrAfter(ChunkStatus.STRUCTURE_REFERENCES)) {
                        // A chunk outside the terrain box gets no references step, so it is raised
                        // here. GridHolder reports no chunk below the requested status, so without
                        // this it would never count as a neighbour at STRUCTURE_REFERENCES or
                        // later. biomes() then chains such a chunk directly after its starts step.
                        chunk.setPersistedStatus(ChunkStatus.STRUCTURE_REFERENCES);
                    }
                });
                head.structures.add(starts[gx][gz]);
            }
        }
        // one future per START_GROUP x START_GROUP block of starts
        int groupsX = (this.gridChunksX + START_GROUP - 1) / START_GROUP;
        int groupsZ = (this.gridChunksZ + START_GROUP - 1) / START_GROUP;
        CompletableFuture<?>[][] groups = new CompletableFuture[groupsX][groupsZ];
        for (int gx0 = 0; gx0 < groupsX; gx0++) {
            for (int gz0 = 0; gz0 < groupsZ; gz0++) {
                List<CompletableFuture<?>> members = new ArrayList<>(
                        START_GROUP * START_GROUP);
                for (int gx = gx0 * START_GROUP; gx < Math.min(this.gridChunksX, (gx0 + 1) * START_GROUP); gx++) {
                    for (int gz = gz0 * START_GROUP; gz < Math.min(this.gridChunksZ, (gz0 + 1) * START_GROUP); gz++) {
                        members.add(starts[gx][gz]);
                    }
                }
                groups[gx0][gz0] = CompletableFuture.allOf(members.toArray(new CompletableFuture[0]));
            }
        }

        // each reference step waits only on the start groups within its search range
        CompletableFuture<?>[][] references = head.references;
        for (int cz = minZ; cz <= maxZ; cz++) {
            for (int cx = minX; cx <= maxX; cx++) {
                int gx = cx - this.gridMinChunkX;
                int gz = cz - this.gridMinChunkZ;
                List<CompletableFuture<?>> inRange = new ArrayList<>(9);
                // Each reference waits on exactly 3 x 3 = 9 group futures rather than up to 17 x
                // 17 = 289 single starts. Adding 2 * STRUCTURE_REFERENCE_RANGE = 16 to a
                // non-negative gx raises gx / 8 by exactly 2. In the terrain box gx is at least
                // PADDING - TERRAIN_HALO = 8, so gx - 8 is never negative, and gx + 8 reaches at
                // most gridChunksX - 1.
                for (int bgx = (gx - STRUCTURE_REFERENCE_RANGE) / START_GROUP;
                     bgx <= (gx + STRUCTURE_REFERENCE_RANGE) / START_GROUP; bgx++) {
                    for (int bgz = (gz - STRUCTURE_REFERENCE_RANGE) / START_GROUP;
                         bgz <= (gz + STRUCTURE_REFERENCE_RANGE) / START_GROUP; bgz++) {
                        inRange.add(groups[bgx][bgz]);
                    }
                }
                ProtoChunk chunk = this.chunks[gx][gz];
                references[gx][gz] = head.step(workerPool,
                        CompletableFuture.allOf(inRange.toArray(new CompletableFuture[0])),
                        () -> generate(ChunkStatus.STRUCTURE_REFERENCES, chunk,
                                STRUCTURE_REFERENCE_RANGE).join());
                head.structures.add(references[gx][gz]);
            }
        }
        // Biomes for terrain chunks and for chunks next to a terrain chunk
        // that is not expected from a saved chunk.
        LongSet saved = this.expectSaved;
        for (int cz = minZ - 1; cz <= maxZ + 1; cz++) {
            for (int cx = minX - 1; cx <= maxX + 1; cx++) {
                boolean read = isTerrain(cx, cz);
                // A chunk needs biomes when it gets terrain itself, or when a 3x3 neighbour gets
                // terrain now, because shaped() waits on all nine biome steps. Neighbours expected
                // from saved chunks do not count here. If they are not adopted after all,
                // completeTerrain makes their terrain, and the missing biome steps are created on
                // demand.
                for (int dz = -1; dz <= 1 && !read; dz++) {
                    for (int dx = -1; dx <= 1 && !read; dx++) {
                        read = isTerrain(cx + dx, cz + dz)
                                && !saved.contains(ChunkPos.pack(cx + dx, cz + dz));
                    }
                }
                if (read) {
                    head.biomes(cx, cz);
                }
            }
        }
        // Terrain, or only biomes for chunks expected from saved chunks.
        for (int cz = minZ; cz <= maxZ; cz++) {
            for (int cx = minX; cx <= maxX; cx++) {
                if (isTerrain(cx, cz)) {
                    // A chunk expected from a saved chunk gets only its biomes here. That future
                    // still goes into head.terrain, so the TERRAIN_PIPELINE wait counts every
                    // terrain position once and the count matches getTerrainStageChunks.
                    if (saved.contains(ChunkPos.pack(cx, cz))) {
                        head.terrain.add(head.biomes(cx, cz));
                    } else {
                        head.shaped(cx, cz);
                    }
                }
            }
        }
        return head;
    }

    /** Waits on head steps; cancels the head if one fails. */
    private void awaitHead(List<CompletableFuture<?>> steps, Runnable onChunkDone) {
        // The progress callbacks hang off each step but are not part of the wait. A failed step
        // runs no callback.
        if (onChunkDone != null) for (CompletableFuture<?> step : steps) step.thenRun(onChunkDone);
        try {
            CompletableFuture.allOf(steps.toArray(new CompletableFuture[0])).join();
        } catch (RuntimeException failure) {
            // On the first failure the remaining head steps are stopped and waited for before the
            // error propagates. No head step is then still writing into grid chunks when the
            // caller moves on.
            cancelHead();
            throw failure;
        }
    }

    /** Stops head steps that have not started and waits for the rest to finish. */
    private void cancelHead() {
        Head head = this.head;
        if (head == null) {
            return;
        }
        // Steps that have not started throw CancellationException when their turn comes; running
        // steps finish. Failures are swallowed because the caller already has one, or is disposing
        // the grid.
        head.cancelled = true;
        try {
            CompletableFuture.allOf(head.all.toArray(new CompletableFuture[0]))
                    .handle((done, failure) -> null)
                    .join();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Runs the structure or terrain layer on the shared worker pool; the other
     * layers go through {@link #executePhased}.
     */
    public void executeLayer(ChunkLayer layer, ExecutorService workerPool,
                             Runnable onChunkDone) {
        if (layer == ChunkLayer.STRUCTURES) {
            if (chained()) {
                this.head = startHead(workerPool);
                // Only the structure steps are awaited here. The terrain steps keep running on the
                // pool and are awaited by the TERRAIN_PIPELINE layer.
                awaitHead(this.head.structures, onChunkDone);
                return;
            }

            List<CompletableFuture<?>> startFutures = new ArrayList<>(
                    this.gridChunksX * this.gridChunksZ);

            for (int gx = 0; gx < this.gridChunksX; gx++) {
                for (int gz = 0; gz < this.gridChunksZ; gz++) {
                    ProtoChunk chunk = this.chunks[gx][gz];
                    // Radius 0: a start step reads only its own chunk.
                    CompletableFuture<?> f = generateOnPool(ChunkStatus.STRUCTURE_STARTS, workerPool, chunk, 0);
                    if (onChunkDone != null) f = f.thenRun(onChunkDone);
                    startFutures.add(f);
                }
            }

            // Every start finishes before any reference step begins, because a reference searches
            // starts up to eight chunks away.
            CompletableFuture.allOf(startFutures.toArray(new CompletableFuture[0])).join();
            startFutures.clear();

            List<CompletableFuture<?>> referenceFutures = new ArrayList<>();
            for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
                for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                    CompletableFuture<?> f = generateOnPool(
                            ChunkStatus.STRUCTURE_REFERENCES, workerPool, this.getChunk(cx, cz), STRUCTURE_REFERENCE_RANGE);
                    if (onChunkDone != null) f = f.thenRun(onChunkDone);
                    referenceFutures.add(f);
                }
            }
            CompletableFuture.allOf(referenceFutures.toArray(new CompletableFuture[0])).join();

            // Chunks outside the terrain box got no references step. They are raised so that later
            // steps see them as neighbours at STRUCTURE_REFERENCES.
            for (int gx = 0; gx < this.gridChunksX; gx++) {
                for (int gz = 0; gz < this.gridChunksZ; gz++) {
                    if (!this.chunks[gx][gz].getPersistedStatus().isOrAfter(ChunkStatus.STRUCTURE_REFERENCES)) {
                        this.chunks[gx][gz].setPersistedStatus(ChunkStatus.STRUCTURE_REFERENCES);
                    }
                }
            }
            return;
        }

        int minX = this.terrainMinX();
        int maxX = this.terrainMaxX();
        int minZ = this.terrainMinZ();
        int maxZ = this.terrainMaxZ();

        // With a head, the terrain steps were started by the STRUCTURES layer and only need
        // waiting on.
        if (this.head != null && layer == ChunkLayer.TERRAIN_PIPELINE) {
            awaitHead(this.head.terrain, onChunkDone);
            return;
        }
        // Without the head: biomes over the terrain box plus one ring, then
        // each chunk's terrain once the biomes around it are done.
        if (layer == ChunkLayer.TERRAIN_PIPELINE) {
            List<CompletableFuture<?>> futures = new ArrayList<>(
                    (maxX - minX + 1) * (maxZ - minZ + 1));
            // The biome array covers the box plus one ring: a box 34 wide gives 36. The index is
            // cx - minX + 1, so minX - 1 maps to 0.
            int sizeX = maxX - minX + 3;
            int sizeZ = maxZ - minZ + 3;
            CompletableFuture<?>[][] biomesDone = new CompletableFuture[sizeX][sizeZ];

            for (int cz = minZ - 1; cz <= maxZ + 1; cz++) {
                for (int cx = minX - 1; cx <= maxX + 1; cx++) {
                    biomesDone[cx - minX + 1][cz - minZ + 1] = generateTerrainStep(ChunkStatus.BIOMES,
                            workerPool, this.getChunk(cx, cz), this.biomeNanos);
                }
            }

            for (int cz = minZ; cz <= maxZ; cz++) {
                for (int cx = minX; cx <= maxX; cx++) {
                    ProtoChunk chunk = this.getChunk(cx, cz);
                    int ix = cx - minX + 1;
                    int iz = cz - minZ + 1;

                    List<CompletableFuture<?>> neighbors =
                            new ArrayList<>(9);
                    for (int dz = -1; dz <= 1; dz++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            neighbors.add(biomesDone[ix + dx][iz + dz]);
                        }
                    }

                    // Each terrain step waits on the nine biome steps around it.
                    CompletableFuture<?> f = CompletableFuture.allOf(
                                    neighbors.toArray(new CompletableFuture[0]))
                            .thenCompose(ignored -> generateTerrainStep(ChunkStatus.TERRAIN,
                                    workerPool, chunk, this.terrainNanos));
                    if (onChunkDone != null) {
                        f = f.thenRun(onChunkDone);
                    }
                    futures.add(f);
                }
            }

            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            return;
        }
        // LIGHTING and FEATURES go through executePhased.
        throw new IllegalArgumentException(
                "Layer " + layer + " must be executed with executePhased()");
    }

    /** Whether a chunk is in the core and inside the area. */
    private boolean isCore(int chunkX, int chunkZ) {
        return chunkX >= this.coreMinChunkX && chunkX < this.coreMinChunkX + this.coreChunksX
                && chunkZ >= this.coreMinChunkZ && chunkZ < this.coreMinChunkZ + this.coreChunksZ
                && area.contains(chunkX, chunkZ);
    }

    /**
     * Takes a saved chunk's blocks and heightmaps into the grid chunk and
     * marks it as past FEATURES.
     */
    public void adoptSaved(long packed, SeamWrites.Final saved) {
        // packed must lie inside the grid; getChunk gives null outside it.
        ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
        LevelChunkSection[] sections = chunk.getSections();
        // Sections get writable copies of the saved states and keep the grid chunk's biomes; the
        // saved containers stay unchanged. saved.states() needs at least as many entries as there
        // are sections.
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(
                    SeamWrites.writableCopy(saved.states()[i]), sections[i].getBiomes());
        }
        EnumSet<Heightmap.Types> missing = EnumSet.noneOf(Heightmap.Types.class);
        for (Heightmap.Types type : Heightmap.Types.values()) {
            long[] source = saved.heightmaps().get(type);
            if (source != null) {
                // Copy, so the saved array stays unchanged.
                chunk.setHeightmap(type, source.clone());
            } else {
                // A fresh heightmap stands in so that every type is set. The missing types are
                // then primed together from the adopted blocks.
                chunk.setHeightmap(type, new Heightmap(chunk, type).getRawData());
                missing.add(type);
            }
        }
        // Heightmaps the saved chunk lacked are computed from the blocks.
        if (!missing.isEmpty()) {
            Heightmap.primeHeightmaps(chunk, missing);
        }
        // Apply the merged writes to the heightmaps FEATURES keeps up to date.
        for (SeamWrites.Write write : saved.merged()) {
            for (Heightmap.Types type : ChunkStatus.FEATURES.heightmapsAfter()) {
                // & 15 turns world coordinates into chunk-local ones, negatives included: -1 & 15
                // = 15.
                chunk.getOrCreateHeightmapUnprimed(type).update(
                        write.x() & 15, write.y(), write.z() & 15, write.after());
            }
        }
        // Marked FEATURES as already past features. Recording it in adopted makes completeTerrain
        // and prepareFeatureInputs skip its terrain.
        chunk.setPersistedStatus(ChunkStatus.FEATURES);
        this.adopted.add(packed);
    }

    boolean isCore(long packed) {
        return isCore(ChunkPos.getX(packed), ChunkPos.getZ(packed));
    }

    /** Whether a saved chunk's state was taken in by {@link #adoptSaved}. */
    boolean isAdopted(long packed) {
        return this.adopted.contains(packed);
    }

    /**
     * Continues a saved chunk: adopts its blocks and takes its block entities,
     * entities, post-processing and ticks. False if the saved data cannot be
     * read.
     */
    public boolean continueSaved(long packed, CompoundTag stored, SeamWrites.Final blocks) {
        SerializableChunkData data;
        try {
            // Parsed before anything is adopted, so an unreadable chunk leaves the grid chunk as
            // it was.
            data = SerializableChunkData.parse(
                    this.level, this.level.palettedContainerFactory(), stored);
        } catch (RuntimeException unreadable) {
            data = null;
        }
        if (data == null) {
            return false;
        }
        adoptSaved(packed, blocks);
        ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
        for (CompoundTag blockEntity : data.blockEntities()) {
            chunk.setBlockEntityNbt(blockEntity);
        }
        for (CompoundTag entity : data.entities()) {
            chunk.addEntity(entity);
        }
        ShortList[] postProcessing = data.postProcessingSections();
        for (int i = 0; i < postProcessing.length; i++) {
            // Only non-empty post-processing lists are added.
            if (postProcessing[i] != null && !postProcessing[i].isEmpty()) {
                chunk.addPackedPostProcess(postProcessing[i], i);
            }
        }
        for (SavedTick<Block> tick : data.packedTicks().blocks()) {
            chunk.getBlockTicks().schedule(tick.unpack(0, 0));
        }
        for (SavedTick<Fluid> tick : data.packedTicks().fluids()) {
            chunk.getFluidTicks().schedule(tick.unpack(0, 0));
        }
        return true;
    }

    /** Chunks of the terrain box that get terrain. */
    public long[] getTerrainPositions() {
        LongArrayList positions = new LongArrayList((terrainMaxX() - terrainMinX() + 1)
                * (terrainMaxZ() - terrainMinZ() + 1));
        // Z-major order, unlike getCorePositions.
        for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
            for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                if (isTerrain(cx, cz)) {
                    positions.add(ChunkPos.pack(cx, cz));
                }
            }
        }
        return positions.toLongArray();
    }

    /** Chunks the features layer skips. */
    private LongSet featureSkip = LongSets.EMPTY_SET;

    public void setFeatureSkip(LongSet chunks) {
        this.featureSkip = chunks;
    }

    /** Encodes chunks in their current state. */
    public List<WorldChunkIO.EncodedChunk> encodePartGenerated(LongCollection positions, ExecutorService workerPool) {
        RegionFileVersion version = RegionFileVersion.VERSION_DEFLATE;
        List<CompletableFuture<WorldChunkIO.EncodedChunk>> futures = new ArrayList<>(positions.size());
        for (long packed : positions) {
            ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
            // The status is left as it is; each chunk is encoded on the pool.
            futures.add(CompletableFuture.supplyAsync(() -> {
                CompoundTag tag = SerializableChunkData.copyOf(this.level, chunk).write();
                FramedChunkBuffer framed = new FramedChunkBuffer(version.getId());
                try (DataOutputStream stream = new DataOutputStream(version.wrap(framed))) {
                    NbtIo.write(tag, stream);
                } catch (IOException e) {
                    throw new UncheckedIOException(String.format("Failed to encode chunk [%d, %d]",
                            chunk.getPos().x(), chunk.getPos().z()), e);
                }
                return new WorldChunkIO.EncodedChunk(chunk.getPos(), framed.frame());
            }, workerPool));
        }
        List<WorldChunkIO.EncodedChunk> encoded = new ArrayList<>(futures.size());
        // Joined in input order, so results follow positions. The first failed encode propagates
        // as a CompletionException.
        for (CompletableFuture<WorldChunkIO.EncodedChunk> future : futures) {
            encoded.add(future.join());
        }
        return encoded;
    }

    /** Encodes ring chunks as INITIALIZE_LIGHT, with the light they reached where there is any. */
    public List<WorldChunkIO.EncodedChunk> encodeRing(LongCollection positions, ExecutorService workerPool) {
        RegionFileVersion version = RegionFileVersion.VERSION_DEFLATE;
        // Read once, so every chunk in this call uses the same map even if lighting replaces it.
        Map<Long, GridLight.ChunkLight> reached = this.outsideLight;
        int bottom = this.lightEngine.getMinLightSection();
        List<CompletableFuture<WorldChunkIO.EncodedChunk>> futures = new ArrayList<>(positions.size());
        for (long packed : positions) {
            ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
            GridLight.ChunkLight light = reached.get(packed);
            futures.add(CompletableFuture.supplyAsync(() -> {
                // The status changes on the grid chunk itself, not only in the encoded copy.
                chunk.setPersistedStatus(ChunkStatus.INITIALIZE_LIGHT);
                CompoundTag tag = SerializableChunkData.copyOf(this.level, chunk).write();
                // A chunk that reached no light is written with null layers.
                SeamWrites.putLight(tag, light == null ? null : light.block(), light == null ? null : light.sky(),
                        bottom, false, false);
                FramedChunkBuffer framed = new FramedChunkBuffer(version.getId());
                try (DataOutputStream stream = new DataOutputStream(version.wrap(framed))) {
                    NbtIo.write(tag, stream);
                } catch (IOException e) {
                    throw new UncheckedIOException(String.format("Failed to encode chunk [%d, %d]",
                            chunk.getPos().x(), chunk.getPos().z()), e);
                }
                return new WorldChunkIO.EncodedChunk(chunk.getPos(), framed.frame());
            }, workerPool));
        }
        List<WorldChunkIO.EncodedChunk> encoded = new ArrayList<>(futures.size());
        for (CompletableFuture<WorldChunkIO.EncodedChunk> future : futures) {
            encoded.add(future.join());
        }
        return encoded;
    }

    /**
     * Copies the block states of terrain chunks outside the core and ring,
     * plus those in {@code keptCore}, for {@link #collectHaloWrites}.
     */
    public void snapshotHalo(LongSet keptCore) {
        this.haloSnapshot = new HashMap<>();
        for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
            for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                long pos = ChunkPos.pack(cx, cz);
                // && binds tighter than ||: terrain chunks that are neither core nor ring, plus
                // any in keptCore.
                if (isTerrain(cx, cz) && (!isCore(cx, cz) && !this.ring.contains(pos)
                        || keptCore.contains(pos))) {
                    ProtoChunk chunk = getChunk(cx, cz);
                    if (chunk != null) {
                        LevelChunkSection[] sections = chunk.getSections();
                        PalettedContainer<BlockState>[] copy = new PalettedContainer[sections.length];
                        for (int i = 0; i < sections.length; i++) {
                            // Copied, so later writes into the grid chunk show up in the diff.
                            copy[i] = sections[i].getStates().copy();
                        }
                        this.haloSnapshot.put(pos, copy);
                    }
                }
            }
        }
    }

    /** The blocks changed since {@link #snapshotHalo}, per chunk; drops the snapshot. */
    public Map<Long, List<SeamWrites.Write>> collectHaloWrites(ExecutorService workerPool) {
        // A concurrent map, because pool threads put the diffs. Chunks with no change get no
        // entry.
        Map<Long, List<SeamWrites.Write>> writes = new ConcurrentHashMap<>();
        if (this.haloSnapshot == null) {
            return writes;
        }
        List<CompletableFuture<?>> futures = new ArrayList<>(this.haloSnapshot.size());
        for (Map.Entry<Long, PalettedContainer<BlockState>[]> entry : this.haloSnapshot.entrySet()) {
            futures.add(CompletableFuture.runAsync(() -> {
                List<SeamWrites.Write> changed = diffHalo(entry.getKey(), entry.getValue());
                if (!changed.isEmpty()) {
                    writes.put(entry.getKey(), changed);
                }
            }, workerPool));
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        // The snapshot is dropped, so a second call returns an empty map.
        this.haloSnapshot = null;
        return writes;
    }

    private List<SeamWrites.Write> diffHalo(long packed, PalettedContainer<BlockState>[] before) {
        ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
        int minX = ChunkPos.getX(packed) << 4;
        int minZ = ChunkPos.getZ(packed) << 4;
        LevelChunkSection[] sections = chunk.getSections();
        List<SeamWrites.Write> writes = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < sections.length; i++) {
            PalettedContainer<BlockState> after = sections[i].getStates();
            // Section Y times 16 is the section's lowest block Y: section Y -4 starts at -64.
            int baseY = chunk.getSectionYFromSectionIndex(i) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState now = after.get(x, y, z);
                        BlockState was = before[i].get(x, y, z);
                        // Reference comparison is enough, because each block state is one shared
                        // instance.
                        if (now != was) {
                            pos.set(minX + x, baseY + y, minZ + z);
                            // Only the new state's block entity is recorded, and only when the new
                            // state has one.
                            CompoundTag blockEntity = now.hasBlockEntity()
                                    ? chunk.getBlockEntityNbtForSaving(pos, this.level.registryAccess()) : null;
                            writes.add(new SeamWrites.Write(minX + x, baseY + y, minZ + z, was, now, blockEntity));
                        }
                    }
                }
            }
        }
        return writes;
    }

    /**
     * Runs the lighting or features layer. Features run in phases so that no
     * two chunks of one phase are within two chunks of each other.
     */
    public void executePhased(ChunkLayer layer,
                              ExecutorService workerPool,
                              Runnable onChunkDone) {
        int minX = this.coreMinChunkX;
        int maxX = this.coreMinChunkX + this.coreChunksX - 1;
        int minZ = this.coreMinChunkZ;
        int maxZ = this.coreMinChunkZ + this.coreChunksZ - 1;
        
        if ( layer == ChunkLayer.LIGHTING ) {
             // Lighting uses its own phases and never reaches the spacing below.
             executeLighting(workerPool, onChunkDone);
             return;
        }

        if ( layer == ChunkLayer.FEATURES ) {
            // Runs before any features: missing terrain is made, and feature chunks without
            // terrain go into featureSkip.
            prepareFeatureInputs(workerPool);
        }

        // Spacing 3 gives 9 phases. Chunks of one phase differ by a multiple of 3 on each axis, so
        // they are at least three apart and their radius-1 neighbourhoods never overlap.
        int spacing = layer == ChunkLayer.FEATURES
                ? 3
                : 2;

        // Read once, so one call keeps one strategy.
        IntBinaryOperator groups = featureGroups;

        if ( layer == ChunkLayer.FEATURES && groups != null ) {
            executeFeaturesInGroups(groups, workerPool, onChunkDone);
        } else if ( layer == ChunkLayer.FEATURES && this.parallelFeatures && featuresByNeighbors ) {
            executeFeaturesByNeighbors(workerPool, onChunkDone);
        } else {
            for ( int phase = 0; phase < spacing * spacing; phase++ ) {
                List<CompletableFuture<?>> phaseFutures = new ArrayList<>();

                for (int cz = minZ; cz <= maxZ; cz++) {
                    for (int cx = minX; cx <= maxX; cx++) {
                        if ( phaseOf(cx, cz, spacing) != phase ) continue;

                        ProtoChunk chunk = this.getChunk(cx, cz);
                        if ( chunk == null ) continue;

                        if ( layer == ChunkLayer.FEATURES ) {
                            if ( this.featureSkip.contains(ChunkPos.pack(cx, cz)) ) continue;
                            if ( !placesFeatures(cx, cz) ) continue;

                            // Radius 1: features work on the 3x3 neighbourhood.
                            CompletableFuture<?> f = generateOnPool(
                                        ChunkStatus.FEATURES, workerPool, chunk, 1,
                                        this.parallelFeatures);
                            if (onChunkDone != null) f = f.thenRun(onChunkDone);
                            phaseFutures.add(f);
                        }
                    }
                }
                // Each phase finishes before the next starts.
                CompletableFuture.allOf(phaseFutures.toArray(new CompletableFuture[0])).join();
            }
        }
    }

    public void setLightOwnership(LongSet heldByServer, LongSet replaced) {
        this.lightHeld = heldByServer;
        this.lightReplaced = replaced;
    }

    /** Whether a chunk is in the core plus the terrain halo. */
    private boolean inTerrainBox(int chunkX, int chunkZ) {
        return chunkX >= terrainMinX() && chunkX <= terrainMaxX()
                && chunkZ >= terrainMinZ() && chunkZ <= terrainMaxZ();
    }

    /** Whether a chunk of the terrain box gets terrain. */
    private boolean isTerrain(int chunkX, int chunkZ) {
        if (!inTerrainBox(chunkX, chunkZ)) return false;
        LongSet used = this.needed;
        return used == null || used.contains(ChunkPos.pack(chunkX, chunkZ));
    }

    /**
     * Lights the terrain chunks the server does not hold (or whose light is
     * replaced): with {@link GridLight} when allowed, otherwise through the
     * server's light engine in four phases.
     */
    private void executeLighting(ExecutorService workerPool, Runnable onChunkDone) {
        List<ProtoChunk> lit = new ArrayList<>();
        List<ProtoChunk> unlit = new ArrayList<>();
        for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
            for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                if (!isTerrain(cx, cz)) continue;
                long pos = ChunkPos.pack(cx, cz);
                // The server lights the chunks it holds, unless their light is replaced.
                if (this.lightHeld.contains(pos) && !this.lightReplaced.contains(pos)) continue;
                ProtoChunk chunk = getChunk(cx, cz);
                if (chunk == null) continue;
                (dark(cx, cz) ? unlit : lit).add(chunk);
            }
        }

        // Set before any work, so dispose releases the light data even if lighting fails.
        this.lightStarted = true;
        // This flag gates chunkForLighting; the finally block clears it.
        this.lighting = true;
        try {
            // GridLight is used only when the server holds none of these chunks.
            if (this.lightHeld.isEmpty() && GridLight.enabled && WorldgenCompat.parallelLightAllowed()) {
                lightInParallel(lit, unlit, workerPool, onChunkDone);
                return;
            }
            List<CompletableFuture<?>> initFutures =
                    new ArrayList<>(lit.size() + unlit.size());
            for (ProtoChunk chunk : lit) {
                // Every chunk, dark ones included, is initialized before any LIGHT step, because
                // LIGHT reads its neighbours (radius 1).
                initFutures.add(generate(ChunkStatus.INITIALIZE_LIGHT, chunk, 0));
            }
            for (ProtoChunk chunk : unlit) {
                initFutures.add(generate(ChunkStatus.INITIALIZE_LIGHT, chunk, 0));
            }
            awaitLight(initFutures);
            // Four phases of a 2x2 pattern: chunks of one phase differ by a multiple of 2 on each
            // axis, so no two are adjacent. Only lit chunks get LIGHT; dark ones stay at
            // INITIALIZE_LIGHT.
            for (int phase = 0; phase < 4; phase++) {
                List<CompletableFuture<?>> phaseFutures = new ArrayList<>();
                for (ProtoChunk chunk : lit) {
                    ChunkPos pos = chunk.getPos();
                    if (phaseOf(pos.x(), pos.z(), 2) != phase) {
                        continue;
                    }
                    CompletableFuture<?> f = generate(ChunkStatus.LIGHT, chunk, 1);
                    // Progress is reported for core chunks only.
                    if (onChunkDone != null && isCore(pos.x(), pos.z())) {
                        f = f.thenRun(onChunkDone);
                    }
                    phaseFutures.add(f);
                }
                awaitLight(phaseFutures);
            }
            // Without setOutsideUnlit, no reached light is kept.
            if (this.outsideUnlit) {
                this.outsideLight = lightInServerEngine(lit, unlit);
            }
        } finally {
            this.lighting = false;
        }
    }

    /** Whether the light this chunk reached is kept: outside the area and past FEATURES. */
    private boolean keepsReachedLight(ProtoChunk chunk) {
        ChunkPos pos = chunk.getPos();
        return this.outsideUnlit && !area.contains(pos.x(), pos.z())
                && chunk.getPersistedStatus().isOrAfter(ChunkStatus.FEATURES);
    }

    /** Copies the server engine's light of the chunks whose reached light is kept. */
    private Map<Long, GridLight.ChunkLight> lightInServerEngine(
            List<ProtoChunk> lit, List<ProtoChunk> unlit) {
        Map<Long, GridLight.ChunkLight> reached = new HashMap<>();
        int bottom = this.lightEngine.getMinLightSection();
        int count = this.lightEngine.getLightSectionCount();
        for (List<ProtoChunk> list : List.of(lit, unlit)) {
            for (ProtoChunk chunk : list) {
                if (!keepsReachedLight(chunk)) {
                    continue;
                }
                DataLayer[] block = new DataLayer[count];
                DataLayer[] sky = new DataLayer[count];
                for (int i = 0; i < count; i++) {
                    SectionPos section = SectionPos.of(chunk.getPos(), bottom + i);
                    DataLayer b = this.lightEngine.getLayerListener(LightLayer.BLOCK)
                            .getDataLayerData(section);
                    DataLayer s = this.lightEngine.getLayerListener(LightLayer.SKY)
                            .getDataLayerData(section);
                    // Layers are copied; a section with no data stays null.
                    block[i] = b == null ? null : b.copy();
                    sky[i] = s == null ? null : s.copy();
                }
                reached.put(chunk.getPos().pack(), new GridLight.ChunkLight(chunk, block, sky));
            }
        }
        return reached;
    }

    /**
     * Computes the light with {@link GridLight} on the worker pool, then
     * queues the lit chunks' light into the server's engine.
     */
    private void lightInParallel(List<ProtoChunk> lit, List<ProtoChunk> unlit,
                                 ExecutorService workerPool, Runnable onChunkDone) {
        Long2ObjectOpenHashMap<ProtoChunk> byPos =
                new Long2ObjectOpenHashMap<>(lit.size() + unlit.size());
        LongOpenHashSet dark = new LongOpenHashSet(unlit.size());
        LongOpenHashSet reached = new LongOpenHashSet();
        for (ProtoChunk chunk : lit) {
            byPos.put(chunk.getPos().pack(), chunk);
            if (keepsReachedLight(chunk)) {
                reached.add(chunk.getPos().pack());
            }
        }
        for (ProtoChunk chunk : unlit) {
            long pos = chunk.getPos().pack();
            byPos.put(pos, chunk);
            dark.add(pos);
            if (keepsReachedLight(chunk)) {
                reached.add(pos);
            }
        }
        for (Map.Entry<Long, SeamWrites.Final> entry : this.lightRing.entrySet()) {
            long pos = entry.getKey();
            // A grid chunk takes precedence over saved blocks at the same position.
            if (byPos.containsKey(pos)) {
                continue;
            }
            // A chunk built from the saved blocks only.
            ProtoChunk chunk = new ProtoChunk(
                    ChunkPos.unpack(pos),
                    UpgradeData.EMPTY,
                    this.heights,
                    this.level.palettedContainerFactory(),
                    null);

            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                // The chunk gets the saved blocks and keeps its own new biome containers.
                sections[i] = new LevelChunkSection(
                        entry.getValue().states()[i], sections[i].getBiomes());
            }
            // Light sources come from the saved blocks just set, before GridLight reads the chunk.
            chunk.initializeLightSources();
            byPos.put(pos, chunk);
            if (this.lightRingDark.contains(pos)) {
                dark.add(pos);
            }
        }
        // Only lit grid chunks are handed to the server's engine. Dark, saved and outside chunks
        // only feed the computation.
        LongOpenHashSet own = new LongOpenHashSet(lit.size());
        for (ProtoChunk chunk : lit) {
            own.add(chunk.getPos().pack());
        }

        int minX = terrainMinX(), minZ = terrainMinZ(), maxX = terrainMaxX(), maxZ = terrainMaxZ();
        // Example: a box of 99..132 and a target at x = 135 widen maxX to 135.
        for (long pos : this.relightOutside) {
            minX = Math.min(minX, ChunkPos.getX(pos));
            minZ = Math.min(minZ, ChunkPos.getZ(pos));
            maxX = Math.max(maxX, ChunkPos.getX(pos));
            maxZ = Math.max(maxZ, ChunkPos.getZ(pos));
        }
        GridLight.Result result = GridLight.compute(this.level, byPos, dark, reached,
                minX, minZ, maxX, maxZ, workerPool);
        // outsideLight is replaced by the newly computed reached light.
        this.outsideLight = result.reached();

        List<GridLight.ChunkLight> computed = new ArrayList<>(result.lit().size());
        for (GridLight.ChunkLight light : result.lit()) {
            if (own.contains(light.chunk().getPos().pack())) computed.add(light);
        }

        // Copies of the relit chunks' light, taken before it is handed to the engine.
        if (!this.relight.isEmpty()) {
            Map<Long, GridLight.ChunkLight> relitCopies = new HashMap<>();
            for (GridLight.ChunkLight light : result.lit()) {
                long pos = light.chunk().getPos().pack();
                if (this.relight.contains(pos)) {
                    relitCopies.put(pos, copyOf(light));
                }
            }
            this.relit = relitCopies;
        }

        int bottom = this.lightEngine.getMinLightSection();
        List<CompletableFuture<?>> futures = new ArrayList<>(computed.size());
        for (GridLight.ChunkLight light : computed) {
            ProtoChunk chunk = light.chunk();
            var pos = chunk.getPos();
            this.lightEngine.retainData(pos, true);
            for (int i = 0; i < light.sky().length; i++) {
                SectionPos section = SectionPos.of(pos, bottom + i);
                // Empty block layers are not queued.
                DataLayer block = light.block()[i];
                if (block != null && !block.isEmpty()) {
                    this.lightEngine.queueSectionData(LightLayer.BLOCK, section, block);
                }
                if (light.sky()[i] != null) {
                    // sky layers are queued even when empty
                    this.lightEngine.queueSectionData(LightLayer.SKY, section, light.sky()[i]);
                }
            }
            chunk.setLightEngine(this.lightEngine);
            // LIGHT is set only after both the light initialization and the light pass have
            // completed.
            CompletableFuture<?> f = CompletableFuture.allOf(
                            this.lightEngine.initializeLight(chunk, true),
                            this.lightEngine.lightChunk(chunk, true))
                    .thenRun(() -> chunk.setPersistedStatus(ChunkStatus.LIGHT));
            if (onChunkDone != null && isCore(pos.x(), pos.z())) {
                f = f.thenRun(onChunkDone);
            }
            futures.add(f);
        }
        awaitLight(futures);
    }

    /** How long lighting may go without a chunk finishing before it counts as stalled. */
    private static final long LIGHT_STALL_NANOS = TimeUnit.MINUTES.toNanos(3);

    /** When set, features run group by group in ascending id; negative ids are skipped. */
    static volatile IntBinaryOperator featureGroups;

    private static void awaitLight(List<CompletableFuture<?>> futures) {
        CompletableFuture<Void> all = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        long done = -1;
        long progressAt = System.nanoTime();
        // Waits in five-second slices; a timeout only checks progress.
        for (; ; ) {
            try {
                all.get(5, TimeUnit.SECONDS);
                return;
            } catch (TimeoutException turn) {
                long finished = 0;
                for (CompletableFuture<?> future : futures) {
                    if (future.isDone()) finished++;
                }
                // done starts at -1, so the first timeout always counts as progress. The stall
                // error comes only after three minutes with no new finished future.
                if (finished != done) {
                    done = finished;
                    progressAt = System.nanoTime();
                } else if (System.nanoTime() - progressAt > LIGHT_STALL_NANOS) {
                    throw new IllegalStateException("Lighting stalled: no chunk's light finished for 3 minutes (" + done + " of "
                            + futures.size() + " done). The light engine may have failed; see the errors earlier in the log.");
                }
            } catch (InterruptedException shutdown) {
                // The interrupt flag is restored before failing.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while lighting", shutdown);
            } catch (ExecutionException failure) {
                // The cause is rewrapped the way join() throws it.
                throw new CompletionException(failure.getCause());
            }
        }
    }

    /** Runs features group by group, each group in nine phases. */
    private void executeFeaturesInGroups(IntBinaryOperator groups, ExecutorService workerPool, Runnable onChunkDone) {
        TreeSet<Integer> ids = new TreeSet<>();
        long[] featurePositions = getFeaturePositions();
        for (long packed : featurePositions) {
            // Group ids go into a sorted set, so groups run in ascending order, each finishing
            // before the next starts. The operator is called again in every phase, so it must
            // return the same id each time.
            ids.add(groups.applyAsInt(ChunkPos.getX(packed), ChunkPos.getZ(packed)));
        }
        for (int id : ids) {
            // Negative ids are never run.
            if (id < 0) {
                continue;
            }
            // Nine phases with spacing 3, as in executePhased.
            for (int phase = 0; phase < 9; phase++) {
                List<CompletableFuture<?>> futures = new ArrayList<>();
                for (long packed : featurePositions) {
                    int cx = ChunkPos.getX(packed);
                    int cz = ChunkPos.getZ(packed);
                    if (groups.applyAsInt(cx, cz) == id && phaseOf(cx, cz, 3) == phase
                            && !this.featureSkip.contains(packed)) {
                        CompletableFuture<?> f = generateOnPool(ChunkStatus.FEATURES, workerPool, getChunk(cx, cz), 1,
                                this.parallelFeatures);
                        futures.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
                    }
                }
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            }
        }
    }

    /** Runs each core feature chunk once its earlier-phase neighbours within two chunks are done. */
    static volatile boolean featuresByNeighbors = true;

    private void executeFeaturesByNeighbors(ExecutorService workerPool, Runnable onChunkDone) {
        int spacing = 3;
        long stageStart = System.nanoTime();
        long[][] took = new long[this.coreChunksX][this.coreChunksZ];
        CompletableFuture<?>[][] done = new CompletableFuture[this.coreChunksX][this.coreChunksZ];
        List<CompletableFuture<?>> all = new ArrayList<>(this.coreChunksX * this.coreChunksZ);
        for (int phase = 0; phase < spacing * spacing; phase++) {
            for (int z = 0; z < this.coreChunksZ; z++) {
                for (int x = 0; x < this.coreChunksX; x++) {
                    int cx = this.coreMinChunkX + x;
                    int cz = this.coreMinChunkZ + z;
                    if (phaseOf(cx, cz, spacing) != phase) {
                        continue;
                    }
                    ProtoChunk chunk = getChunk(cx, cz);
                    if (chunk == null) {
                        continue;
                    }
                    if (this.featureSkip.contains(ChunkPos.pack(cx, cz)) || !placesFeatures(cx, cz)) {
                        // A skipped chunk gets a finished future so its later neighbours do not
                        // wait on it; its time stays 0.
                        done[x][z] = CompletableFuture.completedFuture(null);
                        continue;
                    }
                    List<CompletableFuture<?>> before = new ArrayList<>(16);
                    // A chunk waits on every core neighbour in the 5x5 window that has an earlier
                    // phase. Same-phase chunks are three apart and never share a window. So any
                    // two chunks within two of each other run one after the other, with no barrier
                    // between phases.
                    for (int dz = -2; dz <= 2; dz++) {
                        for (int dx = -2; dx <= 2; dx++) {
                            int nx = x + dx;
                            int nz = z + dz;
                            // Phases are visited in order, so the futures of earlier phases
                            // already exist; done is null only where the grid has no chunk.
                            if (nx >= 0 && nz >= 0 && nx < this.coreChunksX && nz < this.coreChunksZ
                                    && phaseOf(cx + dx, cz + dz, spacing) < phase && done[nx][nz] != null) {
                                before.add(done[nx][nz]);
                            }
                        }
                    }
                    int ix = x;
                    int iz = z;
                    CompletableFuture<?> f = CompletableFuture.allOf(before.toArray(new CompletableFuture[0]))
                            .thenApplyAsync(ignored -> {
                                long started = System.nanoTime();
                                try {
                                    return generate(ChunkStatus.FEATURES, chunk, 1);
                                } finally {
                                    // The time of the generate call on the worker, recorded even
                                    // if it throws.
                                    took[ix][iz] = System.nanoTime() - started;
                                }
                            }, workerPool).thenCompose(Function.identity());
                    done[x][z] = f;
                    all.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
                }
            }
        }
        CompletableFuture.allOf(all.toArray(new CompletableFuture[0])).join();
        // Built only after every chunk has finished.
        this.featureDiagnostics = featureStats(took, stageStart, spacing);
    }

    private volatile String featureDiagnostics = "";

    public String getFeatureDiagnostics() {
        return this.featureDiagnostics;
    }

    /**
     * Worker load, the shortest possible time in neighbour order, and the
     * slowest chunk of a features stage.
     */
    private String featureStats(long[][] took, long stageStart, int spacing) {
        double wall = (System.nanoTime() - stageStart) / 1E09;
        long busy = 0L;
        long slowest = 0L;
        ChunkPos slowestPos = null;
        long[][] finish = new long[this.coreChunksX][this.coreChunksZ];
        long longest = 0L;
        for (int phase = 0; phase < spacing * spacing; phase++) {
            for (int z = 0; z < this.coreChunksZ; z++) {
                for (int x = 0; x < this.coreChunksX; x++) {
                    int cx = this.coreMinChunkX + x;
                    int cz = this.coreMinChunkZ + z;
                    if (phaseOf(cx, cz, spacing) != phase) {
                        continue;
                    }
                    long start = 0L;
                    for (int dz = -2; dz <= 2; dz++) {
                        for (int dx = -2; dx <= 2; dx++) {
                            int nx = x + dx;
                            int nz = z + dz;
                            if (nx >= 0 && nz >= 0 && nx < this.coreChunksX && nz < this.coreChunksZ
                                    && phaseOf(cx + dx, cz + dz, spacing) < phase) {
                                // Replays the same dependencies: a chunk starts when its latest
                                // earlier-phase neighbour finishes. Example: a phase 0 chunk takes
                                // 1s and its phase 1 neighbour 2s, so the neighbour finishes at 3s
                                // and longest is at least 3s.
                                start = Math.max(start, finish[nx][nz]);
                            }
                        }
                    }
                    finish[x][z] = start + took[x][z];
                    longest = Math.max(longest, finish[x][z]);
                    busy += took[x][z];
                    if (took[x][z] > slowest) {
                        slowest = took[x][z];
                        slowestPos = new ChunkPos(cx, cz);
                    }
                }
            }
        }
        // Busy is total chunk time over wall time times workers: 40s of work in 10s on 8 workers
        // is 50%.
        int threads = Math.max(1, this.workerThreads);
        return String.format(Locale.ROOT,
                "features: busy %.0f%% of %d workers, neighbor-order minimum %.1fs, slowest chunk %.2fs %s",
                busy / 1E09 / (wall * threads) * 100.0, threads,
                longest / 1E09, slowest / 1E09, slowestPos);
    }

    private int workerThreads = Runtime.getRuntime().availableProcessors();

    public void setWorkerThreads(int threads) {
        this.workerThreads = threads;
    }

    static int phaseOf(int chunkX, int chunkZ, int spacing) {
        // floorMod keeps phases non-negative: phaseOf(-1, 4, 3) = 2 + 3 * 1 = 5. The range is 0 to
        // spacing * spacing - 1.
        return Math.floorMod(chunkX, spacing) + spacing * Math.floorMod(chunkZ, spacing);
    }

    /** Runs SPAWN for the core chunks not in {@code skip} and counts the spawned entities. */
    public void executeSpawn(ExecutorService workerPool, LongSet skip, Runnable onChunkDone) {
        List<CompletableFuture<?>> futures = new ArrayList<>(getCoreTotalChunks());
        for (long packed : getCorePositions()) {
            if (skip.contains(packed)) {
                continue;
            }
            ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
            // Runs on the calling thread; each chunk's entity count is added after its step.
            CompletableFuture<?> f = generate(ChunkStatus.SPAWN, chunk, 1)
                    .thenRun(() -> this.spawnedEntities.add(chunk.getEntities().size()));
            if (onChunkDone != null) {
                f = f.thenRun(onChunkDone);
            }
            futures.add(f);
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    public long getSpawnedEntities() {
        return this.spawnedEntities.sum();
    }

    /** Marks the core chunks not in {@code skip} FULL and encodes them with their entities. */
    public List<WorldChunkIO.EncodedChunk> encodeForSaving(ExecutorService workerPool, LongSet skip,
                                                           Runnable onChunkDone) {
        RegionFileVersion version = RegionFileVersion.VERSION_DEFLATE;
        List<CompletableFuture<WorldChunkIO.EncodedChunk>> futures = new ArrayList<>(getCoreTotalChunks());
        for (long packed : getCorePositions()) {
            if (skip.contains(packed)) {
                continue;
            }
            ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
            // The status is set on the calling thread before the encode is queued.
            chunk.setPersistedStatus(ChunkStatus.FULL);
            futures.add(CompletableFuture.supplyAsync(() -> {
                long started = System.nanoTime();
                // Dummies are resolved before serializing, so they are saved as real block
                // entities or not at all.
                promoteDummyBlockEntities(chunk);
                CompoundTag tag = SerializableChunkData.copyOf(this.level, chunk).write();
                if (!chunk.getEntities().isEmpty()) {
                    ListTag entities = new ListTag();
                    // Entities are written only when there are any.
                    entities.addAll(chunk.getEntities());
                    tag.put("entities", entities);
                }
                FramedChunkBuffer framed = new FramedChunkBuffer(version.getId());
                try (DataOutputStream stream = new DataOutputStream(version.wrap(framed))) {
                    NbtIo.write(tag, stream);
                } catch (IOException e) {
                    throw new UncheckedIOException(String.format("Failed to encode chunk [%d, %d]",
                            chunk.getPos().x(), chunk.getPos().z()), e);
                }
                this.encodeNanos.add(System.nanoTime() - started);
                this.encodedChunks.increment();
                if (onChunkDone != null) {
                    // Progress is reported from the worker once the chunk is encoded.
                    onChunkDone.run();
                }
                return new WorldChunkIO.EncodedChunk(chunk.getPos(), framed.frame());
            }, workerPool));
        }
        List<WorldChunkIO.EncodedChunk> encoded = new ArrayList<>(futures.size());
        for (CompletableFuture<WorldChunkIO.EncodedChunk> future : futures) {
            encoded.add(future.join());
        }
        return encoded;
    }

    /**
     * Replaces pending "DUMMY" block entity data with real block entities
     * where the block has one, and drops it otherwise. Returns how many were
     * replaced.
     */
    static int promoteDummyBlockEntities(ProtoChunk chunk) {
        int promoted = 0;
        // Iterates over a copy, because setBlockEntity and removeBlockEntity change the map during
        // the loop.
        for (Map.Entry<BlockPos, CompoundTag> pending : List.copyOf(chunk.getBlockEntityNbts().entrySet())) {
            // A missing id reads as "" and does not count as a dummy.
            if (!"DUMMY".equals(pending.getValue().getStringOr("id", ""))) {
                continue;
            }
            BlockPos pos = pending.getKey();
            // A position that already has a real block entity keeps it.
            if (chunk.getBlockEntity(pos) != null) {
                continue;
            }
            BlockState state = chunk.getBlockState(pos);
            BlockEntity blockEntity = state.hasBlockEntity() && state.getBlock() instanceof EntityBlock block
                    ? block.newBlockEntity(pos, state) : null;
            if (blockEntity != null) {
                chunk.setBlockEntity(blockEntity);
                promoted++;
                continue;
            }
            chunk.removeBlockEntity(pos);
        }
        return promoted;
    }

    public String getEncodeDiagnostics() {
        long count = this.encodedChunks.sum();
        if (count == 0L) {
            return "Saving: no new chunks to encode.";
        }
        // Nanoseconds over count * 1e6 gives milliseconds per chunk.
        return String.format(Locale.ROOT, "Saving worker time/chunk: serialize+deflate=%.2fms",
                this.encodeNanos.sum() / (count * 1E06));
    }

    /**
     * On the server thread, updates the light engine's status for grid chunks
     * the chunk map does not have; completes once the engine's pending tasks
     * are done.
     */
    private CompletableFuture<Void> releaseLightData() {
        long[] positions = new long[this.gridChunksX * this.gridChunksZ];
        int index = 0;
        for (int gx = 0; gx < this.gridChunksX; gx++) {
            for (int gz = 0; gz < this.gridChunksZ; gz++) {
                positions[index++] = ChunkPos.pack(this.gridMinChunkX + gx, this.gridMinChunkZ + gz);
            }
        }
        ThreadedLevelLightEngineInvoker invoker = (ThreadedLevelLightEngineInvoker) lightEngine;
        CompletableFuture<Void> released = new CompletableFuture<>();
        // The chunk map and the light engine are touched only on the server thread.
        this.level.getServer().execute(() -> {
            try {
                ChunkMapAccessor map = (ChunkMapAccessor) this.level.getChunkSource().chunkMap;
                for (long pos : positions) {
                    // Chunks the chunk map has, visible or updating, are left to it.
                    if (map.pregen$getVisibleChunk(pos) != null || map.pregen$getUpdatingChunk(pos) != null) continue;
                    invoker.callUpdateChunkStatus(new ChunkPos(ChunkPos.getX(pos), ChunkPos.getZ(pos)));
                }
                // released completes whether or not waiting on the pending tasks failed.
                lightEngine.waitForPendingTasks(this.gridMinChunkX, this.gridMinChunkZ)
                        .whenComplete((ignored, failure) -> released.complete(null));
                // The update is scheduled after the wait is registered.
                lightEngine.tryScheduleUpdate();
            } catch (Throwable failure) {
                released.completeExceptionally(failure);
                // The future fails as well, so the caller of dispose sees the error.
                throw failure;
            }
        });
        return released;
    }

    /**
     * Cancels the head, unregisters the grid and drops its chunks. The future
     * completes once the light data is released (at once if lighting never
     * started).
     */
    public CompletableFuture<Void> dispose() {
        // Head steps are stopped and waited for before the chunks are dropped.
        cancelHead();
        // Unregistered before the chunks are dropped, so static lookups stop finding this grid.
        activeGrids.remove(this);
        if (currentGrid == this) currentGrid = null;
        CompletableFuture<Void> lightReleased = CompletableFuture.completedFuture(null);
        // Checked while chunks is still set; a second dispose finds it null and releases nothing.
        if (this.chunks != null && this.lightStarted) {
            lightReleased = releaseLightData();
        }
        this.fallbackChunks.clear();
        this.holders = null;
        if (this.chunks != null) {
            for (int gx = 0; gx < this.gridChunksX; gx++) {
                for (int gz = 0; gz < this.gridChunksZ; gz++) {
                    this.chunks[gx][gz] = null;
                }
            }
            this.chunks = null;
        }
        return lightReleased;
    }

    /** The terrain box: the core plus {@link #TERRAIN_HALO}. */
    private int terrainMinX() { return this.coreMinChunkX - TERRAIN_HALO; }
    /**
     * Inclusive bounds: a core starting at chunk 100, 32 wide, gives a box of 99..132.
     */
    private int terrainMaxX() { return this.coreMinChunkX + this.coreChunksX - 1 + TERRAIN_HALO; }
    private int terrainMinZ() { return this.coreMinChunkZ - TERRAIN_HALO; }
    private int terrainMaxZ() { return this.coreMinChunkZ + this.coreChunksZ - 1 + TERRAIN_HALO; }
}
