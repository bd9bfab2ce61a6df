// Stand-in for Minecraft's armor and protection formulas.
package net.minecraft.world.damagesource;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public final class CombatRules {
    private CombatRules() {}

    /**
     * Ignores victim and source, whereas Minecraft uses them to let weapon enchantments change how
     * much the armor counts.
     */
    public static float getDamageAfterAbsorb(LivingEntity victim, float damage, DamageSource source, float armor, float toughness) {
        float toughnessTerm = 2.0F + toughness / 4.0F;
        float effective = Mth.clamp(armor - damage / toughnessTerm, armor * 0.2F, 20.0F);
        return damage * (1.0F - effective / 25.0F);
    }

    public static float getDamageAfterMagicAbsorb(float damage, float protection) {
        float clamped = Mth.clamp(protection, 0.0F, 20.0F);
        return damage * (1.0F - clamped / 25.0F);
    }
}
