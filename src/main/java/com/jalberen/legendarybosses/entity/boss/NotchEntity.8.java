package com.jalberen.legendarybosses.entity.boss;

import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.NotchFx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;

public class NotchEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

    private Move currentMove;
    private final CombatFlow flow = new CombatFlow();

    /** Consecutive ticks spent stuck in a wall or far away from the target. */
    private int stuckTicks;
    /** Running area effects; each one ticks until it reports that it has expired. */
    private final List<Effect> effects = new ArrayList<>();
    private NotchFx nfx;
    private static abstract class Effect {
        int age;
        /** @return true to expire. */
        abstract boolean tick(ServerLevel level);
        void discard() {}
    }

    /** A block that lands after a delay: damages and knocks back entities nearby, optionally placing itself. */
    private final class BlockImpact extends Effect {
        private final Vec3 ground;
        private final BlockState block;
        private final int delay;
        private final boolean place;

        BlockImpact(Vec3 ground, BlockState block, int delay, boolean place) {
            this.ground = ground;
            this.block = block;
            this.delay = delay;
            this.place = place;
        }

        @Override
        boolean tick(ServerLevel level) {
            if (age < delay) return false;

            BlockPos pos = BlockPos.containing(ground.x, ground.y + 0.1, ground.z);
            // TNT never lands: it explodes on the spot.
            if (block.is(Blocks.TNT)) {
                // Queued as its own effect with zero fuse, so it explodes the first time that
                // effect is ticked.
                effects.add(new TntBlast(ground.add(0, 0.5, 0), 0, 2.6, 1.0F));
                return true;
            }

            level.playSound(null, pos, block.getSoundType().getPlaceSound(),
                    SoundSource.HOSTILE, 1.6F, 0.6F);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, block),
                    ground.x, ground.y + 0.3, ground.z, 20, 0.4, 0.2, 0.4, 0.15);

            for (LivingEntity victim : victims(new AABB(ground, ground).inflate(1.6, 2.0, 1.6))) {
                // Blocks that get placed hit at full damage; blocks that do not hit at 70%.
                if (strike(victim, place ? 1.0F : 0.7F)) {
                    Vec3 away = horizontal(victim.position().subtract(ground));
                    // Knock returns no push when the offset is nearly zero, so a victim at the
                    // exact centre is pushed along the boss's facing.
                    knock(victim, away.lengthSqr() < 1.0E-4 ? forward() : away, 0.6, 0.45);
                }
            }
            if (place) {
                // Crafting tables are placed as oak planks.
                create(level, pos,
                        block.is(Blocks.CRAFTING_TABLE) ? Blocks.OAK_PLANKS.defaultBlockState() : block,
                        100 + random.nextInt(40), false);
            }
            return true;
        }
    }

    /** A line of pillars that advances one block per tick, steering toward the hunted target. */
    private final class PillarLine extends Effect {
        private final int length;
        private final LivingEntity hunt;
        private final Set<Integer> hit = new HashSet<>();
        private Vec3 dir; // horizontal
        private Vec3 head;
        private double refY;

        PillarLine(Vec3 origin, Vec3 dir, int length, LivingEntity hunt) {
            this.dir = dir.normalize();
            this.length = length;
            this.hunt = hunt;
            this.head = origin;
            this.refY = origin.y;
        }

        @Override
        boolean tick(ServerLevel level) {
            if (age >= length) return true;

            // Steering starts only after the first three ticks and pauses within one block of the
            // target, where want is too short to give a steady direction.
            if (hunt != null && hunt.isAlive() && age > 2) {
                Vec3 want = horizontal(hunt.position().subtract(head));
                if (want.lengthSqr() > 1.0) {
                    // Turns 15% of the way toward the target each tick. For example, dir (1,0,0)
                    // and want (0,0,1) give (0.85,0,0.15), normalized to about (0.985,0,0.174), a
                    // turn of about 10 degrees.
                    this.dir = dir.add(want.normalize().subtract(dir).scale(0.15)).normalize();
                }
            }
            head = head.add(dir);

            double gy = groundY(level, head.x, head.z, refY);
            // A rise of more than 2.5 blocks ends the line; drops are followed and become the new
            // reference height.
            if (gy - refY > 2.5) return true; // wall in front: stop the line
            refY = gy;

            Vec3 g = new Vec3(head.x, gy, head.z);
            int h = 2 + random.nextInt(2);
            // Every fourth pillar (age 3, 7, 11, …) uses the accent block.
            BlockState state = age % 4 == 3 ? accentBlock() : wallBlock();

            nfx().column(g, 1.2F, h + 0.6F, state, 2, 3, 3);
            groundBurst(level, g, 2);
            if (age % 2 == 0) {
                level.playSound(null, BlockPos.containing(g),
                        SoundEvents.STONE_PLACE, SoundSource.HOSTILE, 1.4F, 0.6F);
            }

            for (LivingEntity victim : victims(new AABB(g.x - 1, gy - 0.5, g.z - 1, g.x + 1, gy + 2.5, g.z + 1))) {
                // The id is added before strike runs, so each entity is tried at most once per
                // line, even when the hit did not land.
                if (hit.add(victim.getId()) && strike(victim, 1.1F)) {
                    // Keeps 30% of the victim's horizontal speed and sets a fixed upward launch of
                    // 0.95.
                    victim.setDeltaMovement(victim.getDeltaMovement().x * 0.3, 0.95,
                            victim.getDeltaMovement().z * 0.3);
                    victim.hurtMarked = true;
                }
            }

            // Place the real blocks a few ticks later; they expire after a while.
            BlockPos base = BlockPos.containing(g.x, gy + 0.1, g.z);
            // h and state are fixed for this pillar. Stacking stops at the first block that create
            // refuses, so no block is placed above a gap.
            later(3, () -> {
                for (int y = 0; y < h; y++) {
                    if (!create(level, base.above(y), state, 70 + random.nextInt(20), false)) break;
                }
            });
            return false;
        }
    }

    /** An expanding ring that heaves the surface blocks and knocks up grounded entities it passes. */
    private final class Ripple extends Effect {
        private final Vec3 center;
        private final int max;
        private final float multiplier;
        private final Set<Integer> hit = new HashSet<>();

        Ripple(Vec3 center, int max, float multiplier) {
            this.center = center;
            this.max = max;
            this.multiplier = multiplier;
        }

        @Override
        boolean tick(ServerLevel level) {
            // The ring grows one block per tick and ends after reaching max.
            int r = age + 1;
            if (r > max) return true;

            Set<BlockPos> done = new HashSet<>();
            // At least 8 samples, plus about 7 per block of radius; for example, r = 5 gives 35.
            // The done set skips samples that land in an already handled block.
            int points = Math.max(8, r * 7);
            for (int i = 0; i < points; i++) {
                double a = i * Math.PI * 2 / points;
                double x = center.x + Math.cos(a) * r;
                double z = center.z + Math.sin(a) * r;
                double gy = groundY(level, x, z, center.y);
                BlockPos top = BlockPos.containing(x, gy - 0.5, z);
                if (!done.add(top)) continue;

                BlockState state = level.getBlockState(top);
                // Only blocks drawn as plain models are copied into displays.
                if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) continue;

                // Briefly lift and tilt a display copy of the surface block.
                Vec3 c = Vec3.atCenterOf(top);
                Quaternionf tilt = new Quaternionf().rotateY((float) -a).rotateZ((float) Math.toRadians(-14));
                Quaternionf none = new Quaternionf();
                float lift = 0.80F + random.nextFloat() * 0.40F;
                // A scale of 1.01 keeps the display just outside the real block's faces.
                vfx().block(state, c, DisplayFx.Pose.box(new Vector3f(0, 0.01F, 0), none, new Vector3f(1.01F)))
                        .key(1, DisplayFx.Pose.box(new Vector3f(0, lift, 0), tilt, new Vector3f(1.01F)), 2)
                        .key(3, DisplayFx.Pose.box(new Vector3f(0, 0.01F, 0), none, new Vector3f(1.01F)), 3)
                        .life(7);
            }
            if (r % 2 == 0) {
                level.playSound(null, BlockPos.containing(center),
                        SoundEvents.STONE_STEP, SoundSource.HOSTILE, 2.0F, 0.5F);
            }

            // A multiplier of zero or less makes the ripple purely visual.
            if (multiplier > 0) {
                for (LivingEntity victim : victims(new AABB(center, center).inflate(r + 1.0, 2.5, r + 1.0))) {
                    double d = horizontal(victim.position().subtract(center)).length();
                    // Only grounded entities within 0.9 blocks of the current ring radius are hit,
                    // so jumping lets the ring pass underneath. Each entity is hit at most once
                    // per ripple.
                    if (Math.abs(d - r) < 0.9 && victim.onGround() && hit.add(victim.getId())
                            && strike(victim, multiplier)) {
                        Vec3 away = horizontal(victim.position().subtract(center));
                        knock(victim, away.lengthSqr() < 1.0E-4 ? forward() : away, 0.6, 0.85);
                    }
                }
            }
            return false;
        }
    }

    /** An expanding ring of flower displays that grow and then wither away. */
    private final class Bloom extends Effect {
        private final Vec3 center;
        private final int max;
        private final int until;

        Bloom(Vec3 center, int max, int until) {
            this.center = center;
            this.max = max;
            this.until = until;
        }

        @Override
        boolean tick(ServerLevel level) {
            int r = age + 1;
            if (r > max) return true;

            // Short grass is listed twice, so it is picked 2 times in 8.
            BlockState[] flowers = {
                    Blocks.POPPY.defaultBlockState(), Blocks.DANDELION.defaultBlockState(),
                    Blocks.CORNFLOWER.defaultBlockState(), Blocks.OXEYE_DAISY.defaultBlockState(),
                    Blocks.AZURE_BLUET.defaultBlockState(), Blocks.ALLIUM.defaultBlockState(),
                    Blocks.SHORT_GRASS.defaultBlockState(), Blocks.SHORT_GRASS.defaultBlockState()};
            // At least 6 flowers per ring; for example, r = 4 gives 10.
            int points = Math.max(6, (int) (r * 2.5F));
            // Later rings get shorter lives, so flowers tend to wither near tick `until`. The
            // floor of 10 keeps the wither key at tick 4 or later.
            int life = Math.max(10, until - age);
            for (int i = 0; i < points; i++) {
                // The angle jitters by up to half a slot and the distance by ±0.5 blocks, so the
                // ring looks uneven.
                double a = (i + random.nextDouble() * 0.5) * Math.PI * 2 / points;
                double d = r - 0.5 + random.nextDouble();
                double x = center.x + Math.cos(a) * d;
                double z = center.z + Math.sin(a) * d;
                double gy = groundY(level, x, z, center.y);

                BlockState below = level.getBlockState(BlockPos.containing(x, gy - 0.5, z));
                // A flower needs a non-air block underneath and air where the flower would stand.
                if (below.isAir() || !level.getBlockState(BlockPos.containing(x, gy + 0.5, z)).isAir()) {
                    continue;
                }

                Vec3 at = new Vec3(x, gy, z);
                Quaternionf rot = new Quaternionf().rotateY(random.nextFloat() * 6.28F);
                float s = 0.8F + random.nextFloat() * 0.3F;
                vfx().block(flowers[random.nextInt(flowers.length)], at,
                                DisplayFx.Pose.box(new Vector3f(), rot, new Vector3f()))
                        .key(1, DisplayFx.Pose.box(new Vector3f(0, s * 0.55F, 0), rot, new Vector3f(s * 1.1F)), 3)
                        .key(4, DisplayFx.Pose.box(new Vector3f(0, s * 0.5F, 0), rot, new Vector3f(s)), 3)
                        .key(life - 6, DisplayFx.Pose.box(new Vector3f(), rot, new Vector3f()), 6)
                        .life(life);
            }

            if (r % 3 == 0) {
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, center.x, center.y + 0.3, center.z,
                        r * 3, r * 0.7, 0.1, r * 0.7, 0);
                level.playSound(null, BlockPos.containing(center), SoundEvents.AZALEA_PLACE,
                        SoundSource.HOSTILE, 1.5F, 0.8F + r / 20.0F);
            }
            return false;
        }
    }

    /** TNT that explodes after its fuse, damaging entities within the radius. */
    private final class TntBlast extends Effect {
        private final Vec3 at;
        private final int fuse;
        private final double radius;
        private final float multiplier;

        TntBlast(Vec3 at, int fuse, double radius, float multiplier) {
            this.at = at;
            this.fuse = fuse;
            this.radius = radius;
            this.multiplier = multiplier;
        }

        @Override
        boolean tick(ServerLevel level) {
            if (age < fuse) {
                // One smoke puff every 4 ticks.
                if (age % 4 == 0) {
                    // Smoke puffs while the fuse burns.
                    level.sendParticles(ParticleTypes.SMOKE, at.x, at.y + 0.6, at.z, 1, 0, 0, 0, 0);
                }
                return false;
            }

            level.playSound(null, BlockPos.containing(at), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 1.6F, 0.9F + random.nextFloat() * 0.2F);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            nfx().ring(new Vec3(at.x, at.y - 0.5, at.z), 0.3F, (float) radius + 0.5F, 4,
                    NotchFx.WHITE, 0.25F);
            for (LivingEntity victim : victims(new AABB(at, at).inflate(radius + 0.5))) {
                Vec3 body = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
                // The box reaches radius + 0.5, but only victims whose mid-height point is within
                // radius are hurt. A hit here is not reported to flow the way strike reports it.
                if (body.distanceTo(at) <= radius
                        && victim.hurt(damageSources().explosion(NotchEntity.this, NotchEntity.this),
                        (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier)) {
                    Vec3 away = horizontal(victim.position().subtract(at));
                    knock(victim, away.lengthSqr() < 1.0E-4 ? forward() : away, 1.0, 0.6);
                }
            }
            return true;
        }
    }

    private static Vec3 facing(double yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        // Yaw 0 faces +Z and yaw 90 faces -X; for example, yaw 90 gives (-1,0,0).
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    private Vec3 forward() {
        return facing(getYRot());
    }

    private Vec3 right() {
        Vec3 forward = forward();
        // Forward turned a quarter turn; yaw 0 gives (-1,0,0).
        return new Vec3(-forward.z, 0, forward.x);
    }

    private static Vec3 horizontal(Vec3 v) {
        return new Vec3(v.x, 0, v.z);
    }

    private void faceTowards(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // The inverse of facing: a target straight along +Z gives 90 - 90 = 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
        getLookControl().setLookAt(target, 30.0F, 30.0F);
    }

    private void lunge(double speed) {
        Vec3 forward = forward();
        // A small fixed upward speed of 0.1 is set alongside the horizontal lunge.
        setDeltaMovement(forward.x * speed, 0.1, forward.z * speed);
        hasImpulse = true;
    }

    private Vec3 lastTargetPos;
    private Vec3 targetVelocity = Vec3.ZERO;

    /** Smoothed per-tick movement of the target; jumps of more than two blocks count as standing still. */
    private void trackTargetVelocity(LivingEntity target) {
        Vec3 now = target.position();
        if (lastTargetPos != null) {
            Vec3 delta = now.subtract(lastTargetPos);
            // A move of more than two blocks in one tick is treated as a teleport and counts as
            // standing still.
            if (delta.lengthSqr() > 4.0) {
                delta = Vec3.ZERO;
            }
            // Exponential smoothing: a steady 0.5 blocks per tick converges toward 0.5 as the old
            // value decays by 0.6 each tick.
            targetVelocity = targetVelocity.scale(0.6).add(delta.scale(0.4));
        }
        lastTargetPos = now;
    }

    private List<LivingEntity> victims(AABB area) {
        return level().getEntitiesOfClass(LivingEntity.class, area,
                e -> e != this && e.isAlive() && !e.isSpectator() && !(e instanceof NotchEntity));
    }

    private boolean strike(LivingEntity victim, float multiplier) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier;
        boolean hurt = victim.hurt(damageSources().mobAttack(this), damage);
        if (hurt) {
            // Flow hears only about hits that actually did damage.
            flow.hit(victim);
        }
        return hurt;
    }

    private void knock(LivingEntity victim, Vec3 direction, double strength, double lift) {
        Vec3 push = horizontal(direction);
        // Velocity is replaced rather than added to; lift sets the vertical speed outright.
        push = push.lengthSqr() < 1.0E-4 ? Vec3.ZERO : push.normalize().scale(strength);
        victim.setDeltaMovement(push.x, lift, push.z);
        // Marks the new velocity to be sent to the victim's client.
        victim.hurtMarked = true;
    }

    /** Strikes every entity in the cone ahead; returns the ones struck. */
    private List<LivingEntity> coneStrike(double range, double halfAngleDeg, float multiplier,
                                          double knockback, double lift) {
        Vec3 forward = forward();
        double minDot = Math.cos(Math.toRadians(halfAngleDeg));
        List<LivingEntity> hurt = new ArrayList<>();
        for (LivingEntity victim : victims(getBoundingBox().inflate(range, 2.5, range))) {
            Vec3 to = horizontal(victim.position().subtract(position()));
            double dist = to.length();
            // Range is extended by half the victim's width, so wide entities at the edge still
            // count.
            if (dist > range + victim.getBbWidth() * 0.5) continue;
            // Victims within 0.8 blocks are struck whatever their angle; for example, a 60 degree
            // half-angle needs a dot product of at least 0.5.
            if (dist > 0.8 && to.normalize().dot(forward) < minDot) continue;

            if (strike(victim, multiplier)) {
                knock(victim, dist > 1.0E-3 ? to : forward, knockback, lift);
                hurt.add(victim);
            }
        }
        return hurt;
    }

    /** Sends forced particles to every player within 64 blocks of the spot. */
    private static void tellParticles(ServerLevel level, ParticleOptions particle, double x, double y, double z,
                                      int count, double dx, double dy, double dz, double speed) {
        for (ServerPlayer p : level.players()) {
            // Squared distance check, so this means 64 blocks.
            if (p.distanceToSqr(x, y, z) < 64 * 64) {
                // The true flag forces the particles to be shown at long range.
                level.sendParticles(p, particle, true, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    /**
     * Top of the first solid block at or below {@code y} in the column (x,z), scanning down {@code depth} blocks,
     * or {@link Double#NaN} when there is none.
     */
    private static double floorBelow(ServerLevel level, double x, double y, double z, int depth) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int start = Mth.floor(y);
        // Checks depth + 1 blocks, from floor(y) down to floor(y) - depth inclusive.
        for (int by = start; by >= start - depth; by--) {
            cursor.set(Mth.floor(x), by, Mth.floor(z));
            if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) {
                return by + 1.0;
            }
        }
        return Double.NaN;
    }

    private void tickStuckWatch(ServerLevel level, LivingEntity target) {
        // Cinematic moves are never interrupted.
        if (currentMove != null && currentMove.cinematic()) {
            stuckTicks = 0;
            return;
        }

        // Stuck means inside a wall, or idle while the target is far away horizontally or vertically.
        boolean inWall = isInWall();
        // The boss counts as lost only while idle. The target must be more than 40 blocks away
        // horizontally or more than 12 blocks away vertically.
        boolean lost = currentMove == null && target != null && target.isAlive()
                && (horizontal(target.position().subtract(position())).length() > 40.0
                || Math.abs(target.getY() - getY()) > 12.0);

        stuckTicks = (inWall || lost) ? stuckTicks + 1 : 0;
        // A boss stuck in a wall reacts after 6 ticks; a lost boss reacts after 30. Any tick that
        // is neither resets the count in the line above.
        if (stuckTicks < (inWall ? 6 : 30)) return;
        stuckTicks = 0;

        // Try to climb out of the wall first.
        if (inWall && !lost) {
            for (int dy = 1; dy <= 12; dy++) {
                if (level.noCollision(this, getBoundingBox().move(0, dy, 0))) {
                    teleportTo(getX(), getY() + dy, getZ());
                    return;
                }
            }
        }
        if (target != null) {
            rescueBlink(level, target);
        }
    }

    /** Teleports onto a free spot 3 to 5 blocks away from the target and turns to face it. */
    private void rescueBlink(ServerLevel level, LivingEntity target) {
        // Makes at most 12 random tries; when all fail, the boss stays where it is.
        for (int i = 0; i < 12; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double d = 3.0 + random.nextDouble() * 2.0;
            double x = target.getX() + Math.cos(a) * d;
            double z = target.getZ() + Math.sin(a) * d;

            // Searches for a floor from two blocks above the target down through 9 blocks.
            double floor = floorBelow(level, x, target.getY() + 2.0, z, 8);
            if (Double.isNaN(floor)) continue;
            // When creative() is true, the boss lands two blocks higher.
            double y = floor + (creative() ? 2.0 : 0.0);

            AABB box = getDimensions(getPose()).makeBoundingBox(new Vec3(x, y, z));
            if (level.noCollision(this, box)) {
                // Sparks at the old position before moving; assembly at the new position after.
                nfx().sparks(position().add(0, 1.0, 0), 16, 2.0, 8);
                teleportTo(x, y, z);
                setDeltaMovement(Vec3.ZERO);
                getNavigation().stop();

                nfx().assemble(position().add(0, 1.0, 0), 16, 2.5, 6);
                level.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.HOSTILE, 1.2F, 1.6F);

                faceTowards(target);
                return;
            }
        }
    }

    /**
     * Top of the first solid block with open space above it, scanning down from three blocks above {@code refY};
     * {@code refY} when none is found.
     */
    private double groundY(ServerLevel level, double x, double z, double refY) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Scans 13 blocks, from refY+3 down to refY-9, so a step up of more than three blocks or a
        // drop of more than nine falls back to refY.
        int top = Mth.floor(refY) + 3;
        boolean aboveOpen = true;
        for (int y = top; y >= top - 12; y--) {
            cursor.set(Mth.floor(x), y, Mth.floor(z));
            boolean solid = !level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty();
            // A block counts as ground only if the block above it had no collision shape; the
            // first block scanned (refY+3) is assumed to have open space above it.
            if (solid && aboveOpen) return y + 1.0;
            aboveOpen = !solid;
        }
        return refY;
    }
}
