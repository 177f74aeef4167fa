/* Stand-in of the game's PalettedContainerFactory: makes and encodes a section's block-state and biome containers. */
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.*;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.BlockState;

public final class PalettedContainerFactory {
    public static final PalettedContainerFactory INSTANCE = new PalettedContainerFactory();

    /**
     * The registry is passed on, but this stub's Strategy ignores it, so stored indices always
     * point into the local palette, unlike the game, whose large palettes store registry ids.
     */
    private final Strategy<BlockState> states = Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY);
    private final Strategy<Holder<Biome>> biomes = Strategy.createForBiomes(Biomes.REGISTRY);
    private final Codec<PalettedContainer<BlockState>> statesCodec = PalettedContainer.codecRW(BlockState.CODEC, states, Blocks.AIR.defaultBlockState());
    private final Codec<PalettedContainer<Holder<Biome>>> biomesCodec = PalettedContainer.codecRW(Biomes.CODEC, biomes, Biomes.PLAINS);

    private PalettedContainerFactory() {}

    public PalettedContainer<BlockState> createForBlockStates() { return new PalettedContainer<>(Blocks.AIR.defaultBlockState(), states); }
    public PalettedContainer<Holder<Biome>> createForBiomes() { return new PalettedContainer<>(Biomes.PLAINS, biomes); }
    public Codec<PalettedContainer<BlockState>> blockStatesContainerCodec() { return statesCodec; }
    public Codec<PalettedContainer<Holder<Biome>>> biomeContainerCodec() { return biomesCodec; }
}
