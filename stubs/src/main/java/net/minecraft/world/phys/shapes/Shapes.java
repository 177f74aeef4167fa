/* Stand-in of the game's Shapes: makes and compares voxel shapes. */
package net.minecraft.world.phys.shapes;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(new long[64]);
    private static final VoxelShape BLOCK = box(0, 0, 0, 1, 1, 1);

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }

    /**
     * The game throws when a min exceeds its max; this stub returns an empty shape and rounds the
     * bounds to sixteenths.
     */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        long[] bits = new long[64];
        for (long x = Math.round(x1 * 16); x < Math.round(x2 * 16); x++) {
            for (long y = Math.round(y1 * 16); y < Math.round(y2 * 16); y++) {
                for (long z = Math.round(z1 * 16); z < Math.round(z2 * 16); z++) {
                    int i = (int) (x | y << 4 | z << 8);
                    bits[i >> 6] |= 1L << i;
                }
            }
        }
        return new VoxelShape(bits);
    }

    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        for (int i = 0; i < 64; i++) if (op.apply(first.bits()[i], second.bits()[i]) != 0) return true;
        return false;
    }
}
