// Stand-in for Minecraft's nearest-target goal: picks the nearest attackable entity of a class in range.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    @Nullable
    protected LivingEntity target;
    protected TargetingConditions targetConditions;

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) { this(mob, type, 10, mustSee, false, null); }

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee, Predicate<LivingEntity> selector) {
        this(mob, type, 10, mustSee, false, selector);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, int interval, boolean mustSee, boolean mustReach,
                                       @Nullable Predicate<LivingEntity> selector) {
        // The mustReach argument is ignored here, whereas Minecraft stores it on the base target
        // goal.
        super(mob, mustSee);
        this.targetType = type;
        this.randomInterval = reducedTickDelay(interval);
        setFlags(EnumSet.of(Flag.TARGET));
        this.targetConditions = TargetingConditions.forCombat().range(getFollowDistance()).selector(selector);
    }

    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        findTarget();
        return target != null;
    }

    protected AABB getTargetSearchArea(double dist) { return mob.getBoundingBox().inflate(dist, 4.0, dist); }

    protected void findTarget() {
        targetConditions.range(getFollowDistance());
        target = mob.level().getNearestEntity(mob.level().getEntitiesOfClass(targetType,
                        getTargetSearchArea(getFollowDistance()), e -> true),
                targetConditions, mob, mob.getX(), mob.getEyeY(), mob.getZ());
        if (target != null && mustSee && !mob.getSensing().hasLineOfSight(target)) target = null;
    }

    @Override
    public void start() {
        mob.setTarget(target);
        super.start();
    }

    public void setTarget(@Nullable LivingEntity target) { this.target = target; }
}
