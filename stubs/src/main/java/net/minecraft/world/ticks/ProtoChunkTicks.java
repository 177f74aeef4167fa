/* Stand-in of the game's ProtoChunkTicks: the ticks a generating chunk has scheduled. */
package net.minecraft.world.ticks;

import java.util.*;

public class ProtoChunkTicks<T> {
    private final List<SavedTick<T>> ticks = new ArrayList<>();

    // A generating chunk has no game time yet, so the trigger time is kept as the delay.
    public void schedule(ScheduledTick<T> tick) { ticks.add(new SavedTick<>(tick.type(), tick.pos(), (int) tick.triggerTick(), tick.priority())); }
}
