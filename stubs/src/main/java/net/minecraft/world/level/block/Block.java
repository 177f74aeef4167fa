/* Stand-in of the game's Block: a block type with exactly one shared state. */
package net.minecraft.world.level.block;

import java.util.ArrayList;
import net.minecraft.core.IdMap;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.shapes.*;

public class Block {
    public static final IdMap<BlockState> BLOCK_STATE_REGISTRY = new IdMap<>(new ArrayList<>());

    private final Identifier identifier;
    private final BlockState defaultState;

    public Block(Identifier identifier, int lightEmission, int lightBlock, VoxelShape collision, Fluid fluid) {
        this.identifier = identifier;
        // The game's Block takes a Properties object and builds one state per property
        // combination. Here emission, light blocking, collision and fluid are fixed into a single
        // state.
        this.defaultState = new BlockState(this, lightEmission, lightBlock, collision, fluid.defaultFluidState(), this instanceof EntityBlock);
    }

    public BlockState defaultBlockState() { return defaultState; }
    public Identifier identifier() { return identifier; }
    public String toString() { return "Block{" + identifier + "}"; }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        return !Shapes.joinIsNotEmpty(Shapes.block(), shape, BooleanOp.NOT_SAME);
    }
}
