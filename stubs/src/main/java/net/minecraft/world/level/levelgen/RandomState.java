// Stand-in for Minecraft's world-generation random state: the seed the noise would be built from.
package net.minecraft.world.level.levelgen;

public class RandomState {
    private final long seed;

    public RandomState(long seed) { this.seed = seed; }

    public long seed() { return seed; }
}
