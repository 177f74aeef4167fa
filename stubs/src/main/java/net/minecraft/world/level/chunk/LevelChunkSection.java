/* Stand-in of the game's LevelChunkSection: a 16-block slice of a chunk, its block states and biomes. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public record LevelChunkSection(PalettedContainer<BlockState> getStates, PalettedContainer<Holder<Biome>> getBiomes) {
    public BlockState getBlockState(int x, int y, int z) { return getStates.get(x, y, z); }
    public BlockState setBlockState(int x, int y, int z, BlockState state) { return getStates.getAndSet(x, y, z, state); }
    public boolean hasOnlyAir() { return !getStates.maybeHas(state -> !state.isAir()); }
    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return getBiomes.get(x, y, z); }
    // Identity: a chunk's sections are told apart by instance.
    public boolean equals(Object o) { return this == o; }
    public int hashCode() { return System.identityHashCode(this); }
}
