/* Stand-in of the game's ThreadedLevelLightEngine: a simple real sky and block light, kept per light section. */
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;

import java.util.*;
import java.util.concurrent.*;

import net.minecraft.core.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.lighting.LayerLightEventListener;

public class ThreadedLevelLightEngine {
    private static final int W = 48;

    private final ServerChunkCache chunkSource;
    private final LevelHeightAccessor heights;
    private final Map<Long, DataLayer> sky = new ConcurrentHashMap<>();
    private final Map<Long, DataLayer> block = new ConcurrentHashMap<>();
    private final Set<Long> lit = ConcurrentHashMap.newKeySet();
    private final Set<Long> pendingChecks = ConcurrentHashMap.newKeySet();
    private final List<CompletableFuture<Void>> waiters = new CopyOnWriteArrayList<>();
    private final Object updateLock = new Object();
    private final ThreadLocal<Scratch> scratch;

    public ThreadedLevelLightEngine(ServerChunkCache chunkSource, LevelHeightAccessor heights) {
        this.chunkSource = chunkSource;
        this.heights = heights;
        this.scratch = ThreadLocal.withInitial(() -> new Scratch(W * W * getLightSectionCount() * 16));
    }

    public int getMinLightSection() {
        return heights.getMinSectionY() - 1;
    }

    public int getLightSectionCount() {
        return heights.getSectionsCount() + 2;
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        Map<Long, DataLayer> data = layer == LightLayer.SKY ? sky : block;
        return new LayerLightEventListener() {
            @Override
            public DataLayer getDataLayerData(SectionPos section) {
                return data.get(section.asLong());
            }

            @Override
            public int getLightValue(BlockPos pos) {
                DataLayer layer = data.get(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
                return layer == null ? 0 : layer.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
            }
        };
    }

    /**
     * Does nothing here; the game's engine uses it to keep or release a chunk's stored light data.
     */
    public void retainData(ChunkPos pos, boolean retain) {
    }

    public void queueSectionData(LightLayer layer, SectionPos section, DataLayer data) {
        Map<Long, DataLayer> map = layer == LightLayer.SKY ? sky : block;
        if (data == null) {
            map.remove(section.asLong());
        } else {
            map.put(section.asLong(), data);
            lit.add(ChunkPos.pack(section.x(), section.z()));
        }
    }

    public CompletableFuture<ChunkAccess> initializeLight(ChunkAccess chunk, boolean lighted) {
        if (!lighted) {
            drop(chunk.getPos());
        }
        return CompletableFuture.completedFuture(chunk);
    }

    public CompletableFuture<ChunkAccess> lightChunk(ChunkAccess chunk, boolean lighted) {
        // Light is computed at once on the caller here, over the chunk and its eight neighbours;
        // the game's engine queues the work for its light thread.
        try {
            if (!lighted) {
                compute(chunk);
            }
            chunk.setLightCorrect(true);
            return CompletableFuture.completedFuture(chunk);
        } catch (RuntimeException failure) {
            return CompletableFuture.failedFuture(failure);
        }
    }

    public void checkBlock(BlockPos pos) {
        // Only the chunk column is noted; the next tryScheduleUpdate relights the lit chunks
        // around it in full, rather than updating from that block as the game does.
        pendingChecks.add(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
    }

    public boolean hasLightWork() {
        return !pendingChecks.isEmpty();
    }

    public CompletableFuture<?> waitForPendingTasks(int chunkX, int chunkZ) {
        // The chunk coordinates are ignored: the future completes once no check is pending
        // anywhere.
        CompletableFuture<Void> done = new CompletableFuture<>();
        waiters.add(done);
        if (pendingChecks.isEmpty()) {
            synchronized (updateLock) {
                waiters.remove(done);
                done.complete(null);
            }
        }
        return done;
    }

    public void tryScheduleUpdate() {
        synchronized (updateLock) {
            Set<Long> affected = new java.util.HashSet<>();
            for (Long packed : List.copyOf(pendingChecks)) {
                pendingChecks.remove(packed);
                int x = ChunkPos.getX(packed), z = ChunkPos.getZ(packed);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (lit.contains(ChunkPos.pack(x + dx, z + dz))) {
                            affected.add(ChunkPos.pack(x + dx, z + dz));
                        }
                    }
                }
            }
            for (long packed : affected) {
                LightChunk chunk = chunkSource.getChunkForLighting(ChunkPos.getX(packed), ChunkPos.getZ(packed));
                if (chunk != null) {
                    compute(chunk);
                }
            }
            for (CompletableFuture<Void> waiter : waiters) {
                waiters.remove(waiter);
                waiter.complete(null);
            }
        }
    }

    private void updateChunkStatus(ChunkPos pos) {
        if (chunkSource.chunkMap.has(pos.pack())) {
            return;
        }
        drop(pos);
    }

    private void drop(ChunkPos pos) {
        for (int i = 0; i < getLightSectionCount(); i++) {
            long section = SectionPos.asLong(pos.x(), getMinLightSection() + i, pos.z());
            sky.remove(section);
            block.remove(section);
        }
        lit.remove(pos.pack());
    }

    private static final class Scratch {
        final byte[] opacity, emission, skyLight, blockLight;
        final IntArrayFIFOQueue queue = new IntArrayFIFOQueue();

        Scratch(int cells) {
            opacity = new byte[cells];
            emission = new byte[cells];
            skyLight = new byte[cells];
            blockLight = new byte[cells];
        }
    }

    // A missing neighbour counts as solid and dark.
    private void compute(LightChunk center) {
        ChunkPos pos = center.getPos();
        int count = getLightSectionCount();
        int bottom = getMinLightSection();
        int ny = count * 16;
        Scratch s = scratch.get();
        java.util.Arrays.fill(s.opacity, (byte) 0);
        java.util.Arrays.fill(s.emission, (byte) 0);
        java.util.Arrays.fill(s.skyLight, (byte) 0);
        java.util.Arrays.fill(s.blockLight, (byte) 0);
        boolean[] present = new boolean[9];
        for (int cx = 0; cx < 3; cx++) {
            for (int cz = 0; cz < 3; cz++) {
                LightChunk chunk = cx == 1 && cz == 1 ? center
                        : chunkSource.getChunkForLighting(pos.x() + cx - 1, pos.z() + cz - 1);
                present[cx * 3 + cz] = chunk != null;
                if (chunk == null) {
                    for (int y = 0; y < ny; y++) {
                        for (int z = 0; z < 16; z++) {
                            int row = index(cx * 16, y, cz * 16 + z);
                            java.util.Arrays.fill(s.opacity, row, row + 16, (byte) 15);
                        }
                    }
                    continue;
                }
                LevelChunkSection[] sections = chunk.getSections();
                for (int i = 0; i < sections.length; i++) {
                    LevelChunkSection section = sections[i];
                    if (section == null || section.hasOnlyAir()) {
                        continue;
                    }
                    int baseY = (i + 1) * 16; // block section i is light section i + 1
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                BlockState state = section.getBlockState(x, y, z);
                                int at = index(cx * 16 + x, baseY + y, cz * 16 + z);
                                s.opacity[at] = (byte) state.getLightBlock();
                                s.emission[at] = (byte) state.getLightEmission();
                            }
                        }
                    }
                }
            }
        }
        // Sky: 15 from above, unchanged straight down until a block that blocks light.
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < W; z++) {
                if (!present[(x >> 4) * 3 + (z >> 4)]) {
                    continue;
                }
                for (int y = ny - 1; y >= 0; y--) {
                    int at = index(x, y, z);
                    if (s.opacity[at] != 0) {
                        break;
                    }
                    s.skyLight[at] = 15;
                    s.queue.enqueue(at);
                }
            }
        }
        spread(s, s.skyLight, ny);
        for (int at = 0; at < s.emission.length; at++) {
            if (s.emission[at] > 0) {
                s.blockLight[at] = s.emission[at];
                s.queue.enqueue(at);
            }
        }
        spread(s, s.blockLight, ny);
        for (int i = 0; i < count; i++) {
            DataLayer skyLayer = new DataLayer();
            DataLayer blockLayer = new DataLayer();
            boolean anyBlock = false;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        int at = index(16 + x, i * 16 + y, 16 + z);
                        skyLayer.set(x, y, z, s.skyLight[at]);
                        if (s.blockLight[at] != 0) {
                            blockLayer.set(x, y, z, s.blockLight[at]);
                            anyBlock = true;
                        }
                    }
                }
            }
            long section = SectionPos.asLong(pos.x(), bottom + i, pos.z());
            sky.put(section, skyLayer);
            if (anyBlock) {
                block.put(section, blockLayer);
            } else {
                block.remove(section);
            }
        }
        lit.add(pos.pack());
    }

    private static void spread(Scratch s, byte[] light, int ny) {
        IntArrayFIFOQueue queue = s.queue;
        while (!queue.isEmpty()) {
            int at = queue.dequeueInt();
            int level = light[at];
            if (level <= 1) {
                continue;
            }
            int x = at % W, z = (at / W) % W, y = at / (W * W);
            if (x > 0) raise(s, light, queue, at - 1, level);
            if (x < W - 1) raise(s, light, queue, at + 1, level);
            if (z > 0) raise(s, light, queue, at - W, level);
            if (z < W - 1) raise(s, light, queue, at + W, level);
            if (y > 0) raise(s, light, queue, at - W * W, level);
            if (y < ny - 1) raise(s, light, queue, at + W * W, level);
        }
    }

    private static void raise(Scratch s, byte[] light, IntArrayFIFOQueue queue, int at, int from) {
        int value = from - 1 - s.opacity[at];
        if (value > light[at]) {
            light[at] = (byte) value;
            queue.enqueue(at);
        }
    }

    private static int index(int x, int y, int z) {
        return (y * W + z) * W + x;
    }
}
