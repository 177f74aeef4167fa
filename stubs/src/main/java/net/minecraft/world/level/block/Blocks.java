/* Stand-in of the game's Blocks: the few blocks the stand-in world is made of. */
package net.minecraft.world.level.block;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.*;
import net.minecraft.world.phys.shapes.*;

public final class Blocks {
    private static final Map<Identifier, Block> BY_NAME = new HashMap<>();

    public static final Block AIR = register("air", 0, 0, Shapes.empty(), Fluids.EMPTY);
    public static final Block STONE = solid("stone", 0);
    public static final Block DIRT = solid("dirt", 0);
    public static final Block GRASS_BLOCK = solid("grass_block", 0);
    public static final Block SAND = solid("sand", 0);
    public static final Block BEDROCK = solid("bedrock", 0);
    public static final Block OAK_LOG = solid("oak_log", 0);
    public static final Block GLOWSTONE = solid("glowstone", 15);
    public static final Block OAK_LEAVES = register("oak_leaves", 0, 1, Shapes.block(), Fluids.EMPTY);
    public static final Block WATER = register("water", 0, 1, Shapes.empty(), Fluids.WATER);
    public static final Block CHEST = add(new ChestBlock());

    private Blocks() {}

    /**
     * An unknown id gives null here. The game's block registry is a defaulted one and gives air.
     */
    public static Block byName(Identifier identifier) { return BY_NAME.get(identifier); }

    private static Block solid(String name, int lightEmission) {
        return register(name, lightEmission, 15, Shapes.block(), Fluids.EMPTY);
    }

    private static Block register(String name, int emission, int lightBlock, VoxelShape collision, Fluid fluid) {
        return add(new Block(Identifier.withDefaultNamespace(name), emission, lightBlock, collision, fluid));
    }

    private static Block add(Block block) {
        BY_NAME.put(block.identifier(), block);
        return block;
    }

    public static final class ChestBlock extends Block implements EntityBlock {
        private static final VoxelShape SHAPE = Shapes.box(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 14 / 16.0, 15 / 16.0);

        ChestBlock() { super(Identifier.withDefaultNamespace("chest"), 0, 0, SHAPE, Fluids.EMPTY); }

        /**
         * The game gives a chest block entity that keeps an inventory. This returns a plain
         * BlockEntity that saves only its id and position.
         */
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BlockEntity(pos, state); }
    }
}
