package com.jalberen.legendarybosses.entity.boss;
import com.jalberen.legendarybosses.entity.DreadSkeletonEntity;
import com.jalberen.legendarybosses.entity.fx.NaeusFx;
import com.jalberen.legendarybosses.event.SoulBurn;
import com.jalberen.legendarybosses.registry.ModEffects;
import com.jalberen.legendarybosses.util.AvaritiaCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;

public class NaeusEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

    public enum Phase {
        DUELIST,
        GENERAL,
        DREAD
    }

    private static final DustParticleOptions VIOLET =
            new DustParticleOptions(new Vector3f(0.58F, 0.24F, 0.92F), 1.4F);
    private static final DustParticleOptions VIOLET_SMALL =
            new DustParticleOptions(new Vector3f(0.70F, 0.42F, 1.0F), 0.8F);

    private Move currentMove;
    private final CombatFlow flow = new CombatFlow();
    private final LegendExecution execution = new LegendExecution(this, LegendExecution.Tier.NAEUS);
    private int moveTick;
    private int landedHits;
    private int soulEaterCooldown;
    private boolean shadowed;
    private Vec3 lastTargetPos;
    private Vec3 targetVelocity = Vec3.ZERO;
    private NaeusFx dfx;

    // --- Facing helpers ------------------------------------------------------------------

    private static Vec3 facing(double yawDegrees) {
        double rad = Math.toRadians(yawDegrees);
        // Yaw 0 gives (0,0,1). Yaw 90 gives (-1,0,0).
        return new Vec3(-Math.sin(rad), 0, Math.cos(rad));
    }

    private Vec3 forward() {
        return facing(getYRot());
    }

    private Vec3 right() {
        Vec3 f = forward();
        // Example: forward (0,0,1) gives right (-1,0,0).
        return new Vec3(-f.z, 0, f.x); // perpendicular to forward in the XZ plane
    }

    private static Vec3 horizontal(Vec3 v) {
        return new Vec3(v.x, 0, v.z);
    }

    /** Snaps yaw, body and head to face the target. */
    private void faceTowards(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // atan2 measures from +X, while yaw 0 faces +Z, hence the 90° offset. A target due +Z
        // gives atan2 = 90°, so yaw is 0 and facing(0) is (0,0,1). A target due +X gives yaw -90,
        // and facing(-90) is (1,0,0).
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
        getLookControl().setLookAt(target, 30, 30);
    }

    private void lunge(double speed) {
        Vec3 f = forward();
        // Sets vertical speed to a small hop and discards prior motion. hasImpulse pushes the
        // change out.
        setDeltaMovement(f.x * speed, 0.1, f.z * speed);
        hasImpulse = true;
    }

    /** Smoothed per-tick movement of the target; jumps of more than 2 blocks count as none. */
    private void trackTargetVelocity(LivingEntity target) {
        Vec3 now = target.position();
        if (lastTargetPos != null) {
            Vec3 d = now.subtract(lastTargetPos);
            if (d.lengthSqr() > 4.0) {
                d = Vec3.ZERO;
            }
            // This is an exponential average that keeps 60% of the old value. At a steady 0.5
            // blocks per tick it reads 0.2, then 0.32, then 0.392, and so on toward 0.5.
            targetVelocity = targetVelocity.scale(0.6).add(d.scale(0.4));
        }
        // The first call only records the position, so the velocity stays at zero until the second
        // call.
        lastTargetPos = now;
    }

    // --- Combat plumbing ----------------------------------------------------------------

    /** Living opponents within the box, excluding Naeus, FX entities and his own non-follower skeletons. */
    private List<LivingEntity> victims(AABB area) {
        return level().getEntitiesOfClass(LivingEntity.class, area, e ->
                e != this && e.isAlive() && !e.isSpectator()
                        && !(e instanceof NaeusEntity)
                        && !e.getTags().contains("legendarybosses.fx")
                        // Dread skeletons are spared unless they are followers.
                        && !(e instanceof DreadSkeletonEntity dread
                        && dread.role() != DreadSkeletonEntity.Role.FOLLOWER));
    }

    /** Weapon-style strike: Naeus's attack damage × multiplier. */
    private boolean strike(LivingEntity victim, float multiplier) {
        // A non-positive multiplier deals nothing and does not register a hit with the combat
        // flow.
        if (multiplier <= 0F) {
            return false;
        }
        // Example: attack damage 20 with multiplier 1.2 deals 24.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier;
        boolean hit = victim.hurt(damageSources().mobAttack(this), damage);
        if (hit) {
            flow.hit(victim);
        }
        // Soul Eater: outside the Duelist phase, every 4th landed hit on a player heals Naeus
        // 1% max HP (with a cooldown) and draws a trail of souls toward him.
        if (hit && getPhase() != Phase.DUELIST && victim instanceof Player
                && level() instanceof ServerLevel sl && ++landedHits % 4 == 0
                && soulEaterCooldown <= 0) {
            soulEaterCooldown = 80;
            heal(getMaxHealth() * 0.01F);
            Vec3 from = victim.position().add(0, victim.getBbHeight() * 0.6, 0);
            Vec3 to = position().add(0, 1.2, 0);
            // The loop is inclusive, giving 9 particles spaced evenly from the victim to Naeus,
            // endpoints included.
            for (int i = 0; i <= 8; i++) {
                Vec3 p = from.add(to.subtract(from).scale(i / 8.0));
                sl.sendParticles(ParticleTypes.SOUL, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0);
            }
            sl.sendParticles(VIOLET, to.x, to.y, to.z, 10, 0.3, 0.5, 0.3, 0);
            sl.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                    SoundSource.HOSTILE, 1.2F, 1.4F);
        }
        // Dread phase: strikes inflict darkness.
        if (hit && getPhase() == Phase.DREAD) {
            // Darkness for 50 ticks, with no ambient flag and no particles.
            victim.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 50, 0, false, false));
        }
        return hit;
    }

    /** Soul fire: players get Soul Burn; others are set on fire for 3s. */
    private void soulBurn(LivingEntity victim) {
        if (victim instanceof Player) {
            SoulBurn.add(victim);
        } else {
            victim.igniteForSeconds(3.0F);
        }
    }

    /** Horizontal knockback along {@code direction} plus a fixed lift. */
    private void knock(LivingEntity victim, Vec3 direction, double strength, double lift) {
        Vec3 push = horizontal(direction);
        // A near-zero direction (under 0.01 blocks) gives no horizontal push, only the lift.
        push = push.lengthSqr() < 1.0E-4 ? Vec3.ZERO : push.normalize().scale(strength);
        // This replaces the victim's whole velocity. hurtMarked makes the server send the new
        // velocity to the client.
        victim.setDeltaMovement(push.x, lift, push.z);
        victim.hurtMarked = true;
    }

    /** Shared cone strike for the sweeps; returns who was hit (for follow-ups). */
    private List<LivingEntity> coneStrike(double range, double halfAngleDeg, float multiplier,
                                          double knockback, double lift) {
        Vec3 f = forward();
        // Example: a 60° half angle gives a minimum dot of 0.5.
        double minDot = Math.cos(Math.toRadians(halfAngleDeg));
        List<LivingEntity> hurt = new ArrayList<>();
        // The search box is 1.5 blocks tall either way, so targets well above or below are never
        // considered.
        for (LivingEntity e : victims(getBoundingBox().inflate(range, 1.5, range))) {
            Vec3 to = horizontal(e.position().subtract(position()));
            double dist = to.length();
            // Reach is extended by half the victim's width, so wide mobs are hit at their edge.
            if (dist > range + e.getBbWidth() * 0.5) {
                continue;
            }
            // Anything within 0.8 blocks is hit regardless of angle.
            if (dist > 0.8 && to.normalize().dot(f) < minDot) {
                continue;
            }
            if (strike(e, multiplier)) {
                // A victim standing on Naeus is pushed along his facing.
                knock(e, dist > 1.0E-3 ? to : f, knockback, lift);
                hurt.add(e);
            }
        }
        return hurt;
    }

    /** Sends a telegraph particle to every player within 64 blocks, with long-distance rendering. */
    private static void tellParticles(ServerLevel level, ParticleOptions particle, double x,
                                      double y, double z, int count, double dx, double dy,
                                      double dz, double speed) {
        for (ServerPlayer player : level.players()) {
            // Squared distance, so 4096 means 64 blocks.
            if (player.distanceToSqr(x, y, z) < 64 * 64) {
                // The true flag forces rendering at long range.
                level.sendParticles(player, particle, true, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    /** Top of the first solid block with open space above, scanning down from refY+3 over 11 blocks; refY if none. */
    private double groundY(ServerLevel level, double x, double z, double refY) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int top = Mth.floor(refY) + 3;
        // Starts true, so a solid block at the very top of the scan counts as having open space
        // above without checking top+1.
        boolean aboveOpen = true;
        // Example: refY 64.5 scans y 67 down to 57, and a solid block at 62 under air at 63
        // returns 63.0.
        for (int y = top; y >= top - 10; y--) {
            pos.set(Mth.floor(x), y, Mth.floor(z));
            boolean solid = !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
            if (solid && aboveOpen) {
                return y + 1.0;
            }
            aboveOpen = !solid;
        }
        // If nothing matches within the window, the reference height is kept as is.
        return refY;
    }

    // --- Hurt ----------------------------------------------------------------------------

    private int flightSuspicionTicks;
    private int flightAbilityCooldown;
    private int gearAbilityCooldown;

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Ignore self-damage and hits from dread skeletons that are not followers.
        if (source.getEntity() == this || (source.getEntity() instanceof DreadSkeletonEntity dre
                && dre.role() != DreadSkeletonEntity.Role.FOLLOWER)) {
            return false;
        }

        // Cinematic moves ignore damage unless the source is unstoppable.
        boolean overkill = isUnstoppable(source);
        // The order of these refusals matters. Self and non-follower hits are dropped first, then
        // cinematic and shadow immunity, then parry, then guard. Only damage that gets past all of
        // them can reach the execution check.
        if (currentMove != null && currentMove.cinematic() && !overkill) {
            return false;
        }

        // Shadowed: immune unless the source is unstoppable.
        if (shadowed && !overkill) {
            return false;
        }

        if (parry(source)) {
            return false;
        }

        if (guardBlocks(source)) {
            return false;
        }

        // Execution: a finishing blow gets execution damage; otherwise hits while broken or
        // executed deal 50% more.
        Player executor =
                overkill ? null : execution.finisher(source, currentMove == Move.BROKEN, moveTick);
        if (executor != null) {
            amount = execution.finishingDamage(amount);
        } else if (currentMove == Move.BROKEN || currentMove == Move.EXECUTED) {
            amount *= 1.5F;
        }

        boolean hit = super.hurt(source, amount);
        // This re-checks BROKEN after super.hurt. The broken move is finished before the execution
        // begins and the EXECUTED move starts.
        if (hit && executor != null && currentMove == Move.BROKEN && !isDeadOrDying()
                && level() instanceof ServerLevel sl) {
            // A finishing blow that did not kill ends the broken state and starts the execution.
            finishMove(sl);
            execution.begin(executor);
            startMove(Move.EXECUTED, getTarget());
        }
        return hit;
    }

    /** Blade blocks: the ward lights, violet and crit sparks, and optionally the shield-block sound. */
    @Override
    protected void playGuardFx(ServerLevel level, Vec3 at, boolean extras) {
        ward();
        level.sendParticles(VIOLET_SMALL, at.x, at.y, at.z, 6, 0.12, 0.12, 0.12, 0);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 6, 0.15, 0.15, 0.15, 0.3);
        if (extras) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.SHIELD_BLOCK,
                    SoundSource.HOSTILE, 1.0F, 0.8F + random.nextFloat() * 0.3F);
        }
    }

    // --- Progression ---------------------------------------------------------------------

    @Override
    protected boolean isDisplacingPlayers() {
        // Moves that lift or move players on purpose. The flight check ignores airtime while one
        // is active.
        return currentMove == Move.OVERHEAD || currentMove == Move.SHADOW_STEP
                || currentMove == Move.SOUL_PRISON
                || currentMove == Move.EXECUTION
                || currentMove == Move.SOUL_CHAINS
                || currentMove == Move.SOUL_PEARL
                || currentMove == Move.GRAVEYARD
                || currentMove == Move.REQUIEM
                || currentMove == Move.DEATH_CHARGE
                || currentMove == Move.PHANTOM_CUTS;
    }

    /** Flight check: sustained airborne time without falling for 30 ticks triggers the punishment. */
    private void tickFlightWatch(ServerPlayer target) {
        boolean suspect = !target.onGround() && !target.isInWater() && !target.isInLava()
                && !target.onClimbable() && target.getVehicle() == null
                && !target.hasEffect(MobEffects.SLOW_FALLING)
                && !target.hasEffect(MobEffects.LEVITATION);
        // An active displacement move lifts players legitimately — not flight.
        if (!suspect || isDisplacingPlayers() || target.fallDistance > 0.05F) {
            flightSuspicionTicks = 0;
        } else {
            flightSuspicionTicks++;
        }
        // While the cooldown runs the counter keeps climbing, so punishment fires on the first
        // call after the cooldown clears if the target is still airborne.
        if (flightSuspicionTicks >= 30 && flightAbilityCooldown <= 0) {
            flightSuspicionTicks = 0;
            flightAbilityCooldown = 200; // 10s
            punishFlight(target);
        }
    }

    /** Punishes a target wielding Infinity gear, on a cooldown. */
    private void tickGearWatch(ServerPlayer target) {
        if (gearAbilityCooldown <= 0
                && AvaritiaCompat.isWieldingInfinityGear(target)) {
            gearAbilityCooldown = 220; // 11s
            punishInfinityGear(target);
        }
    }

    /** Taunts, stops flying, slams the target down, grounds it and weakens it. */
    private void punishFlight(ServerPlayer target) {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        anim("taunt");
        sl.playSound(null, target.blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.HOSTILE, 1.5F, 0.5F);
        sl.sendParticles(ParticleTypes.SOUL, target.getX(), target.getY() + 1, target.getZ(),
                20, 0.4, 0.6, 0.4, 0.05);
        target.sendSystemMessage(Component.translatable(
                "message.legendarybosses.naeus.no_fly." + random.nextInt(3)));
        if (target.getAbilities().flying) {
            target.getAbilities().flying = false;
            // Syncs the changed abilities to the client.
            target.onUpdateAbilities();
        }
        // Keeps 30% of horizontal speed and forces a fast downward velocity.
        target.setDeltaMovement(target.getDeltaMovement().x * 0.3, -1.4,
                target.getDeltaMovement().z * 0.3);
        target.hurtMarked = true;
        // Clears the accumulated fall distance, so fall damage only counts the drop after the
        // slam.
        target.fallDistance = 0F;
        // Grounded lasts until removed when the fight ends.
        target.addEffect(new MobEffectInstance(
                ModEffects.GROUNDED,
                Integer.MAX_VALUE, 0));
        // Weakness II for 100 ticks.
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1));
    }

    /** Taunts the target and binds it for 8s. */
    private void punishInfinityGear(ServerPlayer target) {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        anim("taunt");
        sl.playSound(null, blockPosition(), SoundEvents.CONDUIT_DEACTIVATE,
                SoundSource.HOSTILE, 0.8F, 0.7F);
        sl.sendParticles(ParticleTypes.SOUL, target.getX(), target.getY() + 1, target.getZ(),
                25, 0.4, 0.6, 0.4, 0.01);
        target.sendSystemMessage(Component.translatable(
                "message.legendarybosses.naeus.gear." + random.nextInt(3)));
        // 160 ticks, which is 8s.
        target.addEffect(new MobEffectInstance(
                ModEffects.BOUND, 160, 0));
    }

    @Override
    protected void onFightEndedFor(ServerPlayer player) {
        // The fight's debuffs end with the fight.
        player.removeEffect(ModEffects.GROUNDED);
        player.removeEffect(ModEffects.BOUND);
    }

    // --- Area effects --------------------------------------------------------------------

    private static abstract class Effect {
        int age;

        /** @return true when the effect is finished */
        abstract boolean tick(ServerLevel level);

        /**
         * Default does nothing. Effects that spawn entities override it to clean them up.
         */
        void discard() {
        }
    }

    private final class ArrowRain extends Effect {
        private static final int ARROWS = 5;
        private final Vec3 ground;
        private final int delay;
        private final List<Arrow> arrows = new ArrayList<>();

        ArrowRain(Vec3 ground, int delay) {
            this.ground = ground;
            this.delay = delay;
        }

        @Override
        boolean tick(ServerLevel level) {
            // The telegraph shows on ages 0, 4, 8 and so on, up to the volley.
            if (age < delay && age % 4 == 0) {
                tellParticles(level, ParticleTypes.SOUL, ground.x, ground.y + 0.2, ground.z,
                        3, 0.8, 0.05, 0.8, 0.01);
            }
            // The volley fires exactly once, at age == delay.
            if (age == delay) {
                for (int i = 0; i < ARROWS; i++) {
                    // Spawns within ±1.5 blocks horizontally and 14 to 16 blocks above the ground
                    // point.
                    Vec3 at = ground.add((random.nextDouble() - 0.5) * 3.0,
                            14.0 + random.nextDouble() * 2.0, (random.nextDouble() - 0.5) * 3.0);
                    Arrow arrow = new Arrow(level, NaeusEntity.this, new ItemStack(Items.ARROW), null);
                    arrow.setPos(at.x, at.y, at.z);
                    // Straight down at speed 2.4, with spread 6.
                    arrow.shoot(0, -1, 0, 2.4F, 6.0F);
                    arrow.setBaseDamage(getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.18);
                    arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
                    level.addFreshEntity(arrow);
                    arrows.add(arrow);
                }
                level.playSound(null, BlockPos.containing(ground), SoundEvents.ARROW_SHOOT,
                        SoundSource.HOSTILE, 1.5F, 0.6F);
            }
            // Ends 50 ticks after the volley. Example: delay 20 ends at age 70, and discard then
            // removes any arrows left.
            return age >= delay + 50;
        }

        @Override
        void discard() {
            for (Arrow a : arrows) {
                a.discard();
            }
        }
    }

    private final class SoulPrison extends Effect {
        private final Vec3 center;
        private final float radius;
        private final int life;
        /**
         * Entries stay for the effect's whole life and are dropped with it.
         */
        private final Map<LivingEntity, Integer> lastBurn = new HashMap<>();

        SoulPrison(Vec3 center, float radius, int life) {
            this.center = center;
            this.radius = radius;
            this.life = life;
        }

        @Override
        boolean tick(ServerLevel level) {
            if (age % 3 == 0) {
                for (int i = 0; i < 6; i++) {
                    double a = random.nextDouble() * Math.PI * 2;
                    level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                            center.x + Math.cos(a) * radius, center.y + 0.3 + random.nextDouble() * 1.5,
                            center.z + Math.sin(a) * radius, 1, 0.05, 0.1, 0.05, 0.01);
                }
            }
            // The ring only harms from age 7 onward, giving a short warning window.
            if (age > 6) {
                for (LivingEntity victim : victims(new AABB(center, center).inflate(radius + 2, 4, radius + 2))) {
                    Vec3 off = horizontal(victim.position().subtract(center));
                    double d = off.length();
                    // Only the ring band burns. Example: radius 6 hits victims 5.2 to 7.2 blocks
                    // from the center.
                    if (d < radius - 0.8 || d > radius + 1.2) {
                        continue;
                    }
                    Integer last = lastBurn.get(victim);
                    // Each victim is burned at most once per 10 ticks of effect age.
                    if (last != null && age - last < 10) {
                        continue;
                    }
                    lastBurn.put(victim, age);
                    // The strike result is not checked, so soul burn and knockback still apply
                    // when the strike does not land.
                    strike(victim, 0.5F);
                    soulBurn(victim);
                    // The push is reversed toward the center.
                    knock(victim, off.lengthSqr() < 1.0E-4 ? forward() : off.scale(-1), 1.0, 0.35);
                    level.sendParticles(ParticleTypes.SOUL, victim.getX(), victim.getY() + 1,
                            victim.getZ(), 8, 0.3, 0.4, 0.3, 0.04);
                    level.playSound(null, victim.blockPosition(), SoundEvents.FIRECHARGE_USE,
                            SoundSource.HOSTILE, 1.0F, 0.6F);
                }
            }
            return age >= life;
        }
    }

    /** A line of soul fire tearing forward from the origin; the last step strikes lightning. */
    private final class TearLine extends Effect {
        private static final int STEP = 2; // blocks per advance
        private final Vec3 origin;
        private final Vec3 dir;
        private final int length;

        TearLine(Vec3 origin, Vec3 dir, int length) {
            this.origin = origin;
            this.dir = dir.normalize();
            this.length = length;
        }

        @Override
        boolean tick(ServerLevel level) {
            // Example: length 10 places steps at 2, 4, 6, 8 and 10 over ages 0 to 4. Age 5 gives
            // 12 and ends the effect.
            int dist = 2 + age * 2; // 2 blocks per tick
            if (dist > length) {
                return true;
            }
            Vec3 p = origin.add(dir.scale(dist));
            // Each step re-scans the ground near the origin's height, so the line follows terrain
            // within that window.
            Vec3 ground = new Vec3(p.x, groundY(level, p.x, p.z, origin.y), p.z);
            dfx().soulFlame(ground, 1.3F, 0, 10);
            dfx().cracks(ground, 3, 0.6, 1.4, 24);
            groundBurst(level, ground, 8);
            level.sendParticles(VIOLET, ground.x, ground.y + 1, ground.z, 6, 0.3, 0.8, 0.3, 0);
            // The final step is the last one that fits. With length 11, lightning lands at 10,
            // since 12 would overshoot.
            if (dist + STEP > length) {
                NaeusEntity.this.lightning(level, ground, age % 2 == 0);
            } else if (age % 2 == 0) {
                level.playSound(null, BlockPos.containing(ground), SoundEvents.SOUL_ESCAPE.value(),
                        SoundSource.HOSTILE, 1.5F, 0.6F);
            }
            for (LivingEntity victim : victims(
                    new AABB(ground, ground).inflate(1.5, 2.5, 1.5))) {
                // The box only narrows the search. The real reach is 1.6 blocks horizontally from
                // the step.
                if (horizontal(victim.position().subtract(ground)).length() <= 1.6
                        && strike(victim, 1.2F)) {
                    soulBurn(victim);
                    knock(victim, dir, 0.5, 0.8);
                }
            }
            // The line ends only through the length check, one tick after its final step.
            return false;
        }
    }
}
