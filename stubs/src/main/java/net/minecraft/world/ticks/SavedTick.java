/* Stand-in of the game's SavedTick: a stored scheduled tick. */
package net.minecraft.world.ticks;

public record SavedTick<T>() {
    public ScheduledTick<T> unpack(long gameTime, long subTickOrder) { return new ScheduledTick<>(); }
}
