// Stand-in for Minecraft's bow goal: approaches to range and shoots on an interval.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;

public class RangedBowAttackGoal<T extends Monster & RangedAttackMob> extends Goal {
    private final T mob;
    private final double speedModifier;
    private int attackIntervalMin;
    private final float attackRadiusSqr;
    private int attackTime = -1;

    public RangedBowAttackGoal(T mob, double speed, int interval, float radius) {
        this.mob = mob;
        this.speedModifier = speed;
        this.attackIntervalMin = interval;
        this.attackRadiusSqr = radius * radius;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public void setMinAttackInterval(int interval) { this.attackIntervalMin = interval; }

    @Override
    public boolean canUse() { return mob.getTarget() != null; }

    @Override
    public boolean canContinueToUse() { return canUse() || !mob.getNavigation().isDone(); }

    @Override
    public void start() { mob.setAggressive(true); }

    @Override
    public void stop() {
        mob.setAggressive(false);
        attackTime = -1;
        mob.stopUsingItem();
    }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        double dist = mob.distanceToSqr(target.getX(), target.getY(), target.getZ());
        boolean sees = mob.getSensing().hasLineOfSight(target);
        if (dist > attackRadiusSqr || !sees) mob.getNavigation().moveTo(target, speedModifier);
        else mob.getNavigation().stop();
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // Minecraft draws the bow for at least 20 ticks, strafes, and scales power by draw time;
        // this stub fires at full power on the interval.
        if (--attackTime <= 0 && sees && dist <= attackRadiusSqr) {
            mob.performRangedAttack(target, 1.0F);
            attackTime = attackIntervalMin;
        }
    }
}
