// Stand-in for Minecraft's spawn reason enum.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL, SPAWNER, COMMAND, EVENT, MOB_SUMMONED, SPAWN_EGG, TRIGGERED, CONVERSION, REINFORCEMENT, STRUCTURE
}
