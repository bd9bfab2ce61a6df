package com.jalberen.legendarybosses.entity.boss;
import com.jalberen.legendarybosses.entity.DreadSkeletonEntity;
import com.jalberen.legendarybosses.entity.NaeusGraspEntity;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.NaeusFx;
import com.jalberen.legendarybosses.registry.ModEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;

public class NaeusEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

    private static final EntityDataAccessor<Boolean> DATA_SHADOW =
            SynchedEntityData.defineId(NaeusEntity.class, EntityDataSerializers.BOOLEAN);

    private static final ResourceLocation SLAYER_ADVANCEMENT =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "naeus_slayer");
    private static final DustParticleOptions VIOLET_SMALL =
            new DustParticleOptions(new Vector3f(0.7f, 0.42f, 1.0f), 0.8f);
    private static final DustParticleOptions SHADOW =
            new DustParticleOptions(new Vector3f(0.08f, 0.03f, 0.14f), 1.8f);

    /**
     * The rally in progress, if any; its discard clears this field.
     */
    private Rally rally;

    // --- the shadow tricks ----------------------------------------------------------------------
    /** True while sunk into the shadow; mirrored to clients through {@link #DATA_SHADOW}. */
    private boolean shadowed;
    /** Running effects, ticked by {@link #tickEffects}. */
    private final List<Effect> effects = new ArrayList<>();

    // --- the staged displays ------------------------------------------------------------------
    private DisplayFx fx;
    private NaeusFx dfx;
    /** The grasping hands currently in play. */
    private final List<NaeusGraspEntity> grasps = new ArrayList<>();
    /** Grasp bleed state per player. */
    private final Map<ServerPlayer, Integer> graspBleed = new HashMap<>();
    /** Set when the staged death hands over to the real death. */
    private boolean finishingDeath;
    /** The final blow to replay at the end of the staged death (null falls back to a generic source). */
    private DamageSource deathSource;
    private Player deathKiller;

    /** The player nearest to the hand that can be grasped within 16 blocks and holds
     * fewer than two hands. */
    private ServerPlayer nearestGraspable(ServerLevel level, NaeusGraspEntity hand,
                                          Map<ServerPlayer, Integer> taken) {
        ServerPlayer best = null;
        double bestDist = Double.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            // Distances are compared squared. Players already holding two hands are skipped. The
            // result is null when nobody qualifies.
            if (!canGrasp(player, 16)
                    || taken.getOrDefault(player, 0) >= 2) continue;
            double d = player.distanceToSqr(hand);
            if (d < bestDist) {
                bestDist = d;
                best = player;
            }
        }
        return best;
    }

    private void releaseGrasps() {
        graspBleed.clear();
        // Only living hands crumble, but the list and bleed state are always emptied.
        for (NaeusGraspEntity hand : grasps) {
            if (hand.isAlive()) hand.crumble();
        }
        grasps.clear();
    }

    /** Releases every grasp and blasts everything within 10 blocks, at full damage inside 3. */
    private void throesBlast(ServerLevel level) {
        // Hands are released first, so the blast and knockback hit freed players.
        releaseGrasps();
        Vec3 core = position().add(0, 1.0, 0);
        float full = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 2.1052632f;
        // The box is wider than the 10 block reach because distance is measured from the victim's
        // middle; the check below trims the rest.
        for (LivingEntity victim : victims(getBoundingBox().inflate(11.0))) {
            double d = victim.position().add(0, victim.getBbHeight() * 0.5, 0).distanceTo(core);
            if (d > 10) continue;
            // Full strength within 3 blocks, then falling linearly to zero at 10. At 6.5 blocks
            // the factor is 0.5.
            float near = d <= 3 ? 1f : (float) (1 - (d - 3) / 7);
            // Clears hurt immunity so the blast lands even on a victim hit a moment ago.
            victim.invulnerableTime = 0;
            victim.hurt(damageSources().explosion(this, this), full * near);
            Vec3 away = horizontal(victim.position().subtract(position()));
            // A victim standing at the boss's centre has no away direction, so it is thrown
            // forward instead. Push runs from 0.8 horizontal and 0.35 vertical at the edge up to
            // 2.2 and 0.7 at full strength.
            knock(victim, away.lengthSqr() < 1.0e-4 ? forward() : away, 0.8 + 1.4 * near, 0.35 + 0.35 * near);
        }
        Vec3 ground = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, core.x, core.y, core.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, core.x, core.y, core.z, 80, 1.2, 0.8, 1.2, 0.25);
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 3f, 0.6f);
        level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.HOSTILE, 3f, 0.5f);
        dfx().ring(ground, 0.5f, 12f, 10, 0, 0.8f);
        dfx().ring(ground, 0.5f, 10f, 14, 1, 0.5f);
        dfx().cracks(ground, 18, 3.0, 10, 60);
    }

    // --- the death choreography -----------------------------------------------------------------

    /** Final beat of the staged death: clears the players' effects, awards the slayer
     * advancement, then runs the real death. */
    private void deathClimax(ServerLevel level) {
        pulse(3);
        cinema(false);
        level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.HOSTILE, 3f, 0.3f);
        level.playSound(null, blockPosition(), SoundEvents.SKELETON_DEATH,
                SoundSource.HOSTILE, 2f, 0.4f);
        level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1, getZ(),
                80, 0.3, 0.6, 0.3, 0.2);
        dfx().boneBurst(position().add(0, 1, 0), 40, 2.6, 22);
        dfx().ring(position(), 0.5f, 14f, 14, 0, 0.4f);
        dfx().soulFlames(position(), 10, 3.0, 30);
        AdvancementHolder slayer = level.getServer().getAdvancements().get(SLAYER_ADVANCEMENT);
        for (ServerPlayer player : getBossBarPlayers()) {
            player.removeEffect(MobEffects.DARKNESS);
            player.removeEffect(ModEffects.SOUL_BURN);
            player.sendSystemMessage(Component.translatable("message.legendarybosses.naeus.defeated")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
            // If the advancement is not loaded, none is awarded; effects and the message are still
            // handled.
            if (slayer != null) player.getAdvancements().award(slayer, "slay_naeus");
        }
        setInvisible(true);
        // Set before die() so the real death runs with the handover already marked.
        finishingDeath = true;
        DamageSource source;
        if (deathKiller != null) {
            // Marks the killer as a recent player attacker, so the real death counts as a player
            // kill.
            lastHurtByPlayer = deathKiller;
            lastHurtByPlayerTime = 100;
            source = damageSources().playerAttack(deathKiller);
        } else {
            source = deathSource != null ? deathSource : damageSources().generic();
        }
        // Health goes to zero before die() so the death flow sees a dead entity.
        setHealth(0f);
        die(source);  // real death flow, with drops
    }

    // --- the shadow -------------------------------------------------------------------------------

    /** Cannot be picked while sunk into the shadow. */
    @Override
    public boolean isPickable() {
        // Kept false while sunk, so players cannot target him.
        return super.isPickable() && !shadowed;
    }

    private void sink(ServerLevel level) {
        shadowed = true;
        // The field and the synced flag change together, so clients and pickability stay in step.
        entityData.set(DATA_SHADOW, true);
        getNavigation().stop();
        level.sendParticles(SHADOW, getX(), getY() + 0.2, getZ(), 20, 0.4, 0.1, 0.4, 0);
    }

    private void rise(ServerLevel level) {
        shadowed = false;
        entityData.set(DATA_SHADOW, false);
        level.sendParticles(SHADOW, getX(), getY() + 0.2, getZ(), 20, 0.4, 0.1, 0.4, 0);
        level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.5, getZ(), 8, 0.3, 0.4, 0.3, 0.05);
        level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.HOSTILE, 1.5f, 0.8f);
    }

    private void lightning(ServerLevel level, Vec3 at, boolean loud) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(at.x, at.y, at.z);
            // Visual only, so the bolt starts no fire and deals no damage.
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        if (!loud) {
            level.playSound(null, BlockPos.containing(at), SoundEvents.TRIDENT_THUNDER.value(),
                    SoundSource.HOSTILE, 2f, 0.8f);
        }
    }

    private void groundBurst(ServerLevel level, Vec3 at, int count) {
        // Samples the block half a block below; over air, no dust is sent.
        BlockPos below = BlockPos.containing(at.x, at.y - 0.5, at.z);
        BlockState state = level.getBlockState(below);
        if (!state.isAir()) {
            level.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, state),
                    at.x, at.y + 0.1, at.z, count, 0.4, 0.1, 0.4, 0.15);
        }
    }

    private void lockYaw(float yaw) {
        setYRot(yaw);
        // Previous-tick values are set too, so clients do not swing between the old and new
        // facing.
        yRotO = yaw;
        yBodyRot = yaw;
        yBodyRotO = yaw;
        yHeadRot = yaw;
        yHeadRotO = yaw;
        setXRot(0);
    }

    private static Vec3 behind(LivingEntity target, double dist) {
        Vec3 look = horizontal(target.getViewVector(1));
        // Falls back to +Z when the target looks straight up or down and has no horizontal facing.
        look = look.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : look.normalize();
        return target.position().subtract(look.scale(dist));
    }

    /** Teleports to {@code dest}, trying heights within ±3 blocks for a free spot on solid
     * ground. Returns false when none fits. */
    private boolean blinkTo(ServerLevel level, Vec3 dest) {
        // Tries the nearest heights first, alternating up and down. A spot needs room for the boss
        // and a block with a collision shape half a block below.
        for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3}) {
            Vec3 candidate = new Vec3(dest.x, Math.floor(dest.y) + dy, dest.z);
            AABB box = getDimensions(getPose()).makeBoundingBox(candidate);
            BlockPos below = BlockPos.containing(candidate.x, candidate.y - 0.5, candidate.z);
            if (level.noCollision(this, box)
                    && !level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                teleportTo(candidate.x, candidate.y, candidate.z);
                // Stops the old path so navigation does not pull the boss back toward it.
                getNavigation().stop();
                return true;
            }
        }
        return false;
    }

    /** Clears grasps, running effects and displays on the server before removal. */
    @Override
    public void remove(RemovalReason reason) {
        // Cleanup runs only on the server, before the entity leaves the level.
        if (level() instanceof ServerLevel) {
            releaseGrasps();
            for (Effect effect : effects) effect.discard();
            effects.clear();
            if (fx != null) fx.clear();
        }
        super.remove(reason);
    }

    // --- the shared effect driver ------------------------------------------------------------------

    /** A server-side effect ticked by {@link #tickEffects}. */
    private abstract static class Effect {
        int age;

        /** True when the effect has spent itself this tick. */
        abstract boolean tick(ServerLevel level);

        void discard() {
        }
    }

    /** Ticks every effect on a snapshot and discards the finished ones. */
    private void tickEffects(ServerLevel level) {
        if (effects.isEmpty()) return;
        // Ticks a copy, so effects that add to or remove from the list while ticking do not break
        // the loop. Age rises after tick, so each effect sees age 0 on its first tick.
        List<Effect> snapshot = new ArrayList<>(effects);
        for (Effect effect : snapshot) {
            boolean done = effect.tick(level);
            effect.age++;
            if (done) {
                // Discard runs before removal, so displays and summoned entities go with the
                // effect.
                effect.discard();
                effects.remove(effect);
            }
        }
    }

    /** A homing soul-fire bolt. */
    private final class SoulBolt extends Effect {
        private static final double SPEED = 0.85;
        private static final int LIFE = 40;
        private Vec3 pos;
        private Vec3 dir;
        private final LivingEntity homing;

        SoulBolt(Vec3 from, Vec3 dir, LivingEntity homing) {
            pos = from;
            this.dir = dir.normalize();
            this.homing = homing;
        }

        @Override
        boolean tick(ServerLevel level) {
            // Steer gradually toward the target.
            if (homing != null && homing.isAlive() && age > 4) {
                Vec3 want = homing.position().add(0, homing.getBbHeight() * 0.5, 0)
                        .subtract(pos).normalize();
                dir = dir.add(want.subtract(dir).scale(0.08)).normalize();
            }
            // Moves in two half steps of 0.425 blocks, checking blocks and victims after each, so
            // a 0.85 blocks/tick bolt cannot skip over a thin wall or a small target.
            for (int step = 0; step < 2; step++) {
                pos = pos.add(dir.scale(SPEED / 2));
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, pos.x, pos.y, pos.z, 2, 0.06, 0.06, 0.06, 0.0);
                level.sendParticles(VIOLET_SMALL, pos.x, pos.y, pos.z, 1, 0.08, 0.08, 0.08, 0.0);

                BlockPos block = BlockPos.containing(pos);
                if (!level.getBlockState(block).getCollisionShape(level, block).isEmpty()) {
                    burst(level);
                    return true;
                }
                // The first victim found ends the bolt, even when the strike does not land.
                for (LivingEntity victim : victims(new AABB(pos, pos).inflate(0.7))) {
                    if (strike(victim, 0.9f)) {
                        soulBurn(victim);
                        knock(victim, dir, 0.6, 0.25);
                    }
                    burst(level);
                    return true;
                }
            }
            if (age % 5 == 0) {
                level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.SOUL_ESCAPE.value(),
                        SoundSource.HOSTILE, 0.5f, 1.4f);
            }
            // Even without a hit, the bolt lasts at most 40 ticks, about 34 blocks.
            return age >= LIFE;
        }

        private void burst(ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL, pos.x, pos.y, pos.z, 8, 0.2, 0.2, 0.2, 0.05);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, pos.x, pos.y, pos.z, 10, 0.2, 0.2, 0.2, 0.05);
            level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 0.8f, 0.6f);
        }
    }

    /** An ender pearl display arcing from one point to another. */
    private final class PearlFlight extends Effect {
        private final Vec3 from;
        private final Vec3 to;
        private final int flight;
        private final DisplayFx.Handle pearl;

        PearlFlight(Vec3 from, Vec3 to, int flight) {
            this.from = from;
            this.to = to;
            this.flight = flight;
            this.pearl = vfx().item(new ItemStack(Items.ENDER_PEARL), from,
                    DisplayFx.Pose.at(new Vector3f(), new Quaternionf(), 0.7f)).life(flight + 2);
        }

        @Override
        boolean tick(ServerLevel level) {
            // Uses age + 1 so the pearl already moves on its first tick; the clamp holds f at 1,
            // and a flight of 0 gives infinity, clamped to 1, so the pearl lands at once.
            double f = Math.min(1, (age + 1) / (double) flight);
            double top = Math.max(from.y, to.y) + 5;
            // Quadratic Bezier whose control point is 5 blocks above the higher end. With both
            // ends at y 64 the control sits at 69 and the midpoint (f = 0.5) peaks at 66.5.
            double y = (1 - f) * (1 - f) * from.y + 2 * (1 - f) * f * top + f * f * to.y;
            Vec3 p = new Vec3(Mth.lerp(f, from.x, to.x), y, Mth.lerp(f, from.z, to.z));
            // The display was spawned at from, so its pose is an offset from that point, not a
            // world position.
            pearl.moveNow(DisplayFx.Pose.at(DisplayFx.vec(p.subtract(from)),
                    new Quaternionf().rotateY(age * 0.6f), 0.7f), 1);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y, p.z, 2, 0.05, 0.05, 0.05, 0.01);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, p.x, p.y, p.z, 2, 0.1, 0.1, 0.1, 0.02);
            return age >= flight;
        }

        @Override
        void discard() {
            pearl.kill();
        }
    }

    /** Skeleton horses with riders charging in a straight line, trampling what they hit. */
    private final class Cavalry extends Effect {
        private static final double SPEED = 0.95;
        private final List<SkeletonHorse> horses;
        private final List<DreadSkeletonEntity> riders;
        private final Vec3 dir;
        private final int life;
        private final Set<LivingEntity> trampled = new HashSet<>();

        Cavalry(List<SkeletonHorse> horses, List<DreadSkeletonEntity> riders, Vec3 dir, int life) {
            this.horses = horses;
            this.riders = riders;
            this.dir = dir;
            this.life = life;
        }

        @Override
        boolean tick(ServerLevel level) {
            // Turns the direction into Minecraft yaw, where 0 faces +Z. A direction of (0, 0, 1)
            // gives 90 - 90 = 0.
            float yaw = (float) (Math.toDegrees(Math.atan2(dir.z, dir.x)) - 90);
            for (SkeletonHorse horse : horses) {
                if (horse.isRemoved()) continue;
                Vec3 next = horse.position().add(dir.scale(SPEED));
                double y = groundY(level, next.x, next.z, horse.getY() + 1);
                horse.setPos(next.x, y, next.z);
                horse.setDeltaMovement(dir.scale(SPEED));
                horse.setYRot(yaw);
                horse.yBodyRot = yaw;
                horse.yHeadRot = yaw;
                if (age % 2 == 0) {
                    level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, next.x, y + 0.2, next.z, 3, 0.3, 0.1, 0.3, 0.01);
                    groundBurst(level, new Vec3(next.x, y, next.z), 3);
                }
                for (LivingEntity victim : victims(horse.getBoundingBox().inflate(0.6, 0.3, 0.6))) {
                    if (victim.getVehicle() == horse) continue;   // skip the horse's own rider
                    // The victim is added to the set before the strike, so each entity is trampled
                    // at most once per charge, even when the strike fails.
                    if (trampled.add(victim) && strike(victim, 1.2f)) {
                        knock(victim, dir, 1.4, 0.55);
                        level.playSound(null, victim.blockPosition(), SoundEvents.SKELETON_HORSE_HURT,
                                SoundSource.HOSTILE, 1.5f, 0.6f);
                    }
                }
            }
            if (age % 5 == 0 && !horses.isEmpty()) {
                // Gallop sound comes from the middle horse of the line.
                SkeletonHorse lead = horses.get(horses.size() / 2);
                level.playSound(null, lead.blockPosition(), SoundEvents.HORSE_GALLOP,
                        SoundSource.HOSTILE, 2f, 0.6f);
            }
            return age >= life;
        }

        @Override
        void discard() {
            for (DreadSkeletonEntity rider : riders) {
                // Riders are dismounted before they are discarded, then the horses are removed.
                rider.stopRiding();
                if (rider.level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.SOUL, rider.getX(), rider.getY() + 1, rider.getZ(),
                            10, 0.3, 0.6, 0.3, 0.04);
                }
                rider.discard();
            }
            for (SkeletonHorse horse : horses) {
                if (horse.level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.SOUL, horse.getX(), horse.getY() + 1, horse.getZ(),
                            12, 0.5, 0.6, 0.5, 0.04);
                    dfx().boneBurst(horse.position().add(0, 1, 0), 8, 1.4, 14);
                }
                horse.discard();
            }
        }
    }

    /** Buffs the boss and his skeletons while the banner bearer lives; breaks when it falls. */
    private final class Rally extends Effect {
        private final DreadSkeletonEntity bearer;
        private final int life;

        Rally(DreadSkeletonEntity bearer, int life) {
            this.bearer = bearer;
            this.life = life;
        }

        @Override
        boolean tick(ServerLevel level) {
            // A fallen bearer breaks the rally at once. The boss loses resistance now; the
            // skeletons' buffs run out within two seconds.
            if (!bearer.isAlive() || bearer.isRemoved()) {
                for (ServerPlayer player : getBossBarPlayers()) {
                    player.sendSystemMessage(Component.translatable("message.legendarybosses.naeus.rally_broken")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
                removeEffect(MobEffects.DAMAGE_RESISTANCE);
                level.playSound(null, bearer.blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                        SoundSource.HOSTILE, 2f, 1.2f);
                return true;
            }
            // Refresh the buffs every second.
            if (age % 20 == 0) {
                // Buffs last 40 ticks and are renewed every 20, so they never lapse while the
                // rally holds.
                addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 0, false, false));
                // Buffs only living skeletons within 48 blocks whose master is this boss, leaving
                // out the banner bearers.
                for (DreadSkeletonEntity s : level.getEntitiesOfClass(DreadSkeletonEntity.class,
                        getBoundingBox().inflate(48),
                        s -> s.isAlive() && NaeusEntity.this.getUUID().equals(s.master())
                                && s.role() != DreadSkeletonEntity.Role.BANNER)) {
                    s.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 0, false, false));
                    s.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 40, 0, false, false));
                }
            }
            if (age % 4 == 0) {
                Vec3 from = bearer.position().add(0, 2.4, 0);
                Vec3 d = NaeusEntity.this.position().add(0, 1.4, 0).subtract(from);
                // Eleven points from 2.4 above the bearer to 1.4 above the boss, drawn every
                // fourth tick.
                for (int i = 0; i <= 10; i++) {
                    Vec3 p = from.add(d.scale(i / 10.0));
                    level.sendParticles(VIOLET_SMALL, p.x, p.y, p.z, 1, 0, 0, 0, 0);
                }
            }
            // When time runs out the bearer crumbles. The break message is not sent and resistance
            // is not removed; it simply expires.
            if (age >= life) {
                bearer.crumble();
                return true;
            }
            return false;
        }

        @Override
        void discard() {
            // Clears the field only if it still points to this rally, so a newer rally stays in
            // place.
            if (rally == this) rally = null;
        }
    }

}
