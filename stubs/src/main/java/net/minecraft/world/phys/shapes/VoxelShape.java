/* Stand-in of the game's VoxelShape: a block's shape as 16x16x16 voxels, one bit each (64 longs). */
package net.minecraft.world.phys.shapes;

public record VoxelShape(long[] bits) {
}
