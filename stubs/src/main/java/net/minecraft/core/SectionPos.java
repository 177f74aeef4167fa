/* Stand-in of the game's SectionPos: a 16-block cube's position; packs into a long (22 bits x, 22 bits z, 20 bits y). */
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(ChunkPos chunk, int y) { return new SectionPos(chunk.x(), y, chunk.z()); }
    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
    public long asLong() { return asLong(x, y, z); }
    public static long asLong(int x, int y, int z) { return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | (y & 0xFFFFFL); }
    public static int blockToSectionCoord(int block) { return block >> 4; }
}
