/* Stand-in of the game's ProgressListener: told what a long task (saving) is doing. */
package net.minecraft.util;

import net.minecraft.network.chat.Component;

public interface ProgressListener {
    void progressStage(Component stage);
}
