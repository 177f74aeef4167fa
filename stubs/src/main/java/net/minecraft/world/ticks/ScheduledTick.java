/* Stand-in of the game's ScheduledTick: a block or fluid update due at a game time. */
package net.minecraft.world.ticks;

public record ScheduledTick<T>() {
}
