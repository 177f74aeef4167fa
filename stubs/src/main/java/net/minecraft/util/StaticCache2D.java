/* Stand-in of the game's StaticCache2D: a fixed square of values around a centre, filled once at creation. */
package net.minecraft.util;

import java.util.function.Consumer;

public final class StaticCache2D<T> {
    @FunctionalInterface
    public interface Factory<T> {
        T get(int x, int z);
    }

    private final int minX;
    private final int minZ;
    private final int size;
    private final Object[] values;

    private StaticCache2D(int centerX, int centerZ, int radius, Factory<T> factory) {
        this.minX = centerX - radius;
        this.minZ = centerZ - radius;
        this.size = radius * 2 + 1;
        this.values = new Object[size * size];
        for (int dz = 0; dz < size; dz++) {
            for (int dx = 0; dx < size; dx++) {
                values[dz * size + dx] = factory.get(minX + dx, minZ + dz);
            }
        }
    }

    public static <T> StaticCache2D<T> create(int centerX, int centerZ, int radius, Factory<T> factory) {
        return new StaticCache2D<>(centerX, centerZ, radius, factory);
    }

    public boolean contains(int x, int z) {
        return x >= minX && z >= minZ && x < minX + size && z < minZ + size;
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int z) {
        if (!contains(x, z)) {
            throw new IllegalArgumentException("[" + x + ", " + z + "] is outside the cache");
        }
        return (T) values[(z - minZ) * size + (x - minX)];
    }

    @SuppressWarnings("unchecked")
    public void forEach(Consumer<T> action) {
        for (Object value : values) {
            action.accept((T) value);
        }
    }

    public <R> StaticCache2D<R> map(PositionedFunction<T, R> function) {
        int radius = size / 2;
        return create(minX + radius, minZ + radius, radius, (x, z) -> function.apply(x, z, get(x, z)));
    }

    @FunctionalInterface
    public interface PositionedFunction<T, R> {
        R apply(int x, int z, T value);
    }
}
