package com.jalberen.legendarybosses.item;

import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.NullFx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Null Halo gimmick, active while the Halo is worn on the head or in the
 * Legend Slot:
 *  1. Passive blink: a hit from a living attacker has a 30% chance to be
 *     cancelled, teleporting the wearer behind the attacker or to a flank
 *     (8s cooldown).
 *  2. Beam (keybind): three rays fire from the halo towards where the wearer
 *     is looking; after a 5-tick tell they damage and slow everything along
 *     them and at the endpoint. 10s cooldown, small durability cost.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class VoidHalo {
    public static final String KEY_NAME = "key.legendarybosses.null_halo";

    // ── blink passive ──
    /** Chance that a hit on the wearer blinks instead. */
    public static final int BLINK_CHANCE_PERCENT = 30;
    public static final int BLINK_COOLDOWN_TICKS = 160;
    private static final String BLINK_READY_AT = "legendarybosses.haloBlinkReadyAt";
    private static final double BLINK_REACH = 12; // attackers beyond this get a sidestep

    // ── beam ──
    public static final int BEAM_COOLDOWN_TICKS = 200;
    private static final int BEAM_DURABILITY_COST = 2;
    private static final int BEAM_TELL = 5;       // telegraph before the blast
    private static final double BEAM_RANGE = 32;
    private static final double RING_RADIUS = 0.61; // rays start on the ring around the halo's centre
    private static final float BEAM_DAMAGE = 14;
    private static final float BEAM_ATTACK_SHARE = 0.6f;

    /**
     * In-world effect state: the display effects plus an optional pending
     * beam shot, ticked together until both are done.
     */
    private static final class Effect {
        private final DisplayFx fx;
        private final NullFx nfx;
        private Shot shot;

        Effect(ServerLevel level) {
            fx = new DisplayFx(level);
            nfx = new NullFx(fx, level.getRandom());
        }

        /**
         * The shot ticks before the displays, so effects it adds are ticked the same tick. The
         * Effect is done once the shot has fired and no displays remain.
         */
        boolean tick() {
            if (shot != null && shot.tick(nfx)) shot = null;
            fx.tick();
            return shot == null && fx.isEmpty();
        }
    }

    /** Beam blast: the three rays firing together into the aimed point. */
    private static final class Shot {
        private final ServerLevel level;
        private final ServerPlayer owner;
        private final List<Vec3[]> rays; // [ring point, endpoint] pairs, 3 rays
        private int age;

        Shot(ServerLevel level, ServerPlayer owner, List<Vec3[]> rays) {
            this.level = level;
            this.owner = owner;
            this.rays = rays;
        }

        boolean tick(NullFx nfx) {
            // Age is incremented first, so the blast fires on the 5th tick. Returning true then
            // drops the shot, so it fires only once.
            if (++age < BEAM_TELL) return false;
            level.playSound(null, owner.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.0f, 1.5f);
            level.playSound(null, owner.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.2f, 1.4f);
            // Shared by all three rays, so a target inside overlapping rays is damaged once.
            Set<Integer> struck = new HashSet<>();
            // For example, an attack of 10 gives 14 + 6 = 20 per target.
            float hitDamage = BEAM_DAMAGE + GearTasks.attack(owner) * BEAM_ATTACK_SHARE;
            for (Vec3[] ray : rays) {
                Vec3 origin = ray[0];
                Vec3 end = ray[1];
                nfx.pixels(end, 8, 1.6, 7); // the blast rendering at the aimed spot
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(origin, end).inflate(1.5), e -> VoidHalo.canHit(owner, e))) {
                    Vec3 c = target.getBoundingBox().getCenter();
                    boolean hitLine = distanceToSegment(c, origin, end) < 0.5 + target.getBbWidth() * 0.5;
                    boolean hitEnd = c.distanceTo(end) < 1.2 + target.getBbWidth() * 0.5;
                    // The id is added before hurt. A target whose hurt returns false is still
                    // marked, so later rays skip it.
                    if ((hitLine || hitEnd) && struck.add(target.getId())
                            && target.hurt(owner.damageSources().playerAttack(owner), hitDamage)) {
                        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1));
                        Vec3 away = end.subtract(origin).normalize();
                        // knockback pushes opposite to the x/z it is given. Negating the ray
                        // direction pushes targets along the ray, away from the halo.
                        target.knockback(0.4, -away.x, -away.z);
                        nfx.pixels(c, 8, 1.4, 6); // impact pixels as each ray lands
                    }
                }
            }
            return true;
        }
    }

    /**
     * Excludes the owner, dead entities, spectators, armor stands, the owner's own pets, and
     * players the owner may not harm.
     */
    private static boolean canHit(ServerPlayer owner, LivingEntity e) {
        return e != owner && e.isAlive() && !e.isSpectator() && !(e instanceof ArmorStand)
                && !(e instanceof TamableAnimal tamed && tamed.isOwnedBy(owner))
                && (!(e instanceof Player p) || owner.canHarmPlayer(p));
    }

    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        // t is the projection clamped to the segment, and a degenerate segment counts as point a.
        // Example: a=(0,0,0), b=(10,0,0), p=(12,3,0) gives t=1 and a distance of about 3.61.
        double t = ab.lengthSqr() < 1.0e-6 ? 0 : Mth.clamp(p.subtract(a).dot(ab) / ab.lengthSqr(), 0, 1);
        return p.distanceTo(a.add(ab.scale(t)));
    }

    private static final List<Effect> ACTIVE = new ArrayList<>();

    /** The blink counter — hits it cancels never reach the wearer. */
    @SubscribeEvent
    public static void onAttacked(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()
                || VoidHaloItem.worn(player).isEmpty()) return;
        DamageSource source = event.getSource();
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == player) return;
        // A hit that bypasses invulnerability is never blinked. No blink is spent while
        // invulnerableTime is above 10.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || player.invulnerableTime > 10) return;
        long now = player.level().getGameTime();
        // The stored value is the absolute game time at which the blink is ready again.
        if (player.getPersistentData().getLong(BLINK_READY_AT) > now) return;
        // nextInt(100) gives 0..99, so values 0..29 pass: 30%.
        if (player.getRandom().nextInt(100) >= BLINK_CHANCE_PERCENT) return;

        // The hit is cancelled and the cooldown starts even if no landing spot is found. In that
        // case the wearer stays in place.
        event.setCanceled(true);
        player.getPersistentData().putLong(BLINK_READY_AT, now + BLINK_COOLDOWN_TICKS);
        blink(player, attacker);
    }

    /** Teleports the wearer to the striker's back (or to the flank). */
    private static void blink(ServerPlayer player, LivingEntity attacker) {
        ServerLevel level = player.serverLevel();
        Vec3 from = player.position();
        Vec3 to = blinkTarget(player, attacker);

        NullFx nfx = start(level).nfx;
        // Departure: an afterimage and a burst of pixels where the wearer stood.
        nfx.afterimage(from, player.getYRot());
        nfx.pixels(from.add(0, 1.0, 0), 10, 1.6, 7);
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0f, 1.6f);
        if (to != null) {
            // Face the attacker after the teleport.
            Vec3 toAttacker = attacker.getEyePosition().subtract(to.add(0, player.getEyeHeight(), 0));
            // 57.2957763671875 converts radians to degrees. Subtracting 90 turns atan2's angle
            // into a yaw where 0 faces +Z.
            float yaw = (float) (Mth.atan2(toAttacker.z, toAttacker.x) * 57.2957763671875) - 90.0f;
            float pitch = (float) -(Mth.atan2(toAttacker.y, toAttacker.horizontalDistance()) * 57.2957763671875);
            player.connection.teleport(to.x, to.y, to.z, yaw, pitch);
            player.fallDistance = 0;
            // A streak of pixels between the two spots and a slit at the arrival point.
            nfx.streak(from.add(0, 1.0, 0), to.add(0, 1.0, 0), 6);
            nfx.slit(to, 2.2f, 8);
            // Plays at the arrival spot, since the position was already moved.
            level.playSound(null, player.blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 0.9f, 0.7f);
        }
        player.displayClientMessage(Component.translatable("message.legendarybosses.null_halo.blink")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
    }

    /** Behind the attacker when close, otherwise to a random flank; null if walled off. */
    private static Vec3 blinkTarget(ServerPlayer player, LivingEntity attacker) {
        List<Vec3> candidates = new ArrayList<>();
        // Behind-spots are tried only within 12 blocks. With widths of 0.6 each, they sit 1.6 and
        // 2.6 blocks behind the attacker's facing.
        if (attacker.distanceTo(player) < BLINK_REACH) {
            Vec3 facing = Vec3.directionFromRotation(0, attacker.getYRot());
            double back = attacker.getBbWidth() * 0.5 + player.getBbWidth() * 0.5 + 1.0;
            candidates.add(attacker.position().subtract(facing.scale(back)));
            candidates.add(attacker.position().subtract(facing.scale(back + 1.0)));
        }
        Vec3 toPlayer = attacker.position().subtract(player.position());
        // Horizontal perpendicular to the attacker line. It falls back to +X when the attacker is
        // directly above or below.
        Vec3 flank = new Vec3(-toPlayer.z, 0, toPlayer.x);
        flank = flank.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : flank.normalize();
        // One side is picked at random and the other is the fallback. Candidates are tried in
        // insertion order.
        int side = player.getRandom().nextBoolean() ? 1 : -1;
        candidates.add(player.position().add(flank.scale(3.0 * side)));
        candidates.add(player.position().add(flank.scale(-3.0 * side)));
        for (Vec3 candidate : candidates) {
            Vec3 spot = standingSpot(player, candidate);
            if (spot != null) return spot;
        }
        return null;
    }

    /** Feet-level safe spot near the candidate (from one block up to two blocks down). */
    private static Vec3 standingSpot(ServerPlayer player, Vec3 around) {
        ServerLevel level = player.serverLevel();
        // Tries feet heights from one block above down to two below, preferring higher spots.
        for (int dy = 1; dy >= -2; dy--) {
            Vec3 spot = new Vec3(around.x, Math.floor(around.y) + dy, around.z);
            AABB at = player.getBoundingBox().move(spot.subtract(player.position()));
            if (level.noCollision(player, at) && !level.containsAnyLiquid(at)
                    && !level.noCollision(player, at.move(0, -0.2, 0))) { // must have floor
                return spot;
            }
        }
        return null;
    }

    /** The beam: three energy rays from the ring's frame into the aimed point. */
    public static void fire(ServerPlayer player) {
        ItemStack halo = VoidHaloItem.worn(player);
        if (halo.isEmpty() || player.isSpectator() || !player.isAlive()
                || player.getCooldowns().isOnCooldown(halo.getItem())) return;
        // The cooldown goes on the item type and is set before any effect is queued.
        player.getCooldowns().addCooldown(halo.getItem(), BEAM_COOLDOWN_TICKS);
        // An identity check tells the head stack from the Legend Slot stack. Only the head uses
        // the slot-based overload.
        if (player.getItemBySlot(EquipmentSlot.HEAD) == halo) {
            halo.hurtAndBreak(BEAM_DURABILITY_COST, player, EquipmentSlot.HEAD);
        } else {
            halo.hurtAndBreak(BEAM_DURABILITY_COST, player.serverLevel(), player, broken -> { });
        }

        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 far = eye.add(look.scale(BEAM_RANGE));
        // The endpoint is the first block collider hit or 32 blocks out, ignoring fluids. A living
        // target on that segment then moves the endpoint to its centre.
        Vec3 end = level.clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).getLocation();
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(level, player, eye, end,
                new AABB(eye, end).inflate(1.0),
                e -> e instanceof LivingEntity le && canHit(player, le), 0);
        if (entityHit != null) end = entityHit.getEntity().getBoundingBox().getCenter();

        // The rays start on a ring behind the wearer's head; the blast lands
        // at the aimed endpoint after the BEAM_TELL delay.
        Vec3 center = eye.add(Vec3.directionFromRotation(0, player.yBodyRot).scale(-0.44))
                .add(0, 0.19, 0);
        Vector3f halfRight = NullFx.sideAxis(player.yBodyRot);
        Vec3 right = new Vec3(-look.z, 0, look.x);
        // Horizontal right of the look. It falls back to the body's side axis when looking
        // straight up or down.
        right = right.lengthSqr() < 1.0e-4 ? new Vec3(halfRight.x(), 0, halfRight.z()) : right.normalize();
        Effect effect = start(level);
        NullFx nfx = effect.nfx;
        // Three rays (left / centre / right) so the wide blast reads clearly.
        List<Vec3[]> rays = new ArrayList<>();
        for (int i = -1; i <= 1; i++) {
            // Angles π/2 and π/2 ± 0.75 rad: the centre ray starts at the ring's top, the others
            // 0.75 rad to either side.
            double a = Math.PI * 0.5 + i * 0.75;
            Vec3 origin = center.add(halfRight.x() * Math.cos(a) * RING_RADIUS,
                    Math.sin(a) * RING_RADIUS,
                    halfRight.z() * Math.cos(a) * RING_RADIUS);
            // Endpoints fan out by -0.5, 0 and +0.5 blocks sideways.
            Vec3 rayEnd = end.add(right.scale(i * 0.5));
            rays.add(new Vec3[]{origin, rayEnd});
            // Every ray leaves its ring edge as a visible beam.
            nfx.beam(origin, rayEnd, BEAM_TELL);
        }
        // Pixels implode at the source as the rays open.
        nfx.implodePixels(center, 6, 1.2, 5);
        level.playSound(null, player.blockPosition(), SoundEvents.SCULK_CLICKING, SoundSource.PLAYERS, 1.2f, 0.7f);
        // Attached last, so the tell count starts on the next server tick.
        effect.shot = new Shot(level, player, rays);
    }

    private static Effect start(ServerLevel level) {
        Effect effect = new Effect(level);
        ACTIVE.add(effect);
        return effect;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        // Iterates a copy so finished effects can be removed mid-loop.
        for (Effect effect : List.copyOf(ACTIVE)) {
            if (effect.tick()) ACTIVE.remove(effect);
        }
    }

    /** Drop every tracked display when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ACTIVE.forEach(effect -> effect.fx.clear());
        ACTIVE.clear();
    }

    private VoidHalo() { }
}
