/* Stand-in of the game's ServerLevelData: the per-level facts a server level reads (time, difficulty). */
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

public interface ServerLevelData {
    long getDayTime();

    Difficulty getDifficulty();
}
