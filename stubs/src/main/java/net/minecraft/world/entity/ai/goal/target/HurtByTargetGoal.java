// Stand-in for Minecraft's revenge goal: targets whatever last hurt the mob (ignoring given classes).
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

/**
 * Minecraft also skips players under the universal anger game rule and can alert mobs of the same
 * type; this stub does neither.
 */
public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] toIgnoreDamage;
    private int timestamp;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        int stamp = mob.getLastHurtByMobTimestamp();
        LivingEntity attacker = mob.getLastHurtByMob();
        if (stamp == timestamp || attacker == null) return false;
        for (Class<?> c : toIgnoreDamage) if (c.isAssignableFrom(attacker.getClass())) return false;
        return canAttack(attacker, TargetingConditions.forCombat().ignoreLineOfSight().ignoreInvisibilityTesting());
    }

    @Override
    public void start() {
        mob.setTarget(mob.getLastHurtByMob());
        targetMob = mob.getTarget();
        timestamp = mob.getLastHurtByMobTimestamp();
        unseenMemoryTicks = 300;
        super.start();
    }
}
