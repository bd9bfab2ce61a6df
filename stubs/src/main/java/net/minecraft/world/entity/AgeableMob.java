// Stand-in for Minecraft's ageable mob.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * Keeps no age or baby state, unlike Minecraft's class.
 */
public abstract class AgeableMob extends PathfinderMob {
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }
}
