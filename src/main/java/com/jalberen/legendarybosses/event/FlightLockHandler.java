package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.network.FlightLockPacket;
import com.jalberen.legendarybosses.network.ModNetwork;
import com.jalberen.legendarybosses.registry.ModEffects;
import com.jalberen.legendarybosses.util.AvaritiaCompat;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Keeps flight-locked players and grounded entities from flying.
 *
 * <p>A lock comes from the {@link ModEffects#GROUNDED} effect or from a timed server-side grant,
 * which is mirrored to the client with {@link FlightLockPacket}. While locked, a player loses
 * creative flight and elytra gliding, and the horizontal boosts of the Avaritia Infinity boots and
 * elytra are undone. Once an airborne entity has gathered enough lift that gravity and drag do not
 * explain, it is pulled down until it is supported again.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class FlightLockHandler {

    /** Server ticks a lock lasts after each {@link #lockFlight} call. */
    private static final int LOCK_LINGER_TICKS = 100;
    /** The fixed countdown a client starts from on receiving a lock packet. */
    private static final int CLIENT_LOCK_TICKS = 40;
    /** Ticks between re-syncs of a still-held server lock; small so the client flag cannot lapse. */
    private static final int RESYNC_INTERVAL = 10;

    /** Ticks after a displaced {@link #lockFlight} call during which the downward pull is withheld. */
    private static final int DISPLACED_GRACE_TICKS = 20;

    /** Downward motion added each tick while an entity is caught. */
    private static final double PULL_PER_TICK = 0.6;
    /** Lowest vertical speed the pull drives an entity to. */
    private static final double TERMINAL_PULL = -2.0;

    /** Server-side lock state per player. */
    private static final Map<ServerPlayer, ServerLock> SERVER_LOCKS = new WeakHashMap<>();

    /** Hover state per living entity, one per side since a player exists on both at once. */
    private static final Map<LivingEntity, Hover> SERVER_HOVER = new WeakHashMap<>();
    private static final Map<LivingEntity, Hover> CLIENT_HOVER = new WeakHashMap<>();

    /**
     * The player's movement on entering the tick, recorded by {@link #beforeSpeedBoosts} so the
     * horizontal part of later speed boosts can be undone.
     */
    private static final Map<LivingEntity, Vec3> SERVER_BEFORE_BOOST = new WeakHashMap<>();
    private static final Map<LivingEntity, Vec3> CLIENT_BEFORE_BOOST = new WeakHashMap<>();

    /** Motion and hurt marker of locked Infinity elytra wearers at the end of their tick. */
    private static final Map<ServerPlayer, AfterTick> AFTER_TICK = new WeakHashMap<>();
    private record AfterTick(Vec3 motion, boolean marked) {}

    /** Ticks of client-side lock remaining; the client is locked while this is non-zero. */
    private static int clientLockTicks;
    /** Whether the server reported the client's lock as displaced. */
    private static boolean clientDisplaced;

    /**
     * Whether the player is flight-locked: never in creative or spectator, always with the grounded
     * effect, and otherwise by the server lock or the client countdown.
     */
    private static boolean isLocked(Player player) {
        // Creative and spectator players are exempt even while they have the grounded effect.
        if (player.isCreative() || player.isSpectator()) return false;
        if (player.hasEffect(ModEffects.GROUNDED)) return true;
        if (player instanceof ServerPlayer sp) {
            ServerLock lock = SERVER_LOCKS.get(sp);
            // The lock holds through tick lockedUntil inclusive. A grant at tick 500 keeps it
            // until 600, which is 101 ticks.
            return lock != null && sp.server.getTickCount() <= lock.lockedUntil;
        }
        // On the client only the local player has a countdown. Other players shown on the client
        // never count as locked here.
        return player.level().isClientSide && player.isLocalPlayer() && clientLockTicks > 0;
    }

    /**
     * Grants or extends a server-side flight lock that lingers briefly; the caller re-applies it while
     * locking. {@code displaced} also withholds the downward pull for a short grace period.
     */
    public static void lockFlight(ServerPlayer player, boolean displaced) {
        int now = player.server.getTickCount();
        // A repeated call extends the lock rather than stacking it. A call without displacement
        // leaves an earlier displacement window running.
        ServerLock lock = SERVER_LOCKS.computeIfAbsent(player, p -> new ServerLock());
        lock.lockedUntil = now + LOCK_LINGER_TICKS;
        if (displaced) {
            lock.displacedUntil = now + DISPLACED_GRACE_TICKS;
        }
    }

    /** Drops any server-side lock so the flight lock ends at once instead of lingering. */
    public static void release(ServerPlayer player) {
        ServerLock lock = SERVER_LOCKS.get(player);
        // -1 is below any tick count, so the next syncServerLock drops the entry, sends an unlock
        // and removes the grounded effect.
        if (lock != null) lock.lockedUntil = -1;
    }

    /** Applies a server-sent lock packet on the client; refreshes the countdown each re-sync. */
    public static void applyClientLock(int ticks, boolean displaced) {
        // Each packet replaces the countdown rather than adding to it. A packet of 0 ends the
        // client lock at once.
        clientLockTicks = ticks;
        clientDisplaced = displaced;
    }

    /** Records a locked Infinity boots wearer's movement as it enters the tick, before speed boosts. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeSpeedBoosts(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // This runs at HIGHEST priority, before other handlers of the same event. onLivingTick, at
        // LOWEST priority, consumes the entry within the same event.
        if (!isLocked(player) || !AvaritiaCompat.isWearingInfinityBoots(player)) return;
        (player.level().isClientSide ? CLIENT_BEFORE_BOOST : SERVER_BEFORE_BOOST)
                .put(player, player.getDeltaMovement());
    }

    /** Records the server player's motion once their tick has finished. */
    @SubscribeEvent
    public static void afterPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) notePlayerMotion(player);
    }

    /** Undoes elytra boosts applied since the players' last tick, before the next server tick runs. */
    @SubscribeEvent
    public static void beforeServerTick(ServerTickEvent.Pre event) {
        // Compares against the motion noted at the end of each player's tick. Any change made
        // since then is reverted before the new tick starts.
        undoElytraBoosts();
    }

    /** Remembers the player's end-of-tick motion while locked in the Infinity elytra. */
    private static void notePlayerMotion(ServerPlayer player) {
        if (isLocked(player) && AvaritiaCompat.isWearingInfinityElytra(player)) {
            AFTER_TICK.put(player, new AfterTick(player.getDeltaMovement(), player.hurtMarked));
        } else {
            // Dropping the entry stops undoElytraBoosts from restoring motion once the lock or the
            // elytra is gone.
            AFTER_TICK.remove(player);
        }
    }

    /** Restores the remembered motion if it has changed or a glide has started since. */
    private static void undoElytraBoosts() {
        AFTER_TICK.forEach((player, after) -> {
            // Vec3 equality is exact. An active glide forces a restore even when the motion is
            // unchanged, so that the glide can be stopped.
            if (player.isFallFlying() || !player.getDeltaMovement().equals(after.motion)) {
                player.setDeltaMovement(after.motion);
                // The hurt marker is restored with the motion, so the restored motion is sent to
                // the client only if a send was already pending.
                player.hurtMarked = after.marked;
                if (player.isFallFlying()) player.stopFallFlying();
            }
        });
    }

    /**
     * Enforces the lock every tick. LOWEST priority lets it act after other handlers of this event
     * have changed motion.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity living)) return;

        boolean client = living.level().isClientSide;
        // The entry is removed even on the early returns below, so a stale value is never applied
        // on a later tick.
        Vec3 beforeBoost = (client ? CLIENT_BEFORE_BOOST : SERVER_BEFORE_BOOST).remove(living);
        boolean locked;
        boolean displaced;
        if (living instanceof ServerPlayer sp) {
            ServerLock lock = syncServerLock(sp); // also expires and resyncs
            locked = lock != null;
            displaced = locked && sp.server.getTickCount() <= lock.displacedUntil;
        } else if (client) {
            // On the client only the local player is handled. Every other entity is handled by the
            // server.
            if (!(living instanceof Player lp) || !lp.isLocalPlayer()) return;
            // Decrementing before the test means a 40-tick packet locks for 39 ticks. Re-syncs
            // every 10 ticks keep the countdown above zero.
            if (clientLockTicks > 0) clientLockTicks--;
            locked = clientLockTicks > 0;
            displaced = clientDisplaced;
        } else {
            // Non-player entities on the server are caught only through the grounded effect.
            locked = false;
            displaced = false;
        }

        Map<LivingEntity, Hover> hovers = client ? CLIENT_HOVER : SERVER_HOVER;

        // Neither locked nor grounded, or exempt: forget the hover state.
        if ((!locked && !living.hasEffect(ModEffects.GROUNDED))
                || (living instanceof Player p && (p.isCreative() || p.isSpectator()))) {
            // Clearing the hover state means a later lock starts with no lift credit.
            hovers.remove(living);
            return;
        }

        // A displacement withholds the downward pull.
        boolean liftSuspended = displaced;

        if (living instanceof Player player) {
            Abilities abilities = player.getAbilities();
            // mayfly is cleared as well as flying, so the player cannot switch flight back on.
            // Only the server sends the changed abilities to the client.
            if (abilities.flying || abilities.mayfly) {
                abilities.flying = false;
                abilities.mayfly = false;
                if (!client) player.onUpdateAbilities();
            }
            if (player.isFallFlying()) player.stopFallFlying();

            // Put back the horizontal motion the player had before speed boosts, then remove the
            // Avaritia boots' own push.
            if (beforeBoost != null) {
                Vec3 now = player.getDeltaMovement();
                // Only the horizontal motion is replaced. Vertical motion keeps its gravity and
                // jumps.
                player.setDeltaMovement(beforeBoost.x, now.y, beforeBoost.z);
            }
            Vec3 bootsPush = AvaritiaCompat.avaritiaNeoBootsPush(player);
            if (bootsPush != null) player.setDeltaMovement(player.getDeltaMovement().subtract(bootsPush));
        }

        // Only pull the entity down once its hover has caught it.
        if (!hovers.computeIfAbsent(living, e -> new Hover()).update(living, liftSuspended)) return;

        // The pull runs on the client for the local player and on the server for other entities.
        if (client || !(living instanceof Player)) {
            Vec3 motion = living.getDeltaMovement();
            // A vertical speed of 0.3 becomes -0.3, and -1.8 is clamped to -2.0. A faster fall
            // such as -3.0 is raised to -2.0.
            living.setDeltaMovement(motion.x,
                    Math.max(motion.y - PULL_PER_TICK, TERMINAL_PULL), motion.z);
            // Server-side changes are sent to clients.
            living.hurtMarked = !client;
        }
        // Reset on every caught tick, so the forced descent builds no fall damage.
        living.fallDistance = 0;
    }

    /** Re-issues the lock while active; returns {@code null} once it has lapsed. */
    private static ServerLock syncServerLock(ServerPlayer sp) {
        ServerLock lock = SERVER_LOCKS.get(sp);
        if (lock == null) return null;
        int now = sp.server.getTickCount();
        // Switching to creative or spectator ends the lock at once, not at lockedUntil.
        if (now > lock.lockedUntil || sp.isCreative() || sp.isSpectator()) {
            SERVER_LOCKS.remove(sp);
            // An unlock is sent only if the client was ever told of the lock.
            if (lock.synced) ModNetwork.sendTo(sp, new FlightLockPacket(0, false));
            sp.removeEffect(ModEffects.GROUNDED);
            return null;
        }
        // Send on the first sync, on a displacement change, and every RESYNC_INTERVAL ticks.
        boolean displaced = now <= lock.displacedUntil;
        // With a sync at tick 500 the next one goes out at 510. The client's 40-tick countdown can
        // lapse only if about four re-syncs in a row are lost.
        if (!lock.synced || displaced != lock.syncedDisplaced
                || now - lock.syncedAt >= RESYNC_INTERVAL) {
            ModNetwork.sendTo(sp, new FlightLockPacket(CLIENT_LOCK_TICKS, displaced));
            lock.synced = true;
            lock.syncedDisplaced = displaced;
            lock.syncedAt = now;
        }
        return lock;
    }

    /**
     * Tracks lift an airborne entity gains that gravity and drag do not explain. Once enough lift
     * has built up, the entity stays caught until it is supported again.
     */
    private static final class Hover {
        /** Air drag applied to the previous tick's vertical motion. */
        private static final double DRAG = 0.98;
        /** Most lift credited in a single tick. */
        private static final double GRANT_PER_TICK = 0.1;
        /** Lift lost each tick. */
        private static final double DECAY_PER_TICK = 0.01;
        /** Lift at which the entity is caught. */
        private static final double SKY_HOLD = 1.0;
        /** Whether the entity is currently caught. */
        private boolean held;
        /** The previous Y position, or {@code NaN} before any. */
        private double lastY = Double.NaN;
        /** Accumulated unexplained lift. */
        private double credit;
        /** The previous tick's change in Y. */
        private double lastRise;
        /** Consecutive unsupported ticks. */
        private int airTicks;

        /** Whether the entity should be pulled down this tick. */
        boolean update(LivingEntity entity, boolean liftSuspended) {
            double y = entity.getY();
            double rise = Double.isNaN(lastY) ? 0 : y - lastY;
            double previousRise = lastRise;
            lastY = y;
            lastRise = rise;

            // A suspension clears all accumulated lift, so after the grace period judging starts
            // again from zero.
            if (liftSuspended) {
                airTicks = 0;
                credit = 0;
                held = false;
                return false;
            }

            if (supported(entity)) {
                airTicks = 0;
                held = false;
                // Keep at most half the lift while supported, decaying it.
                credit = Math.max(0, Math.min(credit, 0.5) - DECAY_PER_TICK);
                return false;
            }

            if (held) {
                return true;
            }

            // The first airborne tick is not judged.
            if (++airTicks < 2) {
                return false;
            }

            // Credit whatever rise the previous motion under gravity and drag does not explain.
            double gravity = entity.getAttributeValue(Attributes.GRAVITY);
            // With previousRise 0.2 and gravity 0.08, the expected rise is (0.2 - 0.08) * 0.98 =
            // 0.1176. An actual rise of 0.3 leaves 0.1824 unexplained, and 0.1 of that is
            // credited.
            double unexplained = rise - (previousRise - gravity) * DRAG;
            credit = Math.max(0, credit - DECAY_PER_TICK);
            if (unexplained > 0 && !inSlowingBlock(entity)) {
                // Steady unexplained lift nets 0.09 per tick after decay. Starting from zero, the
                // entity is caught after about 11 judged ticks.
                credit += Math.min(unexplained, GRANT_PER_TICK);
            }

            // Once held, the entity stays caught until it is supported or the lift is suspended.
            held = credit >= SKY_HOLD;
            return held;
        }

        private static boolean supported(LivingEntity entity) {
            // Levitation counts as support, so rises caused by that effect never build credit.
            return entity.onGround() || entity.isInWater() || entity.isInLava()
                    || entity.onClimbable() || entity.isPassenger() || entity.isInPowderSnow
                    || entity.hasEffect(MobEffects.LEVITATION);
        }

        /** Whether the entity touches a block that changes its motion, so rises there are not credited. */
        private static boolean inSlowingBlock(LivingEntity entity) {
            // The 0.1 inflation also catches blocks just touching the bounding box. Unloaded
            // blocks are not checked.
            return entity.level().getBlockStatesIfLoaded(entity.getBoundingBox().inflate(0.1))
                    .anyMatch(state -> state.is(Blocks.COBWEB)
                            || state.is(Blocks.SWEET_BERRY_BUSH)
                            || state.is(Blocks.HONEY_BLOCK));
        }
    }

    /** Server-side lock timing and sync state for one player. */
    private static final class ServerLock {
        /** Server tick the lock lasts until. */
        private int lockedUntil;
        /** Server tick the displacement lasts until; -1 = not displaced. */
        private int displacedUntil = -1;
        /** Whether a lock packet has been sent to the player. */
        private boolean synced;
        /** The displacement state last sent to this player. */
        private boolean syncedDisplaced;
        /** Server tick of the last sent lock packet. */
        private int syncedAt;
    }

    private FlightLockHandler() {
    }
}
