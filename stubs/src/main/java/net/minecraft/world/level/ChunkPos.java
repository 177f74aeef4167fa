/* Stand-in of the game's ChunkPos: a chunk's coordinates; packs into a long (x low, z high). */
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public long pack() { return pack(x, z); }
    public static long pack(int x, int z) { return (x & 0xFFFFFFFFL) | ((long) z << 32); }
    public static int getX(long packed) { return (int) packed; }
    public static int getZ(long packed) { return (int) (packed >> 32); }
    public static ChunkPos unpack(long packed) { return new ChunkPos(getX(packed), getZ(packed)); }
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public int getMaxBlockX() { return (x << 4) + 15; }
    public int getMaxBlockZ() { return (z << 4) + 15; }
    public String toString() { return "[" + x + ", " + z + "]"; }
}
