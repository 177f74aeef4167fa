/* Stand-in of the game's LevelHeightAccessor: a level's height range and its 16-block sections. */
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinY();

    int getHeight();

    default int getMaxY() { return getMinY() + getHeight() - 1; }
    default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }
    default int getMinSectionY() { return getMinY() >> 4; }
    default int getSectionsCount() { return (getMaxY() >> 4) - getMinSectionY() + 1; }
    default int getSectionIndex(int blockY) { return (blockY >> 4) - getMinSectionY(); }
    default int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSectionY(); }
    default int getSectionYFromSectionIndex(int index) { return index + getMinSectionY(); }

    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            public int getMinY() { return minY; }
            public int getHeight() { return height; }
        };
    }
}
