/* Stand-in of the game's ScheduledTick: a block or fluid update due at a game time. */
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public record ScheduledTick<T>(T type, BlockPos pos, long triggerTick, int priority, long subTickOrder) {
}
