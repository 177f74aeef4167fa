/*
 * Caches noise-biome lookups per quart cell and uses them to answer per-block biome queries.
 * getBiome maps a block to its eight surrounding cells. It returns early when all eight hold the
 * same holder; otherwise it picks the nearest corner by the seeded fiddled distance. cell is the
 * only code that reads or adds entries in the keys/values table, and grow rehashes the table once
 * it is three quarters full. No shown code removes entries.
 */
package com.example.pregen.terrain;

import com.example.pregen.mixin.BiomeManagerAccessor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;

/** BiomeManager that memoizes noise biome lookups per quart cell in an open-addressing table. */
public final class FeatureBiomes extends BiomeManager {
    /**
     * Parsed once at class load; any property value other than a case-insensitive "true" gives
     * false.
     */
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.featureBiomes", "true"));
    private final BiomeResolver source;
    private final long zoomSeed;
    /**
     * Capacity stays a power of two so that "& mask" acts as modulo. A slot counts as empty when
     * its values entry is null, because 0 is a valid key.
     */
    private long[] keys = new long[256];
    private Object[] values = new Object[256];
    private int size;

    public FeatureBiomes(BiomeResolver source, long zoomSeed) {
        super(source, zoomSeed);
        this.source = source;
        this.zoomSeed = zoomSeed;
    }

    private Holder<Biome> cell(int x, int y, int z) {
        long key = BlockPos.asLong(x, y, z);
        int mask = keys.length - 1;
        // Multiplying spreads the key and the shift keeps upper bits; with 256 slots, only the low
        // 8 of those bits pick the slot.
        int slot = (int) (key * -7046029254386353131L >>> 40) & mask;
        // Linear probing ends because growth keeps at least one null slot.
        while (values[slot] != null) {
            if (keys[slot] == key) return (Holder<Biome>) values[slot];
            slot = (slot + 1) & mask;
        }
        Holder<Biome> biome = source.getNoiseBiome(x, y, z);
        keys[slot] = key;
        values[slot] = biome;
        // With 256 slots, growth triggers when size reaches 193, since 193*4=772 exceeds 768.
        if (++size * 4 > keys.length * 3) grow();
        return biome;
    }

    private void grow() {
        long[] oldKeys = keys;
        Object[] oldValues = values;
        keys = new long[oldKeys.length * 2];
        values = new Object[oldValues.length * 2];
        int mask = keys.length - 1;
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldValues[i] == null) continue;
            // Old keys are distinct, so probing only needs a free slot, not a key comparison.
            int slot = (int) (oldKeys[i] * -7046029254386353131L >>> 40) & mask;
            while (values[slot] != null) slot = (slot + 1) & mask;
            keys[slot] = oldKeys[i];
            values[slot] = oldValues[i];
        }
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        // Shifting by 2 before ">> 2" floors toward negative infinity; block x=1 gives absX=-1,
        // parentX=-1, fraction 3/4.
        int absX = pos.getX() - 2;
        int absY = pos.getY() - 2;
        int absZ = pos.getZ() - 2;
        int parentX = absX >> 2;
        int parentY = absY >> 2;
        int parentZ = absZ >> 2;
        Holder<Biome> biome = cell(parentX, parentY, parentZ);
        // Holders are compared by reference; a uniform cube skips the distance work.
        if (biome == cell(parentX, parentY, parentZ + 1)
                && biome == cell(parentX, parentY + 1, parentZ)
                && biome == cell(parentX, parentY + 1, parentZ + 1)
                && biome == cell(parentX + 1, parentY, parentZ)
                && biome == cell(parentX + 1, parentY, parentZ + 1)
                && biome == cell(parentX + 1, parentY + 1, parentZ)
                && biome == cell(parentX + 1, parentY + 1, parentZ + 1)) {
            return biome;
        }
        double fractionX = (absX & 3) / 4.0;
        double fractionY = (absY & 3) / 4.0;
        double fractionZ = (absZ & 3) / 4.0;
        int nearest = 0;
        double nearestDistance = Double.POSITIVE_INFINITY;
        // Bit 4 of i selects x, bit 2 y, bit 1 z; odd corners use the fraction minus 1 as their
        // offset.
        for (int i = 0; i < 8; i++) {
            boolean xEven = (i & 4) == 0;
            boolean yEven = (i & 2) == 0;
            boolean zEven = (i & 1) == 0;
            double distance = BiomeManagerAccessor.pregen$fiddledDistance(
                    zoomSeed,
                    xEven ? parentX : parentX + 1,
                    yEven ? parentY : parentY + 1,
                    zEven ? parentZ : parentZ + 1,
                    xEven ? fractionX : fractionX - 1.0,
                    yEven ? fractionY : fractionY - 1.0,
                    zEven ? fractionZ : fractionZ - 1.0);
            // Strict comparison keeps the lowest index on ties.
            if (nearestDistance > distance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        return cell((nearest & 4) == 0 ? parentX : parentX + 1,
                (nearest & 2) == 0 ? parentY : parentY + 1,
                (nearest & 1) == 0 ? parentZ : parentZ + 1);
    }
}
