// Stand-in for Minecraft's targeting test: range, combat rules, selector.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class TargetingConditions {
    private final boolean isCombat;
    private double range = -1.0;
    private boolean checkLineOfSight = true;
    private boolean testInvisible = true;
    @Nullable
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean combat) { this.isCombat = combat; }

    public static TargetingConditions forCombat() { return new TargetingConditions(true); }

    public TargetingConditions copy() {
        TargetingConditions c = new TargetingConditions(isCombat);
        c.range = range;
        c.checkLineOfSight = checkLineOfSight;
        c.testInvisible = testInvisible;
        c.selector = selector;
        return c;
    }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions ignoreLineOfSight() {
        this.checkLineOfSight = false;
        return this;
    }

    public TargetingConditions ignoreInvisibilityTesting() {
        this.testInvisible = false;
        return this;
    }

    public TargetingConditions selector(@Nullable Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    public boolean test(@Nullable LivingEntity attacker, LivingEntity target) {
        if (attacker == target) return false;
        if (!target.canBeSeenByAnyone()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (attacker == null) {
            return !isCombat || (target.canBeSeenAsEnemy() && target.level().getDifficulty() != net.minecraft.world.Difficulty.PEACEFUL);
        }
        // Minecraft's combat test also rejects targets whose type the attacker cannot attack.
        if (isCombat && (!attacker.canAttack(target) || attacker.isAlliedTo(target))) return false;
        if (range > 0.0) {
            // Only invisibility shrinks the range here, by a flat 0.7; Minecraft scales it by the
            // target's visibility percent, which also counts sneaking and worn armor.
            double r = range * (testInvisible && target.isInvisible() ? 0.7 : 1.0);
            if (attacker.distanceToSqr(target.getX(), target.getY(), target.getZ()) > Math.max(r * r, 4.0)) return false;
        }
        if (checkLineOfSight && attacker instanceof Mob mob && !mob.getSensing().hasLineOfSight(target)) return false;
        return true;
    }
}
