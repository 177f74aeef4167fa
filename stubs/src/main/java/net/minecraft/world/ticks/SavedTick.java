/* Stand-in of the game's SavedTick: a stored scheduled tick; its delay counts from when the chunk loads. */
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public record SavedTick<T>(T type, BlockPos pos, int delay, int priority) {
    public ScheduledTick<T> unpack(long gameTime, long subTickOrder) { return new ScheduledTick<>(type, pos, gameTime + delay, priority, subTickOrder); }
}
