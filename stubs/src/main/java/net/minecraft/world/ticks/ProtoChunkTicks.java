/* Stand-in of the game's ProtoChunkTicks: the ticks a generating chunk has scheduled. */
package net.minecraft.world.ticks;

public class ProtoChunkTicks<T> {
    public void schedule(ScheduledTick<T> tick) { }
}
