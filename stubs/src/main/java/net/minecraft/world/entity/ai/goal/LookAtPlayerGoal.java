// Stand-in for Minecraft's look-at goal: turns the head to the nearest entity of a class in range.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    protected final Class<? extends LivingEntity> lookAtType;
    protected final float lookDistance;
    protected final float probability;
    protected Entity lookAt;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float distance) { this(mob, type, distance, 0.02F); }

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float distance, float probability) {
        this.mob = mob;
        this.lookAtType = type;
        this.lookDistance = distance;
        this.probability = probability;
        setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextFloat() >= probability) return false;
        // Minecraft overwrites the target with the nearest match anyway; this stub keeps the
        // target and searches by box only when there is none, with no targeting conditions.
        if (mob.getTarget() != null) lookAt = mob.getTarget();
        else {
            List<? extends LivingEntity> list = mob.level().getEntitiesOfClass(lookAtType,
                    mob.getBoundingBox().inflate(lookDistance, 3.0, lookDistance), e -> e != mob && e.isAlive());
            lookAt = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity e : list) {
                double d = e.distanceToSqr(mob);
                if (d < best) { best = d; lookAt = e; }
            }
        }
        return lookAt != null;
    }

    @Override
    public boolean canContinueToUse() {
        return lookAt.isAlive() && mob.distanceToSqr(lookAt) <= lookDistance * lookDistance && lookTime > 0;
    }

    @Override
    public void start() { lookTime = adjustedTickDelay(40 + mob.getRandom().nextInt(40)); }

    @Override
    public void stop() { lookAt = null; }

    @Override
    public void tick() {
        if (lookAt.isAlive()) {
            mob.getLookControl().setLookAt(lookAt.getX(), lookAt.getEyeY(), lookAt.getZ());
            lookTime--;
        }
    }
}
