/* Stand-in of the game's QuartPos: coordinates of 4-block biome cells. */
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {}

    public static int fromBlock(int block) { return block >> 2; }
    public static int toBlock(int quart) { return quart << 2; }
    public static int fromSection(int section) { return section << 2; }
}
