package com.example.pregen;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;

/**
 * The grid's own light computation: block and sky light of many chunks at once, spread the game's
 * way across chunk borders, without the server's light engine.
 *
 * <p>Light comes down from the sky unchanged through blocks that block no light, and spreads in
 * every direction losing one level per block plus the light the entered block blocks. Each chunk
 * spreads its light on its own on the worker pool and hands what crosses its borders to its
 * neighbours; rounds repeat until no light crosses any more. Every cell ends at the brightest
 * level any source reaches it with, so the result does not depend on the order or the number of
 * threads.
 */
final class GridLight {
    /** Light grids with GridLight at all; otherwise the server's engine lights them. */
    static volatile boolean enabled = true;

    /** Light of one chunk; index {@code i} is light section {@code getMinLightSection() + i}, null where none reached. */
    record ChunkLight(ProtoChunk chunk, DataLayer[] block, DataLayer[] sky) { }

    /** The light of the lit (not dark) chunks, and of the chunks asked for as reached. */
    record Result(List<ChunkLight> lit, Map<Long, ChunkLight> reached) { }

    /** Neighbour offsets by direction: -x, +x, -z, +z; {@code d ^ 1} is the opposite direction. */
    private static final int[] DX = {-1, 1, 0, 0}, DZ = {0, 0, -1, 1};

    /** A section of full light, copied for every such section (open sky is mostly these). */
    private static final DataLayer FULL = new DataLayer();

    static {
        for (int i = 0; i < 4096; i++) FULL.set(i & 15, i >> 8, (i >> 4) & 15, 15);
    }

    private GridLight() { }

    /**
     * Lights the chunks of {@code byPos} inside the inclusive chunk bounds. A chunk in {@code dark}
     * seeds no light but receives what spreads in; chunks outside the bounds take no part.
     */
    static Result compute(ServerLevel level, Long2ObjectMap<ProtoChunk> byPos, LongSet dark, LongSet reached,
                          int minX, int minZ, int maxX, int maxZ, ExecutorService workerPool) {
        ThreadedLevelLightEngine engine = level.getChunkSource().getLightEngine();
        int bottom = engine.getMinLightSection(), sections = engine.getLightSectionCount();
        // Sorted positions, so the result lists come in the same order every time.
        long[] keys = byPos.keySet().toLongArray();
        Arrays.sort(keys);
        Long2ObjectOpenHashMap<Node> nodes = new Long2ObjectOpenHashMap<>(keys.length);
        List<Node> all = new ArrayList<>(keys.length);
        for (long pos : keys) {
            int x = ChunkPos.getX(pos), z = ChunkPos.getZ(pos);
            if (x < minX || x > maxX || z < minZ || z > maxZ) continue;
            Node node = new Node(pos, byPos.get(pos), dark.contains(pos), sections);
            nodes.put(pos, node);
            all.add(node);
        }
        for (Node node : all) {
            for (int d = 0; d < 4; d++) {
                node.next[d] = nodes.get(ChunkPos.pack(ChunkPos.getX(node.pos) + DX[d], ChunkPos.getZ(node.pos) + DZ[d]));
            }
        }
        parallel(all, node -> node.scan(bottom), workerPool);
        spread(all, true, workerPool);
        spread(all, false, workerPool);

        List<ChunkLight> lit = new ArrayList<>(all.size());
        Map<Long, ChunkLight> reachedLight = new HashMap<>();
        for (Node node : all) {
            ChunkLight light = new ChunkLight(node.chunk, node.block, node.sky);
            if (!node.dark) lit.add(light);
            // Lit layers go to the server's engine, so a reached lit chunk keeps its own copies.
            if (reached.contains(node.pos)) {
                reachedLight.put(node.pos, node.dark ? light : new ChunkLight(node.chunk, copy(node.block), copy(node.sky)));
            }
        }
        return new Result(lit, reachedLight);
    }

    /** Each nibble the brighter of the two: the stored light never dims. */
    static byte[] brighter(byte[] stored, byte[] computed) {
        byte[] merged = stored.clone();
        for (int i = 0; i < Math.min(stored.length, computed.length); i++) {
            int a = stored[i], b = computed[i];
            merged[i] = (byte) (Math.max(a & 0x0F, b & 0x0F) | Math.max(a & 0xF0, b & 0xF0));
        }
        return merged;
    }

    /** Seeds one kind of light, then spreads it in rounds until no light crosses a chunk border. */
    private static void spread(List<Node> all, boolean sky, ExecutorService pool) {
        parallel(all, node -> node.seed(sky), pool);
        for (;;) {
            parallel(all, node -> node.propagate(sky), pool);
            boolean crossed = false;
            for (Node node : all) {
                for (IntArrayList out : node.out) crossed |= !out.isEmpty();
            }
            if (!crossed) break;
            parallel(all, Node::receive, pool);
        }
        parallel(all, node -> node.finish(sky), pool);
    }

    /** Runs the work for every chunk on the pool and waits for all of it. */
    private static void parallel(List<Node> nodes, Consumer<Node> work, ExecutorService pool) {
        CompletableFuture<?>[] futures = new CompletableFuture<?>[nodes.size()];
        for (int i = 0; i < futures.length; i++) {
            Node node = nodes.get(i);
            futures[i] = CompletableFuture.runAsync(() -> work.accept(node), pool);
        }
        CompletableFuture.allOf(futures).join();
    }

    private static DataLayer[] copy(DataLayer[] layers) {
        DataLayer[] copy = new DataLayer[layers.length];
        for (int i = 0; i < layers.length; i++) copy[i] = layers[i] == null ? null : layers[i].copy();
        return copy;
    }

    /**
     * One chunk of the computation. A cell is {@code y << 8 | z << 4 | x}, with y counted from the
     * bottom of the lowest light section, so cell {@code >>> 12} is the light section index.
     */
    private static final class Node {
        final long pos;
        final ProtoChunk chunk;
        final boolean dark;
        final int sections, height;
        final Node[] next = new Node[4];
        /** The light each cell's block blocks, per light section; null where nothing blocks light. */
        byte[][] opacity;
        /** Emitting blocks as {@code cell << 4 | emission}. */
        final IntArrayList emitters = new IntArrayList();
        /** Per column {@code z << 4 | x}: the lowest y of full sky light; the height for a dark chunk. */
        final int[] top = new int[256];
        /** The light being spread, one level a cell, and the cells to spread from by level. */
        byte[] light;
        final IntArrayList[] queue = new IntArrayList[16];
        /** Light crossing into each neighbour, as {@code cell << 4 | level} in the neighbour's cells. */
        final IntArrayList[] out = new IntArrayList[4];
        DataLayer[] block, sky;

        Node(long pos, ProtoChunk chunk, boolean dark, int sections) {
            this.pos = pos;
            this.chunk = chunk;
            this.dark = dark;
            this.sections = sections;
            this.height = sections * 16;
            for (int i = 0; i < 16; i++) queue[i] = new IntArrayList();
            for (int d = 0; d < 4; d++) out[d] = new IntArrayList();
        }

        int opacity(int cell) {
            byte[] section = opacity[cell >>> 12];
            return section == null ? 0 : section[cell & 4095];
        }

        /** Reads the light blocking and the emitters of the blocks, and where the sky reaches down. */
        void scan(int bottom) {
            opacity = new byte[sections][];
            LevelChunkSection[] blocks = chunk.getSections();
            int first = chunk.getMinSectionY() - bottom;
            for (int j = 0; j < blocks.length; j++) {
                int s = first + j;
                LevelChunkSection section = blocks[j];
                if (s < 0 || s >= sections || section == null || section.hasOnlyAir()) continue;
                PalettedContainer<BlockState> states = section.getStates();
                // Sections of only see-through, dark blocks need no look at each block.
                if (!states.maybeHas(state -> state.getLightBlock() != 0 || state.getLightEmission() != 0)) continue;
                byte[] blocking = new byte[4096];
                boolean any = false;
                for (int i = 0; i < 4096; i++) {
                    BlockState state = states.get(i & 15, i >> 8, (i >> 4) & 15);
                    blocking[i] = (byte) Math.min(state.getLightBlock(), 15);
                    any |= blocking[i] != 0;
                    int emission = Math.min(state.getLightEmission(), 15);
                    if (emission > 0 && !dark) emitters.add((s << 12 | i) << 4 | emission);
                }
                if (any) opacity[s] = blocking;
            }
            for (int c = 0; c < 256; c++) {
                int y = height;
                // A dark chunk has no sky of its own.
                while (!dark && y > 0 && opacity((y - 1) << 8 | c) == 0) y--;
                top[c] = y;
            }
        }

        /** The sky top of a column, here or in a neighbour (0 for none: nothing to light there). */
        int topAt(int x, int z) {
            Node node = x < 0 ? next[0] : x > 15 ? next[1] : z < 0 ? next[2] : z > 15 ? next[3] : this;
            return node == null ? 0 : node.top[(z & 15) << 4 | (x & 15)];
        }

        /** Sets the light this chunk makes itself and queues the cells it spreads from. */
        void seed(boolean sky) {
            light = new byte[height << 8];
            if (dark) return;
            if (!sky) {
                for (int i = 0; i < emitters.size(); i++) {
                    int cell = emitters.getInt(i) >>> 4, level = emitters.getInt(i) & 15;
                    if (level > light[cell]) raise(cell, level);
                }
                return;
            }
            for (int c = 0; c < 256; c++) {
                int t = top[c], x = c & 15, z = c >> 4;
                for (int y = t; y < height; y++) light[y << 8 | c] = 15;
                // Only full cells next to a column that is lower (or darker) have anywhere to spread,
                // and the lowest one spreads down.
                int reach = Math.max(Math.max(topAt(x - 1, z), topAt(x + 1, z)), Math.max(topAt(x, z - 1), topAt(x, z + 1)));
                for (int y = t; y < Math.min(height, Math.max(t + 1, reach)); y++) queue[15].add(y << 8 | c);
            }
        }

        private void raise(int cell, int level) {
            light[cell] = (byte) level;
            if (level > 1) queue[level].add(cell);
        }

        /** Spreads the queued light inside this chunk, brightest first, and collects what crosses out. */
        void propagate(boolean sky) {
            for (int level = 15; level > 1; level--) {
                IntArrayList cells = queue[level];
                // Full sky light going down stays in this list, so its size is read each turn.
                for (int i = 0; i < cells.size(); i++) {
                    int cell = cells.getInt(i);
                    if (light[cell] != level) continue;
                    int x = cell & 15, z = (cell >> 4) & 15, y = cell >>> 8;
                    if (y > 0) offer(cell - 256, level, sky && level == 15);
                    if (y < height - 1) offer(cell + 256, level, false);
                    if (x > 0) offer(cell - 1, level, false); else send(0, cell + 15, level);
                    if (x < 15) offer(cell + 1, level, false); else send(1, cell - 15, level);
                    if (z > 0) offer(cell - 16, level, false); else send(2, cell + 240, level);
                    if (z < 15) offer(cell + 16, level, false); else send(3, cell - 240, level);
                }
                cells.clear();
            }
        }

        private void offer(int cell, int level, boolean skyDown) {
            int blocking = opacity(cell);
            int value = skyDown && blocking == 0 ? 15 : level - 1 - blocking;
            if (value > light[cell]) raise(cell, value);
        }

        private void send(int d, int cell, int level) {
            Node to = next[d];
            if (to == null) return;
            int value = level - 1 - to.opacity(cell);
            if (value > 0) out[d].add(cell << 4 | value);
        }

        /** Takes the light the neighbours sent into this chunk. */
        void receive() {
            for (int d = 0; d < 4; d++) {
                if (next[d] == null) continue;
                IntArrayList in = next[d].out[d ^ 1];
                for (int i = 0; i < in.size(); i++) {
                    int cell = in.getInt(i) >>> 4, level = in.getInt(i) & 15;
                    if (level > light[cell]) raise(cell, level);
                }
                in.clear();
            }
        }

        private boolean full(int s) {
            for (int i = s << 12; i < (s + 1) << 12; i++) {
                if (light[i] != 15) return false;
            }
            return true;
        }

        /** Turns the spread light into layers, null for sections with no light. */
        void finish(boolean sky) {
            DataLayer[] layers = new DataLayer[sections];
            for (int s = 0; s < sections; s++) {
                if (full(s)) {
                    layers[s] = FULL.copy();
                    continue;
                }
                for (int i = 0; i < 4096; i++) {
                    int level = light[s << 12 | i];
                    if (level == 0) continue;
                    if (layers[s] == null) layers[s] = new DataLayer();
                    layers[s].set(i & 15, i >> 8, (i >> 4) & 15, level);
                }
            }
            light = null;
            if (sky) this.sky = layers; else this.block = layers;
        }
    }
}
