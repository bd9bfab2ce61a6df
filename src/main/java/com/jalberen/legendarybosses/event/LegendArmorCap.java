package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.util.AvaritiaCompat;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Forces damage through to legend bosses in full Avaritia Infinity gear.
 *
 * <p>A hit from another entity is recorded as it arrives, any cancellation is undone and the
 * recorded amount restored, and the damage dealt is capped at {@link #INFINITY_HIT_DAMAGE}. Hits
 * within {@link #FORCED_HIT_COOLDOWN} ticks of the last forced hit deal nothing.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class LegendArmorCap {

    /** Maximum damage a forced hit can deal. */
    public static final float INFINITY_HIT_DAMAGE = 15.0F;

    /** Invulnerability-frame window after a forced hit, in ticks. */
    private static final int FORCED_HIT_COOLDOWN = 10;

    /** Per-boss tick count of the most recent forced hit. */
    private static final Map<LivingEntity, Integer> LAST_FORCED_HIT = new WeakHashMap<>();

    /** Incoming damage as first seen, before other handlers can change or cancel it. */
    private static final Map<LivingEntity, Float> INCOMING = new WeakHashMap<>();

    /**
     * Returns the armour tier of a single stack:
     * 0 = other, 1 = non-vanilla armour item without durability, 2 = Avaritia Infinity.
     */
    public static int armorTier(ItemStack stack) {
        if (AvaritiaCompat.isInfinityArmor(stack)) return 2;
        // Any item whose registry namespace is not "minecraft" counts as non-vanilla.
        boolean modded = !"minecraft".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace());
        // Tier 1 needs all three conditions: non-vanilla, an ArmorItem, and no durability.
        if (modded && stack.getItem() instanceof ArmorItem && !stack.isDamageableItem()) return 1;
        return 0;
    }

    /** Returns whether the cap applies to the entity: a legend boss that is fully Infinity-equipped. */
    public static boolean isForced(LivingEntity entity) {
        return entity instanceof AbstractLegendBoss && AvaritiaCompat.isFullyInfinite(entity);
    }

    /**
     * Returns whether the damage hooks handle this hit: caused by another entity, not bypassing
     * invulnerability, on a forced boss.
     */
    private static boolean applies(LivingEntity entity, DamageSource source) {
        // Self-inflicted and sourceless damage is excluded. Damage that bypasses invulnerability
        // passes through unchanged.
        return source.getEntity() != null && source.getEntity() != entity
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && isForced(entity);
    }

    /** Records the incoming damage before other handlers can change it. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamageFirst(LivingIncomingDamageEvent event) {
        if (applies(event.getEntity(), event.getSource())) {
            // Recorded at HIGHEST priority, before other handlers can lower or cancel the hit.
            INCOMING.put(event.getEntity(), event.getAmount());
        }
    }

    /** Undoes any cancellation and restores the recorded incoming damage. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        Float incoming = INCOMING.get(event.getEntity());
        if (incoming != null && applies(event.getEntity(), event.getSource())) {
            // Only hits recorded by onIncomingDamageFirst are restored.
            event.setCanceled(false);
            event.setAmount(incoming);
        }
    }

    /**
     * Applies the forced-hit cooldown and the damage cap to each recorded hit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        LivingEntity boss = event.getEntity();
        if (!applies(boss, event.getSource())) return;
        // Removing the entry makes each recorded amount serve one hit only.
        Float incoming = INCOMING.remove(boss);
        if (incoming == null) return;

        Integer last = LAST_FORCED_HIT.get(boss);
        // A hit within the cooldown of the last forced hit deals nothing.
        if (last != null && boss.tickCount - last >= 0 && boss.tickCount - last < FORCED_HIT_COOLDOWN) {
            event.setNewDamage(0F);
            return;
        }

        // Start a new cooldown and cap the damage.
        LAST_FORCED_HIT.put(boss, boss.tickCount);

        // A 40-damage hit deals 15, and an 8-damage hit deals 8.
        event.setNewDamage(Math.min(incoming, INFINITY_HIT_DAMAGE));
    }

    private LegendArmorCap() {}
}
