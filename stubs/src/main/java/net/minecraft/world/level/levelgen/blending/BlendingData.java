/* Stand-in of the game's BlendingData: marks a chunk made next to old chunks (it holds nothing here). */
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
}
