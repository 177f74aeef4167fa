/* Stand-in of the game's FluidState: the fluid in a block (empty for most). */
package net.minecraft.world.level.material;

public record FluidState(Fluid getType) {
    public boolean isEmpty() { return getType == Fluids.EMPTY; }
}
