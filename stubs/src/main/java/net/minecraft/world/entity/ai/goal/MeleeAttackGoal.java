// Stand-in for Minecraft's melee goal: walks to the target and hits it when in reach, with a cooldown.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    private int ticksUntilNextAttack;
    private int ticksUntilNextPathRecalculation;

    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean followEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speed;
        this.followingTargetEvenIfNotSeen = followEvenIfNotSeen;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive()) return false;
        if (!followingTargetEvenIfNotSeen) return !mob.getNavigation().isDone();
        return !(target instanceof net.minecraft.world.entity.player.Player p && (p.isSpectator() || p.isCreative()));
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(mob.getTarget(), speedModifier);
        mob.setAggressive(true);
        ticksUntilNextPathRecalculation = 0;
        ticksUntilNextAttack = 0;
    }

    @Override
    public void stop() {
        LivingEntity target = mob.getTarget();
        if (target instanceof net.minecraft.world.entity.player.Player p && (p.isSpectator() || p.isCreative())) {
            mob.setTarget(null);
        }
        mob.setAggressive(false);
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // Repaths every 4 to 10 ticks regardless of distance or sight, unlike Minecraft, which
        // waits longer for far targets.
        if (--ticksUntilNextPathRecalculation <= 0) {
            ticksUntilNextPathRecalculation = 4 + mob.getRandom().nextInt(7);
            mob.getNavigation().moveTo(target, speedModifier);
        }
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        checkAndPerformAttack(target);
    }

    protected void checkAndPerformAttack(LivingEntity target) {
        if (ticksUntilNextAttack <= 0 && mob.isWithinMeleeAttackRange(target) && mob.hasLineOfSight(target)) {
            ticksUntilNextAttack = adjustedTickDelay(20);
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget(target);
        }
    }
}
