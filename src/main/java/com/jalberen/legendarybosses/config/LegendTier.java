package com.jalberen.legendarybosses.config;

import com.jalberen.legendarybosses.api.LegendProfile;
import com.jalberen.legendarybosses.api.LegendaryBossesAPI;
import com.jalberen.legendarybosses.entity.boss.BlackBoneEntity;
import com.jalberen.legendarybosses.entity.boss.Entity303Entity;
import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;
import com.jalberen.legendarybosses.entity.boss.NaeusEntity;
import com.jalberen.legendarybosses.entity.boss.NotchEntity;
import com.jalberen.legendarybosses.entity.boss.NullEntity;

import net.minecraft.world.entity.LivingEntity;

/**
 * Per-boss power tiers: the damage multiplier ({@link #damageFactor}) and the
 * heavy-hit cap ({@link #heavyCap}).
 *
 * <p>Entities that are not one of the built-in bosses fall back to a
 * registered {@link LegendProfile}; without one they use a neutral
 * {@code 1.0} factor and no cap.
 */
public final class LegendTier {
    /** Extra scale applied to the tier damage under the {@link LBConfig#VANILLA} profile. */
    private static final double VANILLA_BOOST = 0.888888888888889;

    private LegendTier() {}

    /**
     * Damage multiplier for {@code boss}'s outgoing attacks, adjusted for the
     * active config profile.
     */
    public static double damageFactor(LivingEntity boss) {
        double tier = damage(boss);
        // Example: Herobrine gets 4.26 × 0.8889 ≈ 3.787 under VANILLA and 4.26 under any other
        // profile.
        return LBConfig.activeProfile() == LBConfig.VANILLA ? tier * VANILLA_BOOST : tier;
    }

    /**
     * {@code damageScale} with the boss's {@link #damageFactor} divided back out.
     */
    public static float withoutTier(LivingEntity boss, float damageScale) {
        // Example: Notch under VANILLA has a factor of about 3.556, so a scale of 3.556 gives
        // about 1.0. A profile factor of 0 makes this Infinity or NaN.
        return (float) (damageScale / damageFactor(boss));
    }

    /**
     * Cap for the boss's heavy hit.
     */
    public static double heavyCap(LivingEntity boss) {
        return cap(boss);
    }

    private static double damage(LivingEntity boss) {
        Tier tier = tier(boss);
        // Only entities without a built-in tier look up a registered profile. A built-in boss
        // ignores any profile.
        if (tier == Tier.NONE) {
            LegendProfile profile = LegendaryBossesAPI.profile(boss);
            if (profile != null) return profile.damageFactor();
        }
        return tier.damage;
    }

    private static double cap(LivingEntity boss) {
        Tier tier = tier(boss);
        // The same fallback as damage(): a built-in tier always takes precedence over a registered
        // profile.
        if (tier == Tier.NONE) {
            LegendProfile profile = LegendaryBossesAPI.profile(boss);
            if (profile != null) return profile.heavyCap();
        }
        return tier.cap;
    }

    /**
     * The checks run in order and the first match wins. NONE means the entity is none of the
     * built-in bosses.
     */
    private static Tier tier(LivingEntity boss) {
        if (boss instanceof NotchEntity) return Tier.NOTCH;
        if (boss instanceof HerobrineEntity) return Tier.HEROBRINE;
        if (boss instanceof BlackBoneEntity) return Tier.BLACKBONE;
        if (boss instanceof NaeusEntity) return Tier.NAEUS;
        if (boss instanceof NullEntity) return Tier.NULL;
        if (boss instanceof Entity303Entity) return Tier.ENTITY_303;
        return Tier.NONE;
    }

    private enum Tier {
        NOTCH(4.0, 1.75),
        HEROBRINE(4.26, 1.8),
        BLACKBONE(3.34, 1.85),
        NAEUS(3.29, 1.85),
        NULL(2.32, 1.85),
        ENTITY_303(2.22, 1.9),
        /**
         * A factor of 1.0 leaves damage unchanged, and the Double.MAX_VALUE cap is never reached,
         * so there is effectively no cap.
         */
        NONE(1.0, Double.MAX_VALUE);

        final double damage;
        final double cap;

        Tier(double damage, double cap) {
            this.damage = damage;
            this.cap = cap;
        }
    }
}
