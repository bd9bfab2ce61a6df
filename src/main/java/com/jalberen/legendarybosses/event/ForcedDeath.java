package com.jalberen.legendarybosses.event;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Kills a living entity outright: health is zeroed and {@link LivingEntity#die} is driven
 * directly, so invulnerability frames cannot refuse the kill, and a cancelled death event for
 * the victim is un-cancelled.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class ForcedDeath {

    /** Damage type used for forced deletions. */
    public static final ResourceKey<DamageType> DELETED = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "deleted"));

    /** Entities currently inside {@link #kill}; {@link #onLivingDeath} un-cancels their death. */
    private static final Set<LivingEntity> DYING =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Drives an immediate death for {@code victim} with the given damage source, bypassing
     * vanilla's per-hit invulnerability.
     *
     * @return {@code true} if the death sequence was driven this call
     */
    public static boolean kill(LivingEntity victim, DamageSource source) {
        // Never runs on the client. An already dead victim returns false.
        if (victim.level().isClientSide || !victim.isAlive()) return false;
        // Creative, spectator and showcase-protected players are spared.
        if (victim instanceof Player player
                && (player.isCreative() || player.isSpectator() || ShowcaseKit.isProtected(player))) return false;

        // The victim is added before die() so that onLivingDeath recognises it. The finally block
        // removes it even if die() throws.
        DYING.add(victim);
        try {
            // Record the lethal blow so the death message and kill credit have a source.
            victim.getCombatTracker().recordDamage(source, victim.getHealth());
            // Clear absorption so it cannot shield the victim.
            victim.setAbsorptionAmount(0f);
            // Health is zeroed before die() so that death handlers see a dead entity.
            victim.setHealth(0f);
            victim.die(source);
        } finally {
            DYING.remove(victim);
        }

        // A non-player that still lives after die() is removed outright; players are never discarded.
        if (!(victim instanceof Player) && !victim.isRemoved() && victim.getHealth() > 0F) {
            victim.discard();
        }
        return true;
    }

    /** A {@link #DELETED} damage source attributed to {@code killer}. */
    public static DamageSource deleted(Entity killer) {
        // Throws if the deleted damage type is not in the registry.
        return new DamageSource(killer.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DELETED), killer);
    }

    /**
     * Un-cancels the death of an entity being killed through {@link #kill} and keeps its health at
     * zero. Runs last and also sees cancelled events; ordinary deaths are untouched.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // The set compares by identity, so only the exact entity passed to kill matches.
        if (DYING.contains(victim)) {
            event.setCanceled(false);
            // A handler that cancelled the death may also have healed the victim. Health is forced
            // back to zero.
            victim.setHealth(0f);
        }
    }

    private ForcedDeath() {
    }
}
