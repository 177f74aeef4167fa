/* Stand-in of the game's Registry: only the type of registry keys. */
package net.minecraft.core;

public interface Registry<T> {
}
