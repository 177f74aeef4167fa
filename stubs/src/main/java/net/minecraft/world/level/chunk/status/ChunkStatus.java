/* Stand-in of the game's ChunkStatus: the generation statuses in order, and the heightmaps each keeps. */
package net.minecraft.world.level.chunk.status;

import java.util.EnumSet;
import net.minecraft.world.level.levelgen.Heightmap.Types;

public enum ChunkStatus {
    STRUCTURE_STARTS(false), STRUCTURE_REFERENCES(false), BIOMES(false), TERRAIN(false),
    FEATURES(true), INITIALIZE_LIGHT(true), LIGHT(true), SPAWN(true), FULL(true);

    private final EnumSet<Types> heightmapsAfter;

    ChunkStatus(boolean afterFeatures) {
        heightmapsAfter = afterFeatures ? EnumSet.of(Types.OCEAN_FLOOR, Types.WORLD_SURFACE, Types.MOTION_BLOCKING, Types.MOTION_BLOCKING_NO_LEAVES)
                : EnumSet.of(Types.OCEAN_FLOOR_WG, Types.WORLD_SURFACE_WG);
    }

    public static ChunkStatus byName(String name) {
        for (ChunkStatus status : values()) if (status.getName().equals(name.replaceFirst("^minecraft:", ""))) return status;
        // An unknown name gives STRUCTURE_STARTS here, where the game falls back to its EMPTY
        // status.
        return STRUCTURE_STARTS;
    }

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    public ChunkStatus getParent() { return values()[Math.max(0, ordinal() - 1)]; }
    public boolean isOrAfter(ChunkStatus other) { return ordinal() >= other.ordinal(); }
    public EnumSet<Types> heightmapsAfter() { return heightmapsAfter; }
    public String toString() { return "minecraft:" + getName(); }
}
