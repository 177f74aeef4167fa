/* Stand-in of the game's PalettedContainer Strategy: the cube's size (16^3 block states, 4^3 biomes) and cell order. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.IdMap;

public record Strategy<T>(int bitsPerAxis) {
    public static <T> Strategy<T> createForBlockStates(IdMap<T> registry) { return new Strategy<>(4); }
    public static <T> Strategy<T> createForBiomes(IdMap<T> registry) { return new Strategy<>(2); }
    public int size() { return 1 << (bitsPerAxis * 3); }

    public int getIndex(int x, int y, int z) {
        int mask = (1 << bitsPerAxis) - 1;
        return ((y & mask) << bitsPerAxis | (z & mask)) << bitsPerAxis | (x & mask);
    }
}
