/* Stand-in of the game's Heightmap: per column, the y just above the top block of a kind (256 plain entries, y - minY). */
package net.minecraft.world.level.levelgen;

import java.util.*;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.*;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    /**
     * This stub keeps one plain long per column, whereas the game packs the heights into a bit
     * storage sized to the height range, so the game's raw arrays have another length and
     * setRawData here re-primes instead of loading them.
     */
    private final long[] data = new long[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
    }

    public int getFirstAvailable(int x, int z) { return (int) data[x + z * 16] + chunk.getMinY(); }
    private void setFirstAvailable(int x, int z, int y) { data[x + z * 16] = y - chunk.getMinY(); }
    public long[] getRawData() { return data; }

    public void setRawData(long[] raw) {
        if (raw.length == data.length) System.arraycopy(raw, 0, data, 0, data.length);
        else primeHeightmaps(chunk, Set.of(type));
    }

    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y <= first - 2) return false;
        if (type.isOpaque().test(state)) {
            if (y < first) return false;
            setFirstAvailable(x, z, y + 1);
            return true;
        }
        if (y != first - 1) return false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int below = y - 1;
        while (below >= chunk.getMinY() && !type.isOpaque().test(chunk.getBlockState(pos.set(chunk.getPos().getMinBlockX() + x, below, chunk.getPos().getMinBlockZ() + z)))) below--;
        setFirstAvailable(x, z, below + 1);
        return true;
    }

    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        List<Heightmap> maps = new ArrayList<>();
        for (Types type : types) maps.add(chunk.getOrCreateHeightmapUnprimed(type));
        LevelChunkSection[] sections = chunk.getSections();
        boolean[] onlyAir = new boolean[sections.length];
        for (int i = 0; i < sections.length; i++) onlyAir[i] = sections[i].hasOnlyAir();
        List<Heightmap> open = new ArrayList<>();
        for (int column = 0; column < 256 && !maps.isEmpty(); column++) {
            int x = column & 15;
            int z = column >> 4;
            open.addAll(maps);
            for (int i = sections.length - 1; i >= 0 && !open.isEmpty(); i--) {
                for (int y = 15; y >= 0 && !onlyAir[i] && !open.isEmpty(); y--) {
                    BlockState state = sections[i].getBlockState(x, y, z);
                    if (state.isAir()) continue;
                    for (int m = open.size() - 1; m >= 0; m--) {
                        if (open.get(m).type.isOpaque().test(state)) open.remove(m).setFirstAvailable(x, z, (chunk.getSectionYFromSectionIndex(i) << 4) + y + 1);
                    }
                }
            }
            for (Heightmap map : open) map.setFirstAvailable(x, z, chunk.getMinY());
            open.clear();
        }
    }

    public enum Types {
        WORLD_SURFACE_WG(false, state -> !state.isAir()),
        WORLD_SURFACE(true, state -> !state.isAir()),
        OCEAN_FLOOR_WG(false, BlockState::blocksMotion),
        OCEAN_FLOOR(true, BlockState::blocksMotion),
        MOTION_BLOCKING(true, state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        /**
         * Only oak leaves are left out here, whereas the game leaves out every leaves block.
         */
        MOTION_BLOCKING_NO_LEAVES(true, state -> (state.blocksMotion() || !state.getFluidState().isEmpty()) && state.getBlock() != Blocks.OAK_LEAVES);

        private final boolean keepAfterWorldgen;
        private final Predicate<BlockState> isOpaque;

        Types(boolean keepAfterWorldgen, Predicate<BlockState> isOpaque) {
            this.keepAfterWorldgen = keepAfterWorldgen;
            this.isOpaque = isOpaque;
        }

        public boolean keepAfterWorldgen() { return keepAfterWorldgen; }
        public String getSerializationKey() { return name(); }
        public Predicate<BlockState> isOpaque() { return isOpaque; }
    }
}
