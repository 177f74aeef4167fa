/* Stand-in of the game's DerivedLevelData: the level data of an extra dimension, read through the overworld's. */
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

public class DerivedLevelData implements ServerLevelData {
    private final ServerLevelData wrapped;

    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public long getDayTime() {
        return wrapped.getDayTime();
    }

    @Override
    public Difficulty getDifficulty() {
        return wrapped.getDifficulty();
    }
}
