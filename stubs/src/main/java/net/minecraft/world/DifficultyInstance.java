// Stand-in for Minecraft's local difficulty: the level's difficulty at a place and time.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effective;

    public DifficultyInstance(Difficulty base, long dayTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        // A plain scaling of the base difficulty by how far the world has gone, capped.
        float days = Math.min(1.0F, dayTime / 1_440_000.0F);
        this.effective = base == Difficulty.PEACEFUL ? 0.0F : base.getId() * (0.75F + 0.25F * days + 0.25F * moonBrightness);
    }

    public Difficulty getDifficulty() { return base; }

    public float getEffectiveDifficulty() { return effective; }
}
