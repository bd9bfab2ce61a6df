package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.Nullable;

/**
 * When a player dies, the legend that wins the fight is told of the kill.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class LegendVictory {
    /** How far to look for a legend fighting the dead player. */
    private static final double SEARCH_RADIUS = 64;

    private LegendVictory() {}

    /**
     * LOWEST priority with receiveCanceled lets this see the death after every other handler,
     * including one that cancels it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDeath(LivingDeathEvent event) {
        if(!(event.getEntity() instanceof ServerPlayer victim)) return;
        // Read health rather than cancellation: skip deaths that were undone, and
        // creative or spectator players.
        if(victim.getHealth() > 0 || victim.isCreative() || victim.isSpectator()) return;

        AbstractLegendBoss boss = victor(victim, event.getSource());
        if(boss != null) boss.onPlayerSlain(victim);
    }

    /** Whose kill this is: the killing legend itself, or for a death with no player
     *  killer, the nearest legend still fighting the victim. */
    private static @Nullable AbstractLegendBoss victor(ServerPlayer victim, DamageSource source) {
        Entity killer = source.getEntity();

        // A legend's own kill counts only while it is alive.
        if(killer instanceof AbstractLegendBoss boss) return boss.isAlive() ? boss : null;

        // Kills by players belong to no legend.
        if(killer instanceof Player) return null;

        // Otherwise the nearest living legend fighting the victim.
        AbstractLegendBoss nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        // The inflated box makes the search a cube 64 blocks out each way. The nearest legend is
        // then picked by squared distance.
        for(AbstractLegendBoss boss : victim.serverLevel().getEntitiesOfClass(
                AbstractLegendBoss.class, victim.getBoundingBox().inflate(SEARCH_RADIUS),
                candidate -> candidate.isAlive() && candidate.isFighting(victim))) {
            double distance = boss.distanceToSqr(victim);
            // On a tie, the first legend found is kept.
            if(distance < nearestDistance) {
                nearest = boss;
                nearestDistance = distance;
            }
        }
        return nearest;
    }
}
