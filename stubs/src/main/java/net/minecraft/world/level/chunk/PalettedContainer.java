/* Stand-in of the game's PalettedContainer: a 16^3 (or 4^3) cube of values as a palette plus packed indices. */
package net.minecraft.world.level.chunk;

import com.mojang.serialization.*;
import java.util.*;
import java.util.function.Predicate;

public class PalettedContainer<T> {
    private final Strategy<T> strategy;
    private final List<T> palette; // grows only, so it may hold values no cell has any more
    private int shift; // log2 of the bits per index (0 to 4); -1 while the palette has one value and there are no indices
    private long[] data;

    public PalettedContainer(T value, Strategy<T> strategy) {
        this(strategy, new ArrayList<>(List.of(value)), -1, null);
    }

    private PalettedContainer(Strategy<T> strategy, List<T> palette, int shift, long[] data) {
        this.strategy = strategy;
        this.palette = palette;
        this.shift = shift;
        this.data = data;
    }

    public T get(int x, int y, int z) { return palette.get(indexAt(strategy.getIndex(x, y, z))); }
    public void set(int x, int y, int z, T value) { getAndSet(x, y, z, value); }
    public T getAndSetUnchecked(int x, int y, int z, T value) { return getAndSet(x, y, z, value); }
    public boolean maybeHas(Predicate<T> predicate) { return palette.stream().anyMatch(predicate); }
    public PalettedContainer<T> copy() { return new PalettedContainer<>(strategy, new ArrayList<>(palette), shift, data == null ? null : data.clone()); }

    /**
     * No threading check here, unlike the game's container, whose getAndSet fails when two threads
     * use one container at once.
     */
    public T getAndSet(int x, int y, int z, T value) {
        int cell = strategy.getIndex(x, y, z);
        int id = palette.indexOf(value);
        if (id < 0) {
            palette.add(value);
            id = palette.size() - 1;
            if (shiftFor(palette.size()) != shift) repack(palette.size(), i -> indexAt(i));
        }
        int old = indexAt(cell);
        if (old != id) store(cell, id);
        return palette.get(old);
    }

    private int indexAt(int cell) {
        if (shift < 0) return 0;
        int perLong = 6 - shift;
        return (int) (data[cell >> perLong] >>> ((cell & ((1 << perLong) - 1)) << shift)) & ((1 << (1 << shift)) - 1);
    }

    private void store(int cell, int id) {
        int perLong = 6 - shift;
        int offset = (cell & ((1 << perLong) - 1)) << shift;
        data[cell >> perLong] = data[cell >> perLong] & ~(((1L << (1 << shift)) - 1) << offset) | ((long) id << offset);
    }

    private void repack(int paletteSize, java.util.function.IntUnaryOperator ids) {
        int[] all = new int[strategy.size()];
        for (int i = 0; i < all.length; i++) all[i] = ids.applyAsInt(i);
        shift = shiftFor(paletteSize);
        data = shift < 0 ? null : new long[all.length >> (6 - shift)];
        if (shift >= 0) for (int i = 0; i < all.length; i++) store(i, all[i]);
    }

    /**
     * Widths here are only 1, 2, 4, 8 or 16 bits, where the game picks other widths (at least 4
     * bits for block states, and widths that need not be powers of two), so the same palette gives
     * a data array of another length.
     */
    private static int shiftFor(int paletteSize) {
        int shift = paletteSize <= 1 ? -1 : 0;
        while (shift >= 0 && (1 << (1 << shift)) < paletteSize) shift++;
        return shift;
    }

    // {palette: [values in order of first use], data: [longs]}, indices packed in 1 to 16 bits from the low end.
    public static <T> Codec<PalettedContainer<T>> codecRW(Codec<T> codec, Strategy<T> strategy, T defaultValue) {
        return new Codec<>() {
            public <D> DataResult<D> encodeStart(DynamicOps<D> ops, PalettedContainer<T> container) {
                int[] remap = new int[container.palette.size()];
                Arrays.fill(remap, -1);
                PalettedContainer<T> used = new PalettedContainer<>(strategy, new ArrayList<>(), -1, null);
                int[] ids = new int[strategy.size()];
                for (int i = 0; i < ids.length; i++) {
                    int old = container.indexAt(i);
                    if (remap[old] < 0) {
                        remap[old] = used.palette.size();
                        used.palette.add(container.palette.get(old));
                    }
                    ids[i] = remap[old];
                }
                used.repack(used.palette.size(), i -> ids[i]);
                List<D> palette = new ArrayList<>();
                for (T value : used.palette) {
                    DataResult<D> encoded = codec.encodeStart(ops, value);
                    if (!encoded.isSuccess()) return encoded;
                    palette.add(encoded.getOrThrow());
                }
                Map<String, D> map = new LinkedHashMap<>();
                map.put("palette", ops.createList(palette));
                if (used.data != null) map.put("data", ops.createList(Arrays.stream(used.data).mapToObj(ops::createLong).toList()));
                return DataResult.success(ops.createMap(map));
            }

            public <D> DataResult<PalettedContainer<T>> parse(DynamicOps<D> ops, D input) {
                return ops.getMap(input).flatMap(map -> decode(ops, map, codec, strategy, defaultValue));
            }
        };
    }

    private static <T, D> DataResult<PalettedContainer<T>> decode(DynamicOps<D> ops, Map<String, D> map, Codec<T> codec, Strategy<T> strategy, T defaultValue) {
        List<T> palette = new ArrayList<>();
        // A missing palette field gives a container of the default value here, where the game's
        // codec reports an error.
        for (D entry : map.containsKey("palette") ? ops.getList(map.get("palette")).result().orElse(List.of()) : List.<D>of()) {
            DataResult<T> value = codec.parse(ops, entry);
            if (!value.isSuccess()) return DataResult.error(value.error().get());
            palette.add(value.getOrThrow());
        }
        if (palette.size() <= 1) return DataResult.success(new PalettedContainer<>(palette.isEmpty() ? defaultValue : palette.get(0), strategy));
        int shift = shiftFor(palette.size());
        List<D> words = map.containsKey("data") ? ops.getList(map.get("data")).result().orElse(List.of()) : List.of();
        long[] data = new long[strategy.size() >> (6 - shift)];
        if (words.size() != data.length) return DataResult.error("Invalid data length " + words.size() + ", expected " + data.length);
        for (int i = 0; i < data.length; i++) {
            DataResult<Number> word = ops.getNumberValue(words.get(i));
            if (!word.isSuccess()) return DataResult.error(word.error().get());
            data[i] = word.getOrThrow().longValue();
        }
        PalettedContainer<T> container = new PalettedContainer<>(strategy, palette, shift, data);
        for (int i = 0; i < strategy.size(); i++) {
            if (container.indexAt(i) >= palette.size()) return DataResult.error("Palette index out of range at " + i);
        }
        return DataResult.success(container);
    }
}
