package com.jalberen.legendarybosses.entity.boss;
import com.jalberen.legendarybosses.entity.fx.FxCleanup;
import com.jalberen.legendarybosses.entity.fx.HerobrineFx;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class HerobrineEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {
    // ---- effects list ----

    /** A timed effect ticked every server tick; returns true once finished. */
    private abstract static class Effect {
        int age;
        abstract boolean tick(ServerLevel level);

        void discard() {}
    }

    private final List<Effect> effects = new ArrayList<>();
    /** A temporary block placed by an effect, with the tick at which it expires. */
    private record TempBlock(BlockPos pos, int expireTick) {}
    /** Temporary blocks currently placed. */
    private final List<TempBlock> tempBlocks = new ArrayList<>();
    private Vec3 targetVelocity = Vec3.ZERO;

    private enum PincerStage {
        IDLE,
        WARNING,
        CLOSING,
        HOLDING
    }

    private PincerStage pincerStage = PincerStage.IDLE;
    private int pincerTicks;
    private int pincerOffset;
    private BlockPos pincerCenter;
    private Direction pincerCloseDir;
    private Direction pincerLineDir;
    private final List<BlockPos> pincerBlocks = new ArrayList<>();

    /** Moves anyone at or beyond the closing walls back inside them. */
    private void shoveIntoPincer() {
        // The search zone reaches one block past the walls so people just outside them are caught
        // too.
        for (LivingEntity v : pincerVictims(pincerOffset + 1)) {
            int k = pincerCloseCoord(v);
            if (Math.abs(k) < pincerOffset) {
                continue;
            }
            int inward = k > 0 ? -1 : 1;
            // Moves the entity to one block inside the wall. For example, with offset 3 and k = 4
            // the shift is 4 - 3 + 1 = 2 blocks inward, ending at k = 2. With k = 3 the shift is
            // 1, also ending at k = 2.
            Vec3 shift = Vec3.atLowerCornerOf(pincerCloseDir.getNormal()).scale(inward * (Math.abs(k) - pincerOffset + 1));
            v.teleportTo(v.getX() + shift.x, v.getY(), v.getZ() + shift.z);
            // Flags the entity as moved so the teleport is sent to clients.
            v.hurtMarked = true;
        }
    }

    /** The walls meet: damage and slow everyone caught in the middle. */
    private void crushPincer(ServerLevel level) {
        level.playSound(null, pincerCenter, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.6f, 0.5f);
        level.playSound(null, pincerCenter, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.8f, 1.4f);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OBSIDIAN.defaultBlockState()),
                pincerCenter.getX() + 0.5, pincerCenter.getY() + 1.0, pincerCenter.getZ() + 0.5, 80, 0.4, 0.8,
                1.7999999999999998, 0.2);
        Vec3 clash = Vec3.atBottomCenterOf(pincerCenter).add(0, 1.2, 0);
        HerobrineFx.flare(level, clash, getPhase().ordinal(), 4.0f, 10);
        HerobrineFx.sparks(level, clash, getPhase().ordinal(), 40, 1.0f, 0.6f);
        // pincerVictims(1) covers the 3-block strip between the met walls.
        for (LivingEntity v : pincerVictims(1)) {
            v.hurt(damageSources().mobAttack(this), 40.0f * getDamageScale());
            // Slowness amplifier 2 (level III) for 40 ticks, which is 2 seconds.
            v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2));
            HerobrineFx.sparks(level, v.position().add(0, 1.0, 0), getPhase().ordinal(), 18, 0.3f, 0.4f);
        }
    }

    /** Entities within {@code maxK} blocks of the center along the closing axis. */
    private List<LivingEntity> pincerVictims(int maxK) {
        Vec3 c = Vec3.atLowerCornerOf(pincerCloseDir.getNormal());
        Vec3 l = Vec3.atLowerCornerOf(pincerLineDir.getNormal());
        Vec3 center = Vec3.atBottomCenterOf(pincerCenter);
        // Half-extents of the zone: maxK + 0.5 along the closing axis and 3.5 along the wall line.
        // The normals can be negative, so the box below takes absolute values. With maxK = 1 the
        // zone is 3 blocks deep and 7 blocks long.
        Vec3 half = c.scale(maxK + 0.5).add(l.scale(3.5));
        // Vertically the zone runs from 3 blocks below the center to 6 blocks above it.
        AABB zone = new AABB(center.x - Math.abs(half.x), center.y - 3.0, center.z - Math.abs(half.z),
                center.x + Math.abs(half.x), center.y + 3.0 + 3.0, center.z + Math.abs(half.z));
        return victims(zone);
    }

    /** Signed block offset of the entity from the center along the closing axis. */
    private int pincerCloseCoord(Entity entity) {
        BlockPos pos = entity.blockPosition();
        // The sign follows the world axis, not pincerCloseDir, so both walls are measured the same
        // way.
        return pincerCloseDir.getAxis() == Direction.Axis.X ? pos.getX() - pincerCenter.getX()
                : pos.getZ() - pincerCenter.getZ();
    }

    private void endPincer(ServerLevel level) {
        clearPincerBlocks(level, true);
        pincerStage = PincerStage.IDLE;
        pincerTicks = 0;
    }

    /** Removes the obsidian walls that are still standing, optionally with crumble particles. */
    private void clearPincerBlocks(ServerLevel level, boolean crumble) {
        for (BlockPos pos : pincerBlocks) {
            // Clears only loaded positions that still hold obsidian. A block that has been
            // replaced stays, and no chunk is loaded for this. The list is emptied anyway, so
            // walls in unloaded chunks are never removed later.
            if (level.isLoaded(pos) && level.getBlockState(pos).is(Blocks.OBSIDIAN)) {
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                if (crumble) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OBSIDIAN.defaultBlockState()),
                            pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 4, 0.3, 0.3, 0.3, 0.05);
                }
            }
        }
        pincerBlocks.clear();
    }

    /**
     * Runs every effect once per call and drops those that report completion. The effect is
     * removed only after it has been ticked, so a finishing effect still gets its last tick.
     */
    private void tickEffects(ServerLevel level) {
        if (effects.isEmpty()) {
            return;
        }
        // Loops over a copy so that effects can be added to or removed from the list during a tick
        // without breaking the loop. An effect added during this call is first ticked on the next
        // call.
        List<Effect> snapshot = new ArrayList<>(effects);
        for (Effect e : snapshot) {
            boolean done = e.tick(level);
            // Age rises after the tick, so the first tick of every effect sees age 0. The age == 0
            // checks rely on this.
            e.age++;
            if (done) {
                // discard() runs before removal so an effect can free what it owns, such as a
                // Shard's display entity.
                e.discard();
                effects.remove(e);
            }
        }
    }

    /** Expanding ring of damage along the ground. */
    private final class Ring extends Effect {
        private final Vec3 center;
        private final double speed;
        private final double maxRadius;
        private final float damageMult;
        /**
         * Entity ids already damaged. Each entity is hit at most once per ring.
         */
        private final Set<Integer> hit = new HashSet<>();
        private double radius = 0.5;

        Ring(Vec3 center, double speed, double maxRadius, float damageMult) {
            this.center = center;
            this.speed = speed;
            this.maxRadius = maxRadius;
            this.damageMult = damageMult;
        }

        @Override
        boolean tick(ServerLevel level) {
            double prev = radius;
            radius += speed;
            if (age == 0) {
                HerobrineFx.shock(level, center, getPhase().ordinal(), (float) speed, (float) maxRadius);
            }
            for (LivingEntity v : victims(AABB.ofSize(center, radius * 2 + 2, 5, radius * 2 + 2))) {
                if (hit.contains(v.getId())) {
                    continue;
                }
                double dist = Math.hypot(v.getX() - center.x, v.getZ() - center.z);
                // The band spans from the previous radius to the new one, padded by 0.6. A fast
                // ring still hits entities that fall between two ticks. Only grounded entities
                // within 1.5 blocks vertically are hit, so jumping dodges it.
                if (dist < prev - 0.6 || dist > radius + 0.6 || !v.onGround() || Math.abs(v.getY() - center.y) > 1.5) {
                    continue;
                }
                hit.add(v.getId());
                if (strike(v, damageMult)) {
                    knock(v, new Vec3(v.getX() - center.x, 0, v.getZ() - center.z), 0.9, 0.75);
                }
            }
            // Finishes after about (maxRadius - 0.5) / speed ticks. For example, speed 0.5 and
            // maxRadius 8 give 15 ticks.
            return radius >= maxRadius;
        }
    }

    /**
     * A slow crescent blade: advances and stops at the first solid block so it never phases through
     * walls.
     */
    private final class Crescent extends Effect {
        private static final double HALF_WIDTH = 2.2;
        private Vec3 pos;
        private final Vec3 dir;
        private final Vec3 perp;
        private final int life;
        private final float damageMult;
        private final Set<Integer> hit = new HashSet<>();

        Crescent(Vec3 pos, Vec3 dir, int life, float damageMult) {
            this.pos = pos;
            this.dir = dir;
            // dir rotated 90 degrees in the horizontal plane. The dot products below give
            // distances in blocks only if dir is a horizontal unit vector.
            this.perp = new Vec3(-dir.z, 0, dir.x);
            this.life = life;
            this.damageMult = damageMult;
        }

        @Override
        boolean tick(ServerLevel level) {
            Vec3 next = pos.add(dir.scale(1.1));
            BlockPos nb = BlockPos.containing(next);
            // Checks the block ahead before moving, so the blade ends with sparks instead of
            // entering a solid block.
            if (!level.getBlockState(nb).getCollisionShape(level, nb).isEmpty()) {
                HerobrineFx.sparks(level, pos, getPhase().ordinal(), 24, 0.7f, 0.45f);
                return true;
            }
            if (age == 0) {
                float bow = (random.nextBoolean() ? 1 : -1) * (10 + random.nextFloat() * 14f);
                HerobrineFx.crescent(level, pos, dir, getPhase().ordinal(), 1.1f, 2.2f, bow, life);
            }
            pos = next;
            for (LivingEntity v : victims(AABB.ofSize(pos, HALF_WIDTH * 2 + 1, 3, HALF_WIDTH * 2 + 1))) {
                if (hit.contains(v.getId())) {
                    continue;
                }
                Vec3 rel = v.position().add(0, v.getBbHeight() * 0.5, 0).subtract(pos);
                double lateral = rel.dot(perp);
                double along = rel.dot(dir);
                // Hit box relative to the entity's mid-height: 2.6 blocks to either side, from 1.2
                // behind to 1.4 ahead, and 1.6 blocks vertically.
                if (Math.abs(lateral) > HALF_WIDTH + 0.4 || along < -1.2 || along > 1.4 || Math.abs(rel.y) > 1.6) {
                    continue;
                }
                hit.add(v.getId());
                if (strike(v, damageMult)) {
                    knock(v, dir, 0.9, 0.3);
                }
            }
            // age runs from 0 to life, so the blade lasts at most life + 1 ticks.
            return age >= life;
        }
    }

    /** Ground fissure: each segment erupts at its point. */
    private final class Fissure extends Effect {
        private Vec3 pos;
        private Vec3 dir;
        private int stepsLeft;
        private final LivingEntity homingTarget;
        private final Set<Integer> hit = new HashSet<>();

        Fissure(Vec3 start, Vec3 dir, int steps, LivingEntity homingTarget) {
            this.pos = start;
            this.dir = dir;
            this.stepsLeft = steps;
            this.homingTarget = homingTarget;
        }

        @Override
        boolean tick(ServerLevel level) {
            // Alternates ticks: odd ticks only telegraph, even ticks advance and erupt. A fissure
            // of n steps therefore lasts 2n - 1 ticks.
            if (age % 2 != 0) {
                // On odd ticks only telegraph the next segment.
                Vec3 ahead = pos.add(dir.scale(1.5));
                double gy = groundY(level, ahead.x, ahead.z, pos.y);
                BlockPos under = BlockPos.containing(ahead.x, gy - 0.5, ahead.z);
                net.minecraft.world.level.block.state.BlockState there = level.getBlockState(under);
                if (!there.isAir()) {
                    tellParticles(level, new BlockParticleOption(ParticleTypes.BLOCK, there), ahead.x, gy + 0.1, ahead.z, 6, 0.3, 0.0, 0.3, 0.05);
                }
                Vec3 next = pos.add(dir);
                HerobrineFx.crack(level, pos, new Vec3(next.x, groundY(level, next.x, next.z, pos.y), next.z), getPhase().ordinal(), 0.75f, 34);
                return false;
            }
            if (homingTarget != null && homingTarget.isAlive()) {
                Vec3 dt = horizontal(homingTarget.position().subtract(pos));
                // Skips homing when the target is almost on top of the fissure, where atan2 gives
                // an unstable angle.
                if (dt.lengthSqr() > 1.0E-4) {
                    double cur = Math.atan2(dir.z, dir.x);
                    double want = Math.atan2(dt.z, dt.x);
                    // Wrapping to -180..180 makes the turn go the short way. The clamp limits the
                    // turn to 12 degrees per step.
                    double diff = Mth.wrapDegrees(Math.toDegrees(want - cur));
                    diff = Mth.clamp(diff, -12, 12);
                    double ang = cur + Math.toRadians(diff);
                    // Rebuilt from cos/sin, so dir stays a horizontal unit vector after homing.
                    dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                }
            }
            pos = pos.add(dir);
            double gy = groundY(level, pos.x, pos.z, pos.y);
            // Each segment snaps to the ground height, so the fissure follows slopes.
            pos = new Vec3(pos.x, gy, pos.z);
            level.playSound(null, BlockPos.containing(pos), SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 1.0f, 0.6f);
            erupt(level, pos, 1 + random.nextInt(3));
            stepsLeft--;
            return stepsLeft <= 0;
        }

        private void erupt(ServerLevel level, Vec3 at, int height) {
            BlockPos base = BlockPos.containing(at);
            AABB area = new AABB(base.getX(), base.getY(), base.getZ(),
                    base.getX() + 1, base.getY() + height, base.getZ() + 1).inflate(0.3);
            List<LivingEntity> inColumn = victims(area);
            for (LivingEntity v : inColumn) {
                // hit.add is false for an entity already hit, so each entity is launched at most
                // once per fissure. The launch also needs the strike to land.
                if (hit.add(v.getId()) && strike(v, 0.6f)) {
                    v.setDeltaMovement(v.getDeltaMovement().x * 0.2, 1.05, v.getDeltaMovement().z * 0.2);
                    v.hurtMarked = true;
                }
            }
            // The pillar is raised only when the column is empty, so nobody is sealed inside it.
            // placeTempBlock also fills only air.
            if (inColumn.isEmpty()) {
                // nobody in the column: raise a short-lived obsidian pillar
                for (int i = 0; i < height; i++) {
                    placeTempBlock(level, base.above(i), 30 + random.nextInt(10));
                }
            }
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OBSIDIAN.defaultBlockState()),
                    at.x, at.y + 0.5, at.z, 12, 0.3, 0.4, 0.3, 0.1);
            HerobrineFx.sparks(level, new Vec3(at.x, at.y + height, at.z), getPhase().ordinal(), 5, 0.25f, 0.22f);
        }
    }

    /** Obsidian shard: orbiting warning -> flies toward the player -> breaks on hit or on a block. */
    private static final class Shard extends Effect {
        static final int ORBIT = 0,
                FLY = 1,
                METEOR = 2;
        private final HerobrineEntity owner;
        private final Display.BlockDisplay display;
        private Vec3 pos;
        private Vec3 vel = Vec3.ZERO;
        int mode;
        private int index;
        private int count;
        private Vec3 impact;
        private int fallTicks;
        private boolean finished;

        private Shard(HerobrineEntity owner, Display.BlockDisplay display, Vec3 pos, int mode) {
            this.owner = owner;
            this.display = display;
            this.pos = pos;
            this.mode = mode;
        }

        /**
         * Shards are spread evenly by index over count, so count must be above zero. Returns null
         * if the display entity cannot be created.
         */
        static Shard orbiting(HerobrineEntity owner, ServerLevel level, int index, int count) {
            double ang = Math.PI * 2 * index / count;
            Vec3 start = owner.position().add(Math.cos(ang) * 2.4, 0, Math.sin(ang) * 2.4);
            Display.BlockDisplay d = spawnBlockDisplay(level, Blocks.OBSIDIAN.defaultBlockState(), start, 0.8f, false);
            if (d == null) {
                return null;
            }
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OBSIDIAN.defaultBlockState()),
                    start.x, start.y + 0.2, start.z, 10, 0.3, 0.1, 0.3, 0.1);
            HerobrineFx.dust(level, start, 3, 0.4f, 0.45f);
            Shard s = new Shard(owner, d, start, ORBIT);
            s.index = index;
            s.count = count;
            return s;
        }

        /** Meteor: falls from {@code start} to {@code impact} over {@code fallTicks}, then detonates. */
        static Shard meteor(HerobrineEntity owner, ServerLevel level, Vec3 start, Vec3 impact, int fallTicks) {
            Display.BlockDisplay d = spawnBlockDisplay(level, Blocks.CRYING_OBSIDIAN.defaultBlockState(), start, 1.6f, true);
            if (d == null) {
                return null;
            }
            Shard s = new Shard(owner, d, start, METEOR);
            s.impact = impact;
            s.fallTicks = fallTicks;
            // Constant step, so the shard reaches impact exactly after fallTicks ticks. fallTicks
            // must be above zero.
            s.vel = impact.subtract(start).scale(1.0 / fallTicks);
            int f = owner.getPhase().ordinal();
            // Mark the impact zone for the whole fall.
            HerobrineFx.zone(level, owner, impact, f, 2.2f, fallTicks, 0.35f);
            // A comet follows the falling path.
            HerobrineFx.comet(level, owner, start, s.vel, f, 1.0f, fallTicks);
            return s;
        }

        /** Launches the shard at the target, leading its horizontal movement. */
        void launchAt(LivingEntity target) {
            Vec3 aim = target.position().add(0, target.getBbHeight() * 0.5, 0);
            // Account for the target's predictive velocity horizontally (time-to-impact approximation)
            double eta = aim.distanceTo(pos) / 1.4;
            aim = aim.add(owner.targetVelocity.x * eta, 0, owner.targetVelocity.z * eta);
            vel = aim.subtract(pos).normalize().scale(1.4);
            mode = FLY;
            // Resetting age makes the 80-tick flight limit count from launch, not from spawn.
            age = 0;
        }

        @Override
        boolean tick(ServerLevel level) {
            // Also ends the effect if the display entity was removed elsewhere.
            if (finished || display.isRemoved()) {
                return true;
            }
            Vec3 prev = pos;
            switch (mode) {
                case ORBIT -> {
                    // Rises to full height over the first 12 ticks, while circling at 0.18 radians
                    // per tick with a small bob.
                    double rise = Math.min(1, age / 12.0);
                    double ang = Math.PI * 2 * index / count + age * 0.18;
                    pos = owner.position().add(Math.cos(ang) * 2.4, 0.3 + rise * 2.6 + Math.sin(age * 0.3 + index) * 0.15,
                            Math.sin(ang) * 2.4);
                    HerobrineFx.streak(level, prev, pos, owner.getPhase().ordinal(), 0.09f, 7);
                    if (age > 120) { // orbited long enough: launch at the target if there is one, otherwise shatter
                        LivingEntity t = owner.getTarget();
                        if (t != null && t.isAlive()) {
                            launchAt(t);
                        } else {
                            shatter(level);
                            return true;
                        }
                    }
                }
                case FLY -> {
                    vel = vel.add(0, -0.012, 0); // slight arc
                    pos = pos.add(vel);
                    // Traces from the previous position to the new one, so a fast shard cannot
                    // skip through a thin block.
                    HitResult hr = level.clip(new ClipContext(prev, pos, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, owner));
                    if (hr.getType() != HitResult.Type.MISS) {
                        pos = hr.getLocation();
                        shatter(level);
                        return true;
                    }
                    // Only the first entity found is handled. The shard breaks even if the strike
                    // does not land.
                    for (LivingEntity v : owner.victims(AABB.ofSize(pos, 1.3, 1.3, 1.3))) {
                        if (owner.strike(v, 0.55f)) {
                            owner.knock(v, vel, 0.8, 0.3);
                        }
                        shatter(level);
                        return true;
                    }
                    HerobrineFx.streak(level, prev, pos, owner.getPhase().ordinal(), 0.22f, 10);
                    if (age > 80) {
                        shatter(level);
                        return true;
                    }
                }
                case METEOR -> {
                    pos = pos.add(vel);
                    fallTicks--;
                    if (fallTicks <= 0) {
                        // Detonate at the impact point.
                        HerobrineFx.quietExplosion(level, owner, new Vec3(impact.x, impact.y + 0.5, impact.z), 2.4f,
                                net.minecraft.world.level.Explosion.BlockInteraction.KEEP);
                        HerobrineFx.burst(level, impact, owner.getPhase().ordinal(), 2.4f, 3);
                        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.CRYING_OBSIDIAN.defaultBlockState()),
                                impact.x, impact.y + 0.5, impact.z, 40, 0.8, 0.4, 0.8, 0.2);
                        finished = true;
                        return true;
                    }
                }
            }
            // tumble
            display.moveTo(pos.x, pos.y, pos.z, display.getYRot() + 23f, Mth.wrapDegrees(display.getXRot() + 17f));
            return false;
        }

        void shatter(ServerLevel level) {
            // The finished flag makes shatter run once, even if tick and discard both reach it.
            if (finished) {
                return;
            }
            finished = true;
            level.playSound(null, BlockPos.containing(pos), SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 1.2f, 0.7f);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OBSIDIAN.defaultBlockState()),
                    pos.x, pos.y, pos.z, 20, 0.3, 0.3, 0.3, 0.15);
            HerobrineFx.sparks(level, pos, owner.getPhase().ordinal(), 12, 0.3f, 0.35f);
            display.discard();
        }

        @Override
        void discard() {
            finished = true;
            display.discard();
        }
    }

    private static Display.BlockDisplay spawnBlockDisplay(ServerLevel level, net.minecraft.world.level.block.state.BlockState block,
            Vec3 pos, float size, boolean glow) {
        Display.BlockDisplay d = EntityType.BLOCK_DISPLAY.create(level);
        if (d == null) {
            return null;
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Tags", FxCleanup.tagList());
        tag.put("block_state", NbtUtils.writeBlockState(block));
        CompoundTag tf = new CompoundTag();
        // Shifts the model by half its size, so it is centered on the entity position rather than
        // drawn from its corner.
        tf.put("translation", floatList(-size / 2f, -size / 2f, -size / 2f));
        tf.put("scale", floatList(size, size, size));
        // (0, 0, 0, 1) is the identity quaternion: no rotation.
        tf.put("left_rotation", floatList(0, 0, 0, 1));
        tf.put("right_rotation", floatList(0, 0, 0, 1));
        tag.put("transformation", tf);
        if (glow) {
            CompoundTag br = new CompoundTag();
            // Full block and sky light make the display glow regardless of its surroundings.
            br.putInt("block", 15);
            br.putInt("sky", 15);
            tag.put("brightness", br);
        }
        d.load(tag);
        // Placed after load, so the position is set after the tag has been applied.
        d.moveTo(pos.x, pos.y, pos.z, 0, 0);
        level.addFreshEntity(d);
        return d;
    }

    private static ListTag floatList(float... values) {
        ListTag list = new ListTag();
        for (float v : values) {
            list.add(FloatTag.valueOf(v));
        }
        return list;
    }

    private void placeTempBlock(ServerLevel level, BlockPos pos, int lifeTicks) {
        if (level.getBlockState(pos).isAir()) {
            level.setBlockAndUpdate(pos, Blocks.OBSIDIAN.defaultBlockState());
            // The expiry is an absolute tick, tickCount + lifeTicks. A position is tracked only if
            // obsidian was actually placed there.
            tempBlocks.add(new TempBlock(pos, tickCount + lifeTicks));
        }
    }

}
