package com.jalberen.legendarybosses.monument;

import com.jalberen.legendarybosses.entity.MonumentStatueEntity;
import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The registry of running trials and the events that drive them.
 *
 * <p>A boss that belongs to a trial carries its monument data in its persistent NBT, so a
 * boss loaded back from disk can rebuild the trial it belongs to.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class MonumentTrials {

    /**
     * Running trials. A trial is dropped once its tick returns true, or when the server stops.
     */
    private static final List<MonumentTrial> ACTIVE = new ArrayList<>();
    /** Bosses loaded from disk, resumed on the next server tick. */
    private static final List<AbstractLegendBoss> RESUMING = new ArrayList<>();

    /** Starts a trial for the given statue. */
    public static void begin(ServerLevel level, MonumentStatueEntity statue, @Nullable ServerPlayer summoner) {
        ACTIVE.add(new MonumentTrial(level, statue, summoner));
    }

    /**
     * Returns the trial at this center in this level, or null. Levels are compared by identity, so
     * the same center in another dimension does not match.
     */
    @Nullable
    public static MonumentTrial at(ServerLevel level, BlockPos center) {
        for (MonumentTrial trial : ACTIVE) {
            if (trial.level() == level && trial.center().equals(center)) {
                return trial;
            }
        }
        return null;
    }

    /**
     * Matches by statue UUID, so a statue reloaded as a new entity object still counts as running.
     */
    public static boolean isRunning(MonumentStatueEntity statue) {
        for (MonumentTrial trial : ACTIVE) {
            if (trial.statueId().equals(statue.getUUID())) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static MonumentTrial of(AbstractLegendBoss boss) {
        for (MonumentTrial trial : ACTIVE) {
            if (trial.owns(boss)) {
                return trial;
            }
        }
        return null;
    }

    private MonumentTrials() {
    }

    // === EVENTS ===

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!RESUMING.isEmpty()) {
            // resume() only ever adds to ACTIVE, never to RESUMING, so iterating RESUMING here is
            // safe.
            for (AbstractLegendBoss boss : RESUMING) {
                resume(boss);
            }
            RESUMING.clear();
        }
        if (!ACTIVE.isEmpty()) {
            // removeIf drops every trial whose tick returns true in the same pass.
            ACTIVE.removeIf(MonumentTrial::tick);
        }
    }

    /** Rebuilds the trial of a boss that was loaded back with monument data. */
    private static void resume(AbstractLegendBoss boss) {
        // Checked at tick time, so a boss that died or unloaded after it was queued is skipped.
        if (boss.isRemoved() || !boss.isAlive() || !(boss.level() instanceof ServerLevel level)) {
            return;
        }
        // Skip bosses already owned by a running trial.
        if (of(boss) != null) {
            return;
        }
        CompoundTag data = boss.getPersistentData().getCompound("LegendaryBossesMonument");
        Legend legend = Legend.byId(data.getString("Legend"));
        // All four keys are required. A boss missing any of them stays a plain boss with no trial.
        if (legend == null || !data.hasUUID("Trial") || !data.hasUUID("Loose")
                || !data.hasUUID("Statue")) {
            return;
        }
        MonumentTrial trial = new MonumentTrial(level, boss, legend, data);
        // Never stack a second trial on an arena that is already running.
        if (at(level, trial.center()) == null) {
            ACTIVE.add(trial);
        }
    }

    /** Queues bosses loaded from disk with monument data to resume on the next server tick. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Freshly spawned bosses are excluded; begin() registers those. Only disk loads on the
        // server side are queued.
        if (event.loadedFromDisk() && !event.getLevel().isClientSide()
                && event.getEntity() instanceof AbstractLegendBoss boss
                && boss.getPersistentData().contains("LegendaryBossesMonument")) {
            RESUMING.add(boss);
        }
    }

    /**
     * LOWEST with receiveCanceled sees the final outcome after every other handler, including
     * cancelled deaths, which the health checks then filter out.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.getHealth() <= 0.0F) {
            // A dead player is released from every running trial.
            for (MonumentTrial trial : ACTIVE) {
                trial.release(player.getUUID());
            }
        } else if (event.getEntity() instanceof AbstractLegendBoss boss && boss.getHealth() <= 0.0F) {
            // The health check ignores deaths that another handler has undone.
            MonumentTrial trial = of(boss);
            if (trial != null) {
                trial.onBossDeath(boss);
            }
        }
    }

    /**
     * Forwards damage dealt to a trial's boss. {@code Post}, so the amount is what actually
     * landed after reductions.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Post event) {
        // Hits that were reduced to zero do not reach the trial.
        if (event.getEntity() instanceof AbstractLegendBoss boss && event.getNewDamage() > 0.0F) {
            MonumentTrial trial = of(boss);
            if (trial != null) {
                trial.onBossHurt(boss, event.getNewDamage());
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Each trial shuts down before the lists are cleared. The lists are static, so anything
        // left in them would carry into the next server start in the same JVM.
        for (MonumentTrial trial : ACTIVE) {
            trial.shutdown();
        }
        ACTIVE.clear();
        RESUMING.clear();
    }
}
