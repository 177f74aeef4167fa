/* Stand-in of the game's DifficultyInstance: the local difficulty at a place, from the setting, the time and the chunk. */
package net.minecraft.world;

public class DifficultyInstance {
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long inhabitedTime, float moonBrightness) {
        if (base == Difficulty.PEACEFUL) {
            this.effectiveDifficulty = 0.0F;
            return;
        }
        float age = Math.min(1.0F, Math.max(0.0F, levelTime / (24000.0F * 50)));
        float stay = Math.min(1.0F, Math.max(0.0F, inhabitedTime / (72000.0F * 50))) * moonBrightness;
        this.effectiveDifficulty = base.getId() * (0.5F + 0.25F * age + 0.25F * stay);
    }

    public float getEffectiveDifficulty() {
        return effectiveDifficulty;
    }
}
