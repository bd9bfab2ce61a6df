package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;
import com.jalberen.legendarybosses.item.LegendCharmItem;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

@EventBusSubscriber(modid = "legendarybosses")
public final class EqualityHandler {
    /**
     * The tick tells swingDamage whether this record belongs to the swing being priced now or to
     * an older one.
     */
    private record Swing(int tick, float strength, boolean crit) {}

    /**
     * Weak keys let a player's entry go once nothing else holds that player. Entries are
     * overwritten on each swing and never removed here.
     */
    private static final Map<Player, Swing> SWINGS = Collections.synchronizedMap(new WeakHashMap<>());

    private EqualityHandler() {}

    /** Record the charge and crit of a player's swing at Herobrine. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        if(!(event.getTarget() instanceof HerobrineEntity)) return;

        Player player = event.getEntity();
        // Read at HIGHEST priority, when the attack begins, because the charge is reset once the
        // attack goes through.
        float strength = player.getAttackStrengthScale(0.5F);
        // These conditions match the vanilla critical-hit test. A strength above 0.9 means a
        // nearly full charge.
        boolean crit = strength > 0.9F
                && player.fallDistance > 0.0F
                && !player.onGround()
                && !player.onClimbable()
                && !player.isInWater()
                && !player.hasEffect(MobEffects.BLINDNESS)
                && !player.isPassenger()
                && !player.isSprinting();
        SWINGS.put(player, new Swing(player.tickCount, strength, crit));
    }

    /** The kit players wear: netherite everywhere, in order boots, legs, chest, helmet. */
    public static final Item[] KIT_ARMOR = {
            Items.NETHERITE_BOOTS,
            Items.NETHERITE_LEGGINGS,
            Items.NETHERITE_CHESTPLATE,
            Items.NETHERITE_HELMET};

    /** The kit sword. */
    public static final Item KIT_SWORD = Items.NETHERITE_SWORD;

    /**
     * The herobrine the hit equalizes against, or null.
     */
    private static HerobrineEntity equalizer(DamageSource source) {
        // Returns null when the hit has no Herobrine behind it or its equality is off. pricesHit
        // relies on that null.
        return source.getEntity() instanceof HerobrineEntity herobrine && herobrine.isEqualityActive()
                ? herobrine
                : null;
    }

    /** Players wearing the Molten Heart charm are exempt from equality. */
    public static boolean exempt(Player player) {
        return LegendCharmItem.worn(player, LegendCharmItem.Kind.MOLTEN_HEART);
    }

    /**
     * True when this hit on this player is priced by the kit instead of the player's own gear.
     */
    public static boolean pricesHit(LivingEntity victim, DamageSource source) {
        // Creative, spectator, charm wearers and showcase-protected players keep normal damage. So
        // do hits tagged to bypass invulnerability.
        return victim instanceof Player player
                && !player.isCreative()
                && !player.isSpectator()
                && !exempt(player)
                && !ShowcaseKit.isProtected(player)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && equalizer(source) != null;
    }

    private static boolean appliesToHerobrine(LivingEntity victim) {
        return victim instanceof HerobrineEntity herobrine
                && herobrine.isTakingEqualHit();
    }

    /**
     * Strip the prior-hit grace from every equal hit. A hit inside the grace window can
     * cancel the event; we turn that cancellation back off and restore the original amount.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // LOWEST priority with receiveCanceled lets this run after, and undo, any earlier cancel.
        // Restoring the original amount also discards what earlier handlers did to this hit.
        if(pricesHit(event.getEntity(), event.getSource()) || appliesToHerobrine(event.getEntity())) {
            event.setCanceled(false);
            event.setAmount(event.getOriginalAmount());
        }
    }

    /** Armor of a full netherite kit. */
    private static final float KIT_ARMOR_VALUE = 20.0f;

    /** Toughness of a full netherite kit. */
    private static final float KIT_TOUGHNESS = 12.0f;

    /** The most Resistance can take off a hit. */
    private static final float MAX_RESISTANCE_REDUCTION = 0.8f;

    /**
     * Settle every equal hit on the kit alone; Herobrine takes the hit unreduced.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        LivingEntity victim = event.getEntity();
        boolean herobrine = appliesToHerobrine(victim);
        if (!herobrine && !pricesHit(victim, event.getSource())) return;

        // The original damage less what was blocked and what invulnerability took off.
        DamageContainer container = event.getContainer();
        // Armor, enchantment, Resistance and absorption reductions are not subtracted here.
        // kitDamage applies kit armor and Resistance in their place.
        float amount = container.getOriginalDamage()
                - container.getBlockedDamage()
                - container.getReduction(DamageContainer.Reduction.INVULNERABILITY);
        // A hit fully blocked or absorbed by invulnerability keeps whatever damage the event
        // already has.
        if (amount <= 0.0f) return;

        // Herobrine's side takes the amount with no armor at all.
        event.setNewDamage(herobrine ? amount : kitDamage(victim, event.getSource(), amount));
    }

    /**
     * Strike through the kit's netherite armor by vanilla armor math.
     *
     * @return the damage the swing leaves after the armor
     */
    public static float throughKitArmor(LivingEntity victim, DamageSource source, float amount) {
        // Hits that bypass armor skip the kit armor too.
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)) return amount;
        // Example without Breach on the weapon: a 10 hit gives 20 - 10/(2 + 12/4) = 18 effective
        // armor. That takes 18/25 = 72% off, leaving 2.8.
        return CombatRules.getDamageAfterAbsorb(
                victim, amount, source, KIT_ARMOR_VALUE, KIT_TOUGHNESS);
    }

    /**
     * The victim's own armor and enchantments play no part; only the kit armor and the victim's
     * Resistance effect count.
     */
    private static float kitDamage(LivingEntity victim, DamageSource source, float amount) {
        amount = throughKitArmor(victim, source, amount);

        MobEffectInstance resistance = victim.getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            // Each level takes 20%, capped at 80% from amplifier 3 upward. With amplifier 1, 2.8
            // becomes 2.8 × 0.6 = 1.68.
            float cancelled = Math.min((resistance.getAmplifier() + 1) * 0.2f, MAX_RESISTANCE_REDUCTION);
            amount *= 1.0f - cancelled;
        }

        return amount;
    }

    /**
     * Sword damage scaled by the charge of the player's current swing, with the crit bonus.
     */
    public static float swingDamage(Player player, float swordDamage) {
        // A missing record, or one from an earlier tick, falls back to full charge with no crit.
        Swing swing = SWINGS.get(player);
        // A swing not recorded this tick counts as fully charged.
        boolean fresh = swing != null && swing.tick == player.tickCount;
        float strength = fresh ? swing.strength : 1.0f;

        // Example: a strength of 0.5 gives 0.2 + 0.25 × 0.8 = 0.4 of the sword damage. Zero charge
        // still deals 20%.
        float damage = swordDamage * (0.2f + strength * strength * 0.8f);
        // A crit multiplies by 1.5, and only for a swing recorded this tick.
        if (fresh && swing.crit) damage *= 1.5f;

        return damage;
    }
}
