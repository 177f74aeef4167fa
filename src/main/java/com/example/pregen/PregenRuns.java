package com.example.pregen;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The running server and its levels, and the pregeneration runs started on them. */
public final class PregenRuns {

    /** The running server, set when it starts and cleared when it stops; read from any thread. */
    public static volatile MinecraftServer server;

    /** The run going now, or null; at most one runs at a time. */
    private static volatile Run current;

    private PregenRuns() {}

    /** The loaded level of that dimension id, separate worlds included, or null. */
    public static ServerLevel level(MinecraftServer server, String dimensionId) {
        for (ServerLevel level : levels(server)) {
            if (level.dimension().identifier().toString().equals(dimensionId)) {
                return level;
            }
        }
        return null;
    }

    /** Every loaded level, separate worlds included. */
    public static Iterable<ServerLevel> levels(MinecraftServer server) {
        return server.getAllLevels();
    }

    /** Clears the server when it stops, once the run going on it has ended. */
    public static void serverStopping() {
        Run run = current;
        if (run != null) {
            run.stopped = true;
            // The run needs the server thread to release its grid, so it is only waited for from
            // another thread.
            if (!run.server.isSameThread()) {
                try {
                    run.thread.join(TimeUnit.MINUTES.toMillis(1));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        server = null;
    }

    /** Starts pregenerating the chunks within {@code radius} of the source's chunk; null dimension: the source's. */
    static synchronized int start(CommandSourceStack source, int radius, String dimension) {
        if (current != null) {
            source.sendFailure(Component.literal("A pregeneration run is already going; stop it first."));
            return 0;
        }
        ServerLevel level = dimension == null ? source.getLevel() : level(source.getServer(), dimension);
        if (level == null) {
            source.sendFailure(Component.literal("Dimension " + dimension + " is not loaded."));
            return 0;
        }
        int x = SectionPos.blockToSectionCoord((int) Math.floor(source.getPosition().x()));
        int z = SectionPos.blockToSectionCoord((int) Math.floor(source.getPosition().z()));
        // Read at each start, so the config file (see PreGenMod.init) or a test can set it.
        ChunkBatchPlan plan = new ChunkBatchPlan(x, z, radius, Integer.getInteger("fastpregen.batchChunks", 32));
        Run run = new Run(source, level, plan);
        current = run;
        String started = String.format(Locale.ROOT, "Pregenerating %d chunks of %s around [%d, %d] in %d batches.",
                plan.chunks(), run.dimension, x, z, plan.batches.size());
        source.sendSuccess(() -> Component.literal(started), true);
        run.thread.start();
        return 1;
    }

    /** Stops the run going: its current batch is dropped. */
    static int stop(CommandSourceStack source) {
        Run run = current;
        if (run == null) {
            source.sendFailure(Component.literal("No pregeneration run is going."));
            return 0;
        }
        run.stopped = true;
        source.sendSuccess(() -> Component.literal("Stopping the pregeneration run of " + run.dimension + "."), true);
        return 1;
    }

    /** Tells the run's dimension, batch, chunks saved and time elapsed. */
    static int status(CommandSourceStack source) {
        Run run = current;
        String status = run == null ? "No pregeneration run is going." : String.format(Locale.ROOT,
                "Pregenerating %s: batch %d of %d, %d of %d chunks saved, %ds elapsed.", run.dimension, run.batch,
                run.plan.batches.size(), run.saved, run.plan.chunks(), run.seconds());
        source.sendSuccess(() -> Component.literal(status), false);
        return 1;
    }

    /** One run: its batches one after the other on its own thread, the grids' work on a pool of worker threads. */
    private static final class Run implements Runnable {
        final CommandSourceStack source;
        final MinecraftServer server;
        final ServerLevel level;
        final String dimension;
        final ChunkBatchPlan plan;
        final SeamWrites seams = new SeamWrites();
        final Thread thread = new Thread(this, "pregen-run");
        final long started = System.nanoTime();
        volatile boolean stopped;
        volatile int batch;
        volatile int saved;

        Run(CommandSourceStack source, ServerLevel level, ChunkBatchPlan plan) {
            this.source = source;
            this.server = source.getServer();
            this.level = level;
            this.dimension = level.dimension().identifier().toString();
            this.plan = plan;
            this.thread.setDaemon(true);
        }

        long seconds() {
            return TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - this.started);
        }

        /** Sends a line to the source on the server thread. */
        void tell(String message) {
            this.server.execute(() -> this.source.sendSuccess(() -> Component.literal(message), true));
        }

        /** Ends the batch when the run was stopped; also the grids' progress callback. */
        void check() {
            if (this.stopped) {
                throw new CancellationException("The run was stopped");
            }
        }

        @Override
        public void run() {
            int threads = Runtime.getRuntime().availableProcessors();
            AtomicInteger count = new AtomicInteger();
            ExecutorService pool = Executors.newFixedThreadPool(threads, task -> {
                // Worker threads, so the grid hooks serve them grid chunks.
                Thread worker = new InMemoryChunkGrid.WorkerThread(task, "pregen-worker-" + count.incrementAndGet());
                worker.setDaemon(true);
                return worker;
            });
            String failed = null;
            try {
                WorldChunkIO io = WorldChunkIO.forLevel(this.level);
                for (ChunkBatchPlan.Batch next : this.plan.batches) {
                    check();
                    this.batch++;
                    runBatch(next, io, pool, threads);
                }
            } catch (Throwable failure) {
                if (!this.stopped) {
                    failed = "Pregeneration of " + this.dimension + " failed in batch " + this.batch + ": " + failure;
                    PreGenMod.LOGGER.error("[PreGen] " + failed, failure);
                }
            } finally {
                pool.shutdownNow();
                try {
                    pool.awaitTermination(1, TimeUnit.MINUTES);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
                // Cleared before the last line, so a start that follows it is accepted.
                current = null;
            }
            SeamWrites s = this.seams;
            if (failed != null) {
                String message = failed;
                this.server.execute(() -> this.source.sendFailure(Component.literal(message)));
            } else if (this.stopped) {
                tell(String.format(Locale.ROOT, "Pregeneration of %s stopped in batch %d of %d: %d of %d chunks saved.",
                        this.dimension, this.batch, this.plan.batches.size(), this.saved, this.plan.chunks()));
            } else {
                tell(String.format(Locale.ROOT, "Pregenerated %s: %d of %d chunks saved in %ds. Seams: carried %d,"
                                + " merged %d, pending %d, joined %d, imported %d, continued %d, ring saved %d, border saved %d.",
                        this.dimension, this.saved, this.plan.chunks(), seconds(), s.carriedForward(), s.mergedBack(),
                        s.pendingChunks(), s.joinedExisting(), s.importedWrites(), s.continued(), s.ringChunksSaved(),
                        s.borderChunksSaved()));
            }
        }

        /** The steps of one batch, in order: load the box, sort its chunks, terrain, features, light and save, clean up. */
        private void runBatch(ChunkBatchPlan.Batch b, WorldChunkIO io, ExecutorService pool, int threads) throws Exception {
            // 1. The core is the batch grown by one chunk on every side, the terrain box one more.
            LongArrayList box = new LongArrayList();
            Long2ObjectOpenHashMap<CompletableFuture<Optional<CompoundTag>>> loads = new Long2ObjectOpenHashMap<>();
            for (int z = b.minZ() - 2; z <= b.maxZ() + 2; z++) {
                for (int x = b.minX() - 2; x <= b.maxX() + 2; x++) {
                    box.add(ChunkPos.pack(x, z));
                    // All loads start before any is joined.
                    loads.put(ChunkPos.pack(x, z), io.load(ChunkPos.pack(x, z)));
                }
            }
            LongOpenHashSet held = new LongOpenHashSet(WorldChunkIO.findHeldByServer(this.level, box).join());
            Long2ObjectOpenHashMap<CompoundTag> stored = new Long2ObjectOpenHashMap<>();
            for (long pos : box) {
                loads.get(pos).join().ifPresent(tag -> stored.put(pos, tag));
            }
            ChunkBatchPlan.Batch core = new ChunkBatchPlan.Batch(b.minX() - 1, b.minZ() - 1, b.maxX() + 1, b.maxZ() + 1);

            InMemoryChunkGrid grid = new InMemoryChunkGrid(this.level, core.minX() * 16, core.minZ() * 16,
                    core.maxX() - core.minX() + 1, core.maxZ() - core.minZ() + 1,
                    WorldgenCompat.fusedTerrainAllowed(), true);
            InMemoryChunkGrid.setCurrentGrid(grid);
            try {
                grid.setWorkerThreads(threads);
                steps(b, core, box, held, stored, grid, io, pool);
            } finally {
                // The light data is released on the server thread; a stopping server may never run it.
                grid.dispose().completeOnTimeout(null, 1, TimeUnit.MINUTES).join();
            }
            tell(String.format(Locale.ROOT, "Batch %d of %d: %d of %d chunks saved | %s%s%s | %s", this.batch,
                    this.plan.batches.size(), this.saved, this.plan.chunks(), grid.getTerrainDiagnostics(),
                    part(grid.getTerrainNeedDiagnostics()), part(grid.getFeatureDiagnostics()),
                    grid.getEncodeDiagnostics()));
        }

        private static String part(String diagnostics) {
            return diagnostics.isBlank() ? "" : " | " + diagnostics;
        }

        private void steps(ChunkBatchPlan.Batch b, ChunkBatchPlan.Batch core, LongArrayList box, LongOpenHashSet held,
                           Long2ObjectOpenHashMap<CompoundTag> stored, InMemoryChunkGrid grid, WorldChunkIO io,
                           ExecutorService pool) throws Exception {
            SeamWrites seams = this.seams;
            int minSection = this.level.getMinSectionY();
            int sections = this.level.getSectionsCount();
            Runnable progress = this::check;
            // 2-3. Sort the chunks: held ones are left to the server, saved FULL ones adopted, stored
            // ones past terrain continued (in the batch) or merged into (outside the plan).
            LongOpenHashSet area = new LongOpenHashSet();
            LongOpenHashSet ring = new LongOpenHashSet();
            LongOpenHashSet adopted = new LongOpenHashSet();
            LongOpenHashSet keptCore = new LongOpenHashSet();
            for (long pos : box) {
                int x = ChunkPos.getX(pos);
                int z = ChunkPos.getZ(pos);
                CompoundTag tag = stored.get(pos);
                ChunkStatus status = tag == null ? null : SeamWrites.storedStatus(tag);
                if (held.contains(pos) || status == ChunkStatus.FULL) {
                    if (b.contains(x, z)) {
                        seams.markHandled(pos, false);
                    }
                    if (held.contains(pos)) {
                        continue;
                    }
                    seams.markExisting(pos);
                    SeamWrites.Final saved = SeamWrites.readBackAlways ? null : seams.finalOf(pos);
                    if (saved == null && (saved = SeamWrites.finalFromStored(tag, minSection, sections)) != null) {
                        seams.keepFinal(pos, saved, minSection);
                    }
                    if (saved != null) {
                        grid.adoptSaved(pos, saved);
                        adopted.add(pos);
                        if (core.contains(x, z)) {
                            keptCore.add(pos);
                        }
                    }
                } else if (b.contains(x, z)) {
                    SeamWrites.Final blocks = status != null && status.isOrAfter(ChunkStatus.FEATURES)
                            ? SeamWrites.finalFromStored(tag, minSection, sections, ChunkStatus.FEATURES) : null;
                    if (blocks != null && grid.continueSaved(pos, tag, blocks)) {
                        seams.countContinued();
                    }
                    area.add(pos);
                } else if (!this.plan.generates(x, z) && status != null && status.isOrAfter(ChunkStatus.FEATURES)) {
                    seams.markExisting(pos);
                } else if (!this.plan.generates(x, z) && core.contains(x, z) && (tag == null || status != null)) {
                    // Not stored, or stored part-generated (often by an earlier batch): features
                    // must reach every neighbour of a saved chunk.
                    ring.add(pos);
                }
            }
            LongOpenHashSet lit = new LongOpenHashSet(adopted);
            for (long pos : box) {
                if (this.plan.generates(ChunkPos.getX(pos), ChunkPos.getZ(pos))) {
                    lit.add(pos);
                }
            }
            grid.setArea((x, z) -> area.contains(ChunkPos.pack(x, z)));
            grid.setRing(ring);
            grid.setOutsideUnlit(lit);
            grid.setLightOwnership(held, LongSets.EMPTY_SET);
            // Continued chunks count as generated here, so they are lit with the rest.
            LongOpenHashSet generate = new LongOpenHashSet(area);
            generate.addAll(ring);
            grid.setTerrainNeed(generate, adopted::contains);

            // 4. Structures and terrain, then the stored and pending writes.
            grid.executeLayer(ChunkLayer.STRUCTURES, pool, progress);
            grid.executeLayer(ChunkLayer.TERRAIN_PIPELINE, pool, progress);
            for (long pos : box) {
                ProtoChunk chunk = grid.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos));
                if (!SeamWrites.enabled || held.contains(pos) || adopted.contains(pos)
                        || !chunk.getPersistedStatus().isOrAfter(ChunkStatus.TERRAIN)) {
                    continue;
                }
                CompoundTag tag = stored.get(pos);
                boolean inPlan = this.plan.generates(ChunkPos.getX(pos), ChunkPos.getZ(pos));
                // A ring chunk is saved over its stored one, so it takes all of the stored writes.
                if (tag != null && (!seams.storedWasRead(pos) || ring.contains(pos))
                        && (inPlan ? SeamWrites.joinStoredChunks : SeamWrites.importStoredChunks)
                        && SeamWrites.storedStatus(tag) == ChunkStatus.TERRAIN) {
                    seams.importStored(pos, SeamWrites.diffStored(tag, chunk));
                    seams.markStoredRead(pos);
                }
                // Chunks saved by this batch take their writes; the others get a copy so features
                // see them while they stay pending for their own batch.
                SeamWrites.applyToGenerating(chunk,
                        area.contains(pos) || ring.contains(pos) ? seams.take(pos) : seams.peek(pos));
            }

            // 5. Features; their writes into saved chunks are merged into the stored ones.
            if (SeamWrites.enabled) {
                grid.snapshotHalo(keptCore);
            }
            grid.executePhased(ChunkLayer.FEATURES, pool, progress);
            if (SeamWrites.enabled) {
                List<WorldChunkIO.EncodedChunk> merged = new ArrayList<>();
                for (var ready : seams.route(grid.collectHaloWrites(pool), this.plan, held::contains).entrySet()) {
                    CompoundTag tag = stored.get((long) ready.getKey());
                    if (tag != null && SeamWrites.applyToSaved(tag, ready.getValue())) {
                        merged.add(new WorldChunkIO.EncodedChunk(ChunkPos.unpack(ready.getKey()), WorldChunkIO.encode(tag)));
                    }
                }
                check();
                io.write(merged);
            }

            // 6. Light, spawn and save; then the ring unfinished and the border part-generated.
            grid.executePhased(ChunkLayer.LIGHTING, pool, progress);
            grid.executeSpawn(pool, LongSets.EMPTY_SET, progress);
            List<WorldChunkIO.EncodedChunk> full = grid.encodeForSaving(pool, LongSets.EMPTY_SET, progress);
            check();
            io.write(full);
            this.saved += full.size();
            for (long pos : area) {
                seams.markHandled(pos, true);
            }
            for (long pos : area) {
                if (seams.hasUnhandledNeighbor(pos, this.plan)) {
                    seams.keepFinal(pos, grid.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos)));
                }
            }
            if (!ring.isEmpty()) {
                io.write(grid.encodeRing(ring, pool));
                seams.countRingSaved(ring.size());
                ring.forEach(seams::markExisting);
            }
            LongArrayList border = new LongArrayList();
            for (long pos : box) {
                ProtoChunk chunk = grid.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos));
                CompoundTag tag = stored.get(pos);
                if (!this.plan.generates(ChunkPos.getX(pos), ChunkPos.getZ(pos)) && !ring.contains(pos)
                        && !held.contains(pos) && !adopted.contains(pos) && !seams.isMergeable(pos)
                        && seams.hasPending(pos) && chunk.getPersistedStatus().isOrAfter(ChunkStatus.TERRAIN)
                        && (tag == null || SeamWrites.storedStatus(tag) == ChunkStatus.TERRAIN)) {
                    // Lit as a dark neighbour it may have gone past terrain; it has no features yet.
                    chunk.setPersistedStatus(ChunkStatus.TERRAIN);
                    border.add(pos);
                }
            }
            if (!border.isEmpty()) {
                io.write(grid.encodePartGenerated(border, pool));
                seams.countBorderSaved(border.size());
                border.forEach(seams::markExisting);
            }
            // 7. Drop what no later batch needs.
            seams.pruneFinals(this.plan);
        }
    }
}
