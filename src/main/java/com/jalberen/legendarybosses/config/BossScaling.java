package com.jalberen.legendarybosses.config;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Applies the config multipliers to a boss's stats as permanent attribute modifiers, so they
 * behave like any other attribute afterwards.
 */
public final class BossScaling {

    /**
     * Every modifier id shares the mod's namespace, so it can't clash with another mod's modifier
     * on the same attribute.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("legendarybosses", path);
    }

    /**
     * There is one fixed id per attribute. Applying again replaces the earlier modifier instead of
     * stacking a second one.
     */
    private static final ResourceLocation HEALTH_ID = id("config_health");
    private static final ResourceLocation DAMAGE_ID = id("config_damage");
    private static final ResourceLocation ARMOR_ID = id("config_armor");
    private static final ResourceLocation TOUGHNESS_ID = id("config_armor_toughness");

    /**
     * Applies the config to a boss and returns the damage multiplier for the boss's abilities
     * to read.
     */
    public static float apply(LivingEntity boss, LBConfig.Boss settings) {
        LBConfig.Profile profile = LBConfig.activeProfile();

        // Example: profile 0.3, boss 1.0, 0.5 per extra player, two extra players: 0.3 * 1.0 * (1
        // + 0.5 * 2) = 0.6 of base health.
        double health = profile.healthMultiplier.get() * settings.healthMultiplier.get()
                * (1.0 + LBConfig.HEALTH_PER_EXTRA_PLAYER.get() * extraPlayers(boss));
        double damage = profile.damageMultiplier.get() * settings.damageMultiplier.get()
                * LegendTier.damageFactor(boss);

        // Keep the boss's current health fraction when max health changes.
        float healthFraction = boss.getHealth() / boss.getMaxHealth();

        // These modifiers change max health only. Current health is rescaled below from the
        // fraction taken before this step.
        multiply(boss, Attributes.MAX_HEALTH, HEALTH_ID, health);
        multiply(boss, Attributes.ATTACK_DAMAGE, DAMAGE_ID, damage);
        override(boss, Attributes.ARMOR, ARMOR_ID, profile.armorOverride.get());
        override(boss, Attributes.ARMOR_TOUGHNESS, TOUGHNESS_ID, profile.armorToughnessOverride.get());

        // This must run after the health modifier, or getMaxHealth would still return the old
        // value. Example: 50 of 100 with a new max of 60 gives 30.
        boss.setHealth((float) (boss.getMaxHealth() * healthFraction));
        // Only the damage product is returned. The health factor is not part of it.
        return (float) damage;
    }

    /**
     * Replaces the config damage modifier with the given multiplier.
     */
    public static void applyDamage(LivingEntity entity, float damageMultiplier) {
        // This shares DAMAGE_ID with apply, so it replaces what apply set instead of adding to it.
        // A multiplier of 1.0 just removes the modifier.
        multiply(entity, Attributes.ATTACK_DAMAGE, DAMAGE_ID, damageMultiplier);
    }

    /**
     * Living survival players within {@link LBConfig#PLAYER_SCAN_RADIUS} of the boss, beyond the
     * first. A fight fought alone is never scaled for imaginary teammates.
     */
    private static int extraPlayers(LivingEntity boss) {
        // Off a server level no players are counted, so health gets no multiplayer bonus.
        if (!(boss.level() instanceof ServerLevel level)) {
            return 0;
        }
        double radius = LBConfig.PLAYER_SCAN_RADIUS.get();
        int count = 0;
        for (ServerPlayer player : level.players()) {
            // Creative and spectator onlookers don't raise health. Squared distances avoid a
            // square root: a radius of 32 compares against 1024.
            if (player.isAlive() && !player.isCreative() && !player.isSpectator()
                    && player.distanceToSqr(boss) <= radius * radius) {
                count++;
            }
        }
        // Floored at 0, so a radius with nobody in it gives 0, not -1, and the health factor never
        // drops below 1.
        return Math.max(0, count - 1);
    }

    private static void multiply(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double factor) {
        AttributeInstance instance = entity.getAttribute(attribute);
        // Entities without this attribute are left untouched.
        if (instance == null) {
            return;
        }
        // The old modifier is removed first, so a repeat call swaps the value rather than adding a
        // second modifier under the same id.
        instance.removeModifier(id);
        // A factor of 1.0 leaves no modifier. ADD_MULTIPLIED_TOTAL with factor - 1 scales the
        // final value: 0.45 gives -0.55, so 20 damage becomes 9.
        if (factor != 1.0) {
            instance.addPermanentModifier(new AttributeModifier(id, factor - 1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Forces an attribute's base to exactly {@code value} with an ADD_VALUE modifier.
     * Negative disables the override.
     */
    private static void override(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        instance.removeModifier(id);
        // A negative value keeps the boss's own, and a value equal to base needs no modifier. The
        // amount is measured from the base, not the current total: base 60, override 18 gives -42.
        // Other modifiers on the attribute still apply on top.
        if (value >= 0 && value != instance.getBaseValue()) {
            instance.addPermanentModifier(new AttributeModifier(id, value - instance.getBaseValue(),
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private BossScaling() {
    }
}
