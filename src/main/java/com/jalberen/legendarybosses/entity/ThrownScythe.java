/*
 * Runs a thrown scythe on the server: the thrower calls launch, then calls tick once per server
 * tick until it returns true, or calls discard to end it early. Flight state (pos, returning,
 * turned, speed, travelled) moves the scythe out along a fixed direction, then homes it back to
 * the owner; the per-leg hit sets stop repeat hits within a leg. Blade displays stay anchored at
 * the launch point and are posed by offset from it. Fire patches and the DisplayFx effects keep
 * ticking after the catch, so the scythe reports done only when both have run out.
 */
package com.jalberen.legendarybosses.entity;

import com.jalberen.legendarybosses.entity.fx.DisplayFx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A boomerang scythe: a spinning cluster of item-display blades that flies out from its thrower,
 * turns back when it hits a wall or has flown its distance, and returns to the thrower's hand.
 * Each leg hits a given target at most once. With {@code fireTrail} the blades trail flame, set
 * victims alight and leave burning patches on the ground below.
 */
public final class ThrownScythe {

    /**
     * Once flight exceeds this many ticks, tick forces a catch wherever the scythe is.
     */
    private static final int MAX_AGE = 120;
    /**
     * Inflates the box swept between the previous and current position when looking for targets.
     */
    private static final double HIT_RADIUS = 1.5D;
    /**
     * A patch lasts 60 ticks, and a fire-trailing scythe tries to drop one every third flight
     * tick.
     */
    private static final int PATCH_LIFE = 60;
    private static final int PATCH_EVERY = 3;

    private final ServerLevel level;
    private final LivingEntity owner;
    private final DisplayFx fx;
    private final List<DisplayFx.Handle> blades;
    private final ItemStack look;
    private final float scale;
    private final Vec3 anchor;
    private final float damage;
    private final boolean fireTrail;
    private final java.util.function.Predicate<LivingEntity> canHit;
    /** Ids already hit on each leg. Separate sets let the return leg strike targets the outbound
     *  leg already cut. */
    private final Set<Integer> hitOut = new HashSet<>();
    private final Set<Integer> hitBack = new HashSet<>();
    private final List<FirePatch> patches = new ArrayList<>();

    private Vec3 pos;
    private final Vec3 outDir;
    private final double outDistance;
    /**
     * Stays constant on the way out; on the return leg it grows by 0.05 per tick, capped at 1.8.
     */
    private double speed;
    private double travelled;
    private boolean returning;
    private boolean caught;
    /** Fired once, when the scythe turns back toward the hand. */
    private java.util.function.Consumer<Vec3> onTurn;
    /**
     * Keeps onTurn to a single call even though returning can be set on several ticks.
     */
    private boolean turned;
    private float spin;
    private int age;

    private ThrownScythe(ServerLevel level, LivingEntity owner, DisplayFx fx, List<DisplayFx.Handle> blades,
                         ItemStack look, float scale, Vec3 anchor, Vec3 outDir, double outDistance, double speed,
                         float damage, boolean fireTrail, java.util.function.Predicate<LivingEntity> canHit) {
        this.level = level;
        this.owner = owner;
        this.fx = fx;
        this.blades = blades;
        this.look = look;
        this.scale = scale;
        this.anchor = anchor;
        // Flight starts at the anchor, so the first blade offset is zero.
        this.pos = anchor;
        this.outDir = outDir;
        this.outDistance = outDistance;
        this.speed = speed;
        this.damage = damage;
        this.fireTrail = fireTrail;
        this.canHit = canHit;
    }

    /**
     * Launches a scythe of {@code bladesPerScythe} blades from {@code from} toward {@code aimPoint},
     * flying out at most {@code outDistance} and hitting targets accepted by {@code canHit} for
     * {@code damage}. Returns {@code null} if no blade could be summoned.
     */
    public static ThrownScythe launch(ServerLevel level, LivingEntity thrower, ItemStack look, float scale,
                                      int bladesPerScythe, Vec3 from, Vec3 aimPoint, double outDistance,
                                      double speed, float damage, boolean fireTrail,
                                      java.util.function.Predicate<LivingEntity> canHit) {
        Vec3 toAim = aimPoint.subtract(from);
        // If the aim point sits on the launch point, the thrower's look direction is used instead.
        Vec3 dir = toAim.lengthSqr() < 0.0001D ? thrower.getLookAngle() : toAim.normalize();
        // Flies a bit past the aim point, within bounds: with an aim point 10 blocks away and
        // outDistance 20, out is 13; with an aim point 1 block away, 4 is raised to 6.
        double out = Mth.clamp(toAim.length() + 3.0D, 6.0D, outDistance);
        DisplayFx fx = new DisplayFx(level);
        List<DisplayFx.Handle> blades = new ArrayList<>();
        int n = Math.max(1, bladesPerScythe);
        for (int i = 0; i < n; i++) {
            // Blades are spaced evenly around the spin: with 3 blades they start at 0, 120 and 240
            // degrees. Only blades whose handle is alive are kept.
            DisplayFx.Handle blade = fx.item(look, from, bladePose(Vec3.ZERO, i * 360.0F / n, 0.0F)).forever();
            if (blade.alive()) blades.add(blade);
        }
        if (blades.isEmpty()) return null;
        level.playSound(null, thrower.blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 1.3F, 0.6F);
        level.playSound(null, thrower.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.2F, 0.5F);
        return new ThrownScythe(level, thrower, fx, blades, look, scale, from, dir, out, speed, damage, fireTrail, canHit);
    }

    /** Whether the scythe has been caught or discarded; fire patches may still be burning. */
    public boolean isCaught() {
        return this.caught;
    }

    /** Sets a callback fired once, with the turning position, when the scythe starts its return leg. */
    public ThrownScythe onTurn(java.util.function.Consumer<Vec3> callback) {
        this.onTurn = callback;
        return this;
    }

    /** Advances flight, spins/trails the blades, runs the return-leg catch. Returns true when done. */
    public boolean tick() {
        tickPatches();
        this.fx.tick();
        // Once caught, tick only lets patches and trailing effects finish before reporting done.
        if (this.caught) return this.patches.isEmpty() && this.fx.isEmpty();

        this.age++;
        // Only the first blade's liveness is checked.
        if (!this.blades.get(0).alive() || !this.owner.isAlive() || this.age > MAX_AGE) {
            catchIt();
            return this.patches.isEmpty() && this.fx.isEmpty();
        }

        Vec3 prev = this.pos;
        if (!this.returning) {
            Vec3 next = this.pos.add(this.outDir.scale(this.speed));
            HitResult wall = this.level.clip(new ClipContext(this.pos, next, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this.owner));
            if (wall.getType() != HitResult.Type.MISS) {
                // Stops 0.3 short of the wall hit so the scythe rests in front of the block and
                // turns back.
                next = wall.getLocation().subtract(this.outDir.scale(0.3D));
                this.level.playSound(null, BlockPos.containing(next), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.6F, 1.6F);
                this.level.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT, next.x, next.y, next.z,
                        12, 0.2D, 0.2D, 0.2D, 0.2D);
                this.returning = true;
            }
            // Counts the distance actually moved, so a step cut short by a wall adds only its
            // shortened length.
            this.travelled += next.subtract(this.pos).length();
            this.pos = next;
            // For example, at speed 1.0 with out 13, travelled reaches 13 on the thirteenth tick
            // and the scythe turns.
            if (this.travelled >= this.outDistance) this.returning = true;
            if (this.returning && !this.turned) {
                this.turned = true;
                if (this.onTurn != null) this.onTurn.accept(this.pos);
            }
        } else {
            // The target is recomputed every tick at 60% of the owner's height, so the return
            // follows a moving owner.
            Vec3 hand = this.owner.position().add(0.0D, this.owner.getBbHeight() * 0.6D, 0.0D);
            Vec3 toHand = hand.subtract(this.pos);
            this.speed = Math.min(this.speed + 0.05D, 1.8D);
            // The catch radius grows with speed, so a full step can't overshoot the hand.
            if (toHand.length() <= this.speed + 0.4D) {
                catchIt();
                return this.patches.isEmpty() && this.fx.isEmpty();
            }
            this.pos = this.pos.add(toHand.normalize().scale(this.speed));
        }

        // Blades grow in over the first four ticks: age 1 gives a quarter of the scale, age 4 and
        // later give full scale.
        float bladeScale = Math.min(1.0F, this.age / 4.0F) * this.scale;
        this.spin = Mth.wrapDegrees(this.spin + 42.0F);
        Vec3 local = this.pos.subtract(this.anchor);
        for (int i = 0; i < this.blades.size(); i++) {
            this.blades.get(i).moveNow(bladePose(local, this.spin + i * 360.0F / this.blades.size(),
                    bladeScale), 1);
        }
        // On even ticks an afterimage blade is left at the previous position, 25 degrees behind
        // the spin and slightly smaller. It is keyed toward a pose with zero scale and lives 7
        // ticks.
        if (this.age % 2 == 0) {
            this.fx.item(this.look, this.anchor, bladePose(prev.subtract(this.anchor), this.spin - 25.0F, bladeScale * 0.9F))
                    .key(1, bladePose(prev.subtract(this.anchor), this.spin - 70.0F, 0.0F), 5).life(7);
        }
        if (this.age % 3 == 0) {
            // This runs only when age is a multiple of 3, so age % 6 is 0 or 3 and the pitch
            // alternates between 1.4 and 1.55.
            this.level.playSound(null, BlockPos.containing(this.pos), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE,
                    0.5F, 1.4F + (this.age % 6) * 0.05F);
        }
        this.level.sendParticles(this.fireTrail ? net.minecraft.core.particles.ParticleTypes.FLAME
                        : net.minecraft.core.particles.ParticleTypes.CRIMSON_SPORE,
                this.pos.x, this.pos.y, this.pos.z, 3, 0.3D, 0.1D, 0.3D, 0.01D);
        if (this.fireTrail && this.age % PATCH_EVERY == 0) {
            double groundY = groundBelow(this.pos);
            // A patch is placed only if ground lies less than 4 blocks below. The fallback from
            // groundBelow is 10 below and never passes this test.
            if (this.pos.y - groundY < 4.0D) this.patches.add(new FirePatch(new Vec3(this.pos.x, groundY, this.pos.z)));
        }

        // Set.add returns false for an id already present, so each target is hit at most once per
        // leg.
        Set<Integer> seen = this.returning ? this.hitBack : this.hitOut;
        // The box covers the whole step from prev to pos, so a fast scythe can't pass over a
        // target between ticks.
        AABB bladeBox = new AABB(prev, this.pos).inflate(HIT_RADIUS);
        for (LivingEntity victim : this.level.getEntitiesOfClass(LivingEntity.class, bladeBox,
                e -> e != this.owner && e.isAlive() && this.canHit.test(e))) {
            if (!seen.add(victim.getId())) continue;
            // Knockback, fire and hit particles apply only when hurt reports that the damage
            // landed.
            if (victim.hurt(damageSource(), this.damage)) {
                // On the way out targets are pushed along the flight line; on the way back they
                // are pulled toward the owner. The push is flattened to horizontal at 0.5, plus a
                // lift of 0.25.
                Vec3 kb = this.returning
                        ? this.owner.position().subtract(victim.position())
                        : this.outDir;
                kb = new Vec3(kb.x, 0.0D, kb.z);
                if (kb.lengthSqr() > 0.0001D) {
                    kb = kb.normalize().scale(0.5D);
                    victim.setDeltaMovement(kb.x, 0.25D, kb.z);
                    victim.hurtMarked = true;
                }
                if (this.fireTrail) victim.igniteForSeconds(4.0F);
                this.level.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
                        victim.getX(), victim.getY() + victim.getBbHeight() * 0.5D, victim.getZ(),
                        12, 0.25D, 0.3D, 0.25D, 0.2D);
            }
        }
        // Still flying, so not done yet.
        return false;
    }

    /** Removes every display and fire patch and marks the scythe as caught. */
    public void discard() {
        // Unlike catchIt, this also wipes the trailing effects and patches at once, with no sound;
        // the next tick then reports done.
        this.fx.clear();
        this.patches.clear();
        this.caught = true;
    }

    private void catchIt() {
        this.caught = true;
        // Only the blades are killed; patches and afterimages are left to expire by themselves.
        for (DisplayFx.Handle blade : this.blades) blade.kill();
        this.level.playSound(null, this.owner.blockPosition(), SoundEvents.TRIDENT_RETURN, SoundSource.HOSTILE, 1.2F, 0.7F);
    }

    private DamageSource damageSource() {
        // A player thrower gets player-attack damage, and any other thrower gets mob-attack
        // damage.
        return this.owner instanceof net.minecraft.world.entity.player.Player p
                ? this.level.damageSources().playerAttack(p)
                : this.level.damageSources().mobAttack(this.owner);
    }

    private double groundBelow(Vec3 from) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Scans 7 cells down from the scythe's block and returns the top of the first one with a
        // collision shape.
        for (int y = Mth.floor(from.y); y >= Mth.floor(from.y) - 6; y--) {
            cursor.set(Mth.floor(from.x), y, Mth.floor(from.z));
            if (!this.level.getBlockState(cursor).getCollisionShape(this.level, cursor).isEmpty()) return y + 1.0D;
        }
        return from.y - 10.0D;
    }

    private void tickPatches() {
        // Ticks each patch and removes those whose life has run out.
        var it = this.patches.iterator();
        while (it.hasNext()) if (it.next().tick()) it.remove();
    }

    /** A burning patch a fire-trailing scythe left on the ground. */
    private final class FirePatch {
        private final Vec3 at;
        private int life = PATCH_LIFE;

        FirePatch(Vec3 at) { this.at = at; }

        /** Returns true when the flames gutter out. */
        boolean tick() {
            // From 60, life drops each tick: flames on even values, smoke on multiples of 7, and
            // an ignite pulse on multiples of 5 (55 down to 0, so 12 pulses).
            this.life--;
            if (this.life % 2 == 0) {
                ThrownScythe.this.level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                        this.at.x, this.at.y + 0.1D, this.at.z, 2, 0.35D, 0.05D, 0.35D, 0.01D);
            }
            if (this.life % 7 == 0) {
                ThrownScythe.this.level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                        this.at.x, this.at.y + 0.3D, this.at.z, 1, 0.3D, 0.1D, 0.3D, 0.01D);
            }
            if (this.life % 5 == 0) {
                // The box spans 0.9 blocks to each side, from half a block below the patch to 1.5
                // above.
                AABB box = new AABB(this.at.x - 0.9D, this.at.y - 0.5D, this.at.z - 0.9D,
                        this.at.x + 0.9D, this.at.y + 1.5D, this.at.z + 0.9D);
                for (LivingEntity victim : ThrownScythe.this.level.getEntitiesOfClass(LivingEntity.class, box,
                        e -> e != ThrownScythe.this.owner && e.isAlive() && ThrownScythe.this.canHit.test(e))) {
                    victim.igniteForSeconds(3.0F);
                }
            }
            // Done when life reaches 0, the same tick as the last ignite pulse.
            return this.life <= 0;
        }
    }

    /**
     * Converts a launch-relative offset into a display pose spun flat by spinDeg at the given
     * scale.
     */
    private static DisplayFx.Pose bladePose(Vec3 offset, float spinDeg, float scale) {
        return DisplayFx.Pose.at(new Vector3f((float) offset.x, (float) offset.y, (float) offset.z),
                DisplayFx.flatSpin(spinDeg), scale);
    }
}
