package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.util.AvaritiaCompat;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/**
 * Counters Avaritia's Infinity gear in boss fights (when ANTI_INFINITY is enabled): Infinity
 * weapons deal reduced, capped damage to bosses, and Infinity armor or shields no longer make
 * a player immune to boss attacks.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class AvaritiaCounterHandler {

    /** Fraction of its damage an Infinity weapon hit deals to a boss. */
    private static final float WEAPON_DAMAGE_MULTIPLIER = 0.2F;
    /** Ceiling on a single Infinity weapon hit against a boss. */
    private static final float WEAPON_DAMAGE_CAP = 20F;
    /** Resistance can reduce bypassing damage at most this far. */
    private static final float MAX_RESISTANCE_REDUCTION = 0.80F;
    /** A single bypassing hit may deal at most this fraction of the player's max health. */
    private static final float MAX_HIT_PLAYER_HEALTH_FRACTION = 0.40F;

    private static final boolean DEBUG = false;

    /**
     * Replaces an Infinity weapon's melee attack on a boss with an ordinary player attack at the
     * player's attack damage; onLivingDamage then scales that hit down.
     */
    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (!(event.getTarget() instanceof AbstractLegendBoss boss)) return;

        if (!LBConfig.ANTI_INFINITY.get() || !AvaritiaCompat.isInfinityWeapon(player.getMainHandItem())) return;

        // Cancel the original attack and deal the hit as a plain player attack instead.
        event.setCanceled(true);

        // Only the attribute value is used; no attack-strength scaling from the normal melee path
        // is applied to this hit.
        float base = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // This hurt call raises LivingDamageEvent.Pre with a player source while the Infinity
        // weapon is still in the main hand, so onLivingDamage scales this hit down too.
        boss.hurt(player.damageSources().playerAttack(player), base);
    }

    /**
     * Boss damage to a player wearing Infinity armor or holding an Infinity shield: the event is
     * cancelled and the hit is applied as raw damage instead, reduced by Resistance and capped at
     * a fraction of the player's max health, followed by a deep wound.
     * Listens at LOWEST with receiveCanceled so it also sees hits already cancelled by Avaritia.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingAttack(LivingIncomingDamageEvent event) {
        if (event.getSource().getEntity() instanceof AbstractLegendBoss) {
            if (event.getEntity() instanceof Player shielded
                    && LBConfig.ANTI_INFINITY.get()
                    && (AvaritiaCompat.isWearingAnyInfinityArmor(shielded)
                        || AvaritiaCompat.isHoldingInfinityShield(shielded))) {
                // These two checks come before the cancel, so such hits keep whatever cancellation
                // state they already had.
                if (ShowcaseKit.isProtected(shielded)) return;
                // Hits that EqualityHandler prices are left to their normal handling.
                if (EqualityHandler.pricesHit(shielded, event.getSource())) return;
                // The event is cancelled before the remaining early returns, so a zero-amount hit,
                // a creative or spectator player, or a player still invulnerable takes nothing
                // from the original event.
                event.setCanceled(true);
                if (event.getAmount() <= 0F) return;
                if (shielded.isCreative() || shielded.isSpectator()) return;
                // applyRawDamage sets invulnerableTime to 20, so any further boss hit in the next
                // 10 ticks is dropped here.
                if (shielded.invulnerableTime > 10) return;
                float dealt = applyResistance(shielded, event.getAmount());
                // The max-health cap is applied last, after Resistance.
                dealt = Math.min(dealt, shielded.getMaxHealth() * MAX_HIT_PLAYER_HEALTH_FRACTION);
                applyRawDamage(shielded, dealt, event.getSource());
                DeepWound.inflict(shielded);
            }
        }
    }

    /**
     * Un-cancels a boss projectile's impact on a player holding an Infinity shield, so the hit
     * goes through.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // Only impacts that were already cancelled are touched; uncancelled ones pass through
        // unchanged.
        if (!event.isCanceled()) return;
        if (!(event.getProjectile().getOwner() instanceof AbstractLegendBoss)) return;
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) return;
        if (!(hit.getEntity() instanceof Player shielded)) return;
        if (!LBConfig.ANTI_INFINITY.get() || !AvaritiaCompat.isHoldingInfinityShield(shielded)) return;
        event.setCanceled(false);
    }

    /**
     * Un-cancels a boss-caused death that was prevented for a player in Infinity armor, unless
     * the player is in creative or spectator mode or protected by ShowcaseKit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!event.isCanceled()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (!(event.getSource().getEntity() instanceof AbstractLegendBoss)) return;
        if (!LBConfig.ANTI_INFINITY.get() || !AvaritiaCompat.isWearingAnyInfinityArmor(player)) return;
        if (player.isCreative() || player.isSpectator() || ShowcaseKit.isProtected(player)) return;
        event.setCanceled(false);
        // Health is forced to 0 so the un-cancelled death does not proceed with a living health
        // value.
        player.setHealth(0F);
    }

    /** Applies Resistance at 20% per level, up to MAX_RESISTANCE_REDUCTION. */
    private static float applyResistance(Player player, float amount) {
        MobEffectInstance resistance = player.getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance == null) return amount;
        // Amplifier 0 (level I) gives 20% and amplifier 3 gives 80%; higher levels stay at 80%, so
        // at least a fifth of the hit always lands.
        float fraction = Math.min((resistance.getAmplifier() + 1) * 0.20F, MAX_RESISTANCE_REDUCTION);
        return amount * (1F - fraction);
    }

    /**
     * Deals damage directly: absorption is taken first, then health; a lethal amount kills
     * through ForcedDeath.
     */
    private static void applyRawDamage(Player player, float amount, DamageSource source) {
        // With 6 absorption and a 10 hit, absorption drops to 0 and 4 comes off health.
        float absorbed = Math.min(player.getAbsorptionAmount(), amount);
        player.setAbsorptionAmount(player.getAbsorptionAmount() - absorbed);
        amount -= absorbed;

        float remaining = Math.max(0F, player.getHealth() - amount);
        // A hit that would leave no health goes to ForcedDeath instead of setting health here.
        if (remaining <= 0F) {
            ForcedDeath.kill(player, source);
            return;
        }
        player.setHealth(remaining);
        player.invulnerableTime = 20;
        player.hurtDuration = 10;
        player.hurtTime = player.hurtDuration;
        player.hurtMarked = true;
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Scales a player's Infinity weapon damage against a boss down by WEAPON_DAMAGE_MULTIPLIER,
     * capped at WEAPON_DAMAGE_CAP.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        // Sources without a living entity give a null attacker, which fails the Player check
        // below.
        LivingEntity attacker = event.getSource().getEntity() instanceof LivingEntity le ? le : null;
        LivingEntity target = event.getEntity();

        if (LBConfig.ANTI_INFINITY.get()
                && attacker instanceof Player player
                && target instanceof AbstractLegendBoss
                && AvaritiaCompat.isInfinityWeapon(player.getMainHandItem())) {
            // A 60 hit becomes 12; a 150 hit becomes 30 and is capped at 20.
            event.setNewDamage(Math.min(event.getNewDamage() * WEAPON_DAMAGE_MULTIPLIER,
                    WEAPON_DAMAGE_CAP));
        }
    }

    private AvaritiaCounterHandler() {}
}
