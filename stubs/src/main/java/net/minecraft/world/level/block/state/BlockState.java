/* Stand-in of the game's BlockState: a block's one shared state, with its light, shapes and fluid. */
package net.minecraft.world.level.block.state;

import com.mojang.serialization.*;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

// lightBlock: what light passing through loses beyond the one per block.
public record BlockState(Block getBlock, int getLightEmission, int getLightBlock, VoxelShape getCollisionShape,
                         FluidState getFluidState, boolean hasBlockEntity) {
    public static final Codec<BlockState> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState state) {
            return DataResult.success(ops.createMap(Map.of("Name", ops.createString(state.getBlock.identifier().toString()))));
        }

        public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> map.containsKey("Name") ? ops.getStringValue(map.get("Name")) : DataResult.<String>error("No Name: " + input))
                    .flatMap(name -> {
                        // Only the named block's default state is rebuilt and any Properties entry
                        // is ignored, unlike the game's BlockState codec, which also decodes the
                        // properties.
                        Block block = name.matches("([a-z0-9_.-]+:)?[a-z0-9/_.-]+") ? Blocks.byName(Identifier.parse(name)) : null;
                        return block != null ? DataResult.success(block.defaultBlockState()) : DataResult.<BlockState>error("Unknown block: " + name);
                    });
        }
    };

    public boolean isAir() { return getBlock == Blocks.AIR; }
    public boolean blocksMotion() { return Block.isShapeFullBlock(getCollisionShape); }
    // Identity, as every state is one shared instance.
    public boolean equals(Object o) { return this == o; }
    public int hashCode() { return System.identityHashCode(this); }
    public String toString() { return getBlock.toString(); }
}
