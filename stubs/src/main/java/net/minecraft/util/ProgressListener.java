/* Stand-in of the game's ProgressListener: told what a long task (saving) is doing. */
package net.minecraft.util;

public interface ProgressListener {
}
