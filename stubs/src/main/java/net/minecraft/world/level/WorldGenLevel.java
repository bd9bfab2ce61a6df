// Stand-in for Minecraft's world-generation level: what structure pieces write through.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
