/*
 * Runs a short-lived flying minion that serves an Entity303Entity owner. summon builds and spawns
 * it with its owner, lifetime, first attack delay, inferno flag and scythe. After that, aiStep
 * runs the minion on the server each tick: it counts down the lifetime, vanishes once the owner is
 * dead or removed or the lifetime runs out, and otherwise copies the owner's target. While that
 * target is alive, the minion faces it and hands off to tickClone or tickMini, which steer it to
 * an orbit slot and, when attackTimer runs out, start a charge counted by chargeTicks. The synced
 * inferno flag picks the texture and the particle colour.
 */
package com.jalberen.legendarybosses.entity;

import com.jalberen.legendarybosses.config.BossScaling;
import com.jalberen.legendarybosses.config.LegendTier;
import com.jalberen.legendarybosses.entity.boss.ActionController;
import com.jalberen.legendarybosses.entity.boss.Entity303Entity;
import com.jalberen.legendarybosses.registry.ModEntityTypes;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Clone or mini summoned by {@link Entity303Entity}. It flies around its owner's target, attacks it now and then,
 * and vanishes once its owner is gone or its lifetime runs out.
 */
public class Entity303MinionEntity extends Monster implements GeoEntity {

    private static final ResourceLocation TEXTURE_BASE = ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/entity_303.png");
    private static final ResourceLocation TEXTURE_INFERNO = ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/entity_303_inferno.png");
    /**
     * Synced so the client can choose the texture; defineSynchedData defaults it to false and only
     * summon sets it.
     */
    private static final EntityDataAccessor<Boolean> DATA_INFERNO = SynchedEntityData.defineId(Entity303MinionEntity.class, EntityDataSerializers.BOOLEAN);
    /** Lifetime of a clone in ticks. */
    private static final int CLONE_LIFETIME = 260;
    /** Lifetime of a mini in ticks. */
    private static final int MINI_LIFETIME = 400;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Set only by summon, so a minion made any other way has no owner and vanishes on its first
     * server aiStep.
     */
    private Entity303Entity owner;
    /**
     * Ticks left; the pre-decrement in aiStep means a clone with 260 vanishes on its 260th server
     * tick.
     */
    private int life;
    /**
     * Ticks of orbiting left before the next charge; it is not counted down while charging.
     */
    private int attackTimer;
    /**
     * Above zero while a charge is under way; it counts down each tick and is zeroed when the hit
     * lands.
     */
    private int chargeTicks;
    /**
     * Fixed dash direction used only by minis; it is either a unit vector or zero.
     */
    private Vec3 chargeDir = Vec3.ZERO;
    /**
     * Radians around the target, randomised here so that several minions start spread around their
     * orbit.
     */
    private double orbitAngle;

    public Entity303MinionEntity(EntityType<? extends Entity303MinionEntity> type, Level level) {
        super(type, level);
        // Killing a minion gives no experience.
        this.xpReward = 0;
        this.setNoGravity(true);
        this.orbitAngle = random.nextDouble() * Math.PI * 2.0;
    }

    public static AttributeSupplier.Builder createCloneAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1.0)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 48.0);
    }

    public static AttributeSupplier.Builder createMiniAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 12.0)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 48.0);
    }

    /**
     * Returns null when the type cannot create an entity. moveTo runs before addFreshEntity so the
     * minion appears at the given point, and the first glitch burst plays there at spawn.
     */
    public static Entity303MinionEntity summon(EntityType<Entity303MinionEntity> type, Entity303Entity owner, ServerLevel level, Vec3 at, boolean inferno) {
        Entity303MinionEntity minion = type.create(level);
        if (minion == null) {
            return null;
        }
        minion.owner = owner;
        // isClone reads the entity type, so the passed type alone decides the lifetime: 260 ticks
        // for a clone, 400 for a mini.
        minion.life = minion.isClone() ? CLONE_LIFETIME : MINI_LIFETIME;
        // The first charge comes after 30 to 69 ticks of orbiting.
        minion.attackTimer = 30 + minion.random.nextInt(40);
        minion.entityData.set(DATA_INFERNO, inferno);
        minion.setItemSlot(EquipmentSlot.MAINHAND, Entity303Entity.heldScythe(inferno));
        // A drop chance of zero keeps the scythe from dropping on death.
        minion.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        minion.moveTo(at.x, at.y, at.z, owner.getYRot(), 0.0F);
        // This is only the starting target; aiStep copies the owner's target again every tick.
        minion.setTarget(owner.getTarget());
        BossScaling.applyDamage(minion, LegendTier.withoutTier(owner, owner.getDamageScale()));
        level.addFreshEntity(minion);
        minion.glitch(level, 18);
        return minion;
    }

    /** True for the clone type, false for the mini. */
    public boolean isClone() {
        return this.getType() == ModEntityTypes.ENTITY_303_CLONE.get();
    }

    public ResourceLocation getTexture() {
        return entityData.get(DATA_INFERNO) ? TEXTURE_INFERNO : TEXTURE_BASE;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_INFERNO, false);
    }

    @Override
    protected void registerGoals() {
        // Movement and attacks run in aiStep
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public void checkDespawn() {
        // Resetting noActionTime without calling super keeps the normal despawn rules from
        // removing the minion, so it only leaves through vanish.
        this.noActionTime = 0;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // The boss and all its minions count as allies of each other.
        return other instanceof Entity303Entity || other instanceof Entity303MinionEntity || super.isAlliedTo(other);
    }

    /**
     * Ignores damage from the boss and its minions. A clone vanishes on any other hit;
     * a mini takes damage normally.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage with no source entity fails both checks, so it is handled like any other outside
        // hit.
        if (!(source.getEntity() instanceof Entity303Entity) && !(source.getEntity() instanceof Entity303MinionEntity)) {
            // The isRemoved guard keeps a second hit in the same tick from playing the sound and
            // burst again on a clone already discarded.
            if (isClone() && this.level() instanceof ServerLevel level && !this.isRemoved()) {
                level.playSound(null, this.blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.HOSTILE, 1.0F, 0.5F);
                vanish(level);
                return true;
            }
            return super.hurt(source, amount);
        }
        // Hits from the boss or a minion are refused outright.
        return false;
    }

    /** Bursts into glitch particles and removes itself. */
    public void vanish(ServerLevel level) {
        glitch(level, 24);
        this.discard();
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Everything after this runs only on the server; clients just get the base movement step.
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        this.setNoGravity(true);
        // Thanks to short-circuiting, life is only decremented while the owner is still valid.
        if (owner == null || !owner.isAlive() || owner.isRemoved() || --life <= 0) {
            vanish(level);
            return;
        }
        LivingEntity target = owner.getTarget();
        this.setTarget(target);
        if (target == null || !target.isAlive()) {
            // With no live target, velocity decays by 30% a tick, so 0.4 drops to 0.28 and then
            // 0.196, a drift to a halt.
            this.setDeltaMovement(this.getDeltaMovement().scale(0.7));
            return;
        }
        faceTowards(target);
        if (isClone()) {
            tickClone(level, target);
        } else {
            tickMini(level, target);
        }
        // A single dust particle every fourth tick as a trail.
        if (tickCount % 4 == 0) {
            level.sendParticles(glitchDust(), this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 1, 0.2,
                    0.3, 0.2, 0.0);
        }
    }

    /**
     * Clones orbit the target and now and then charge in for a scythe swing.
     */
    private void tickClone(ServerLevel level, LivingEntity target) {
        // During a charge the clone homes on a point 0.3 above the target's feet, at up to 0.75
        // blocks a tick.
        if (chargeTicks > 0) {
            chargeTicks--;
            Vec3 to = target.position().add(0.0, 0.3, 0.0).subtract(this.position());
            steer(target.position().add(0.0, 0.3, 0.0), 0.75, 0.5);
            // steer only sets velocity, so the distance taken before it still holds. If the 20
            // charge ticks end before the clone is within 2.3 blocks, it makes no swing and goes
            // back to orbiting.
            if (to.length() < 2.3) {
                chargeTicks = 0;
                this.triggerAnim("action", "reap_right");
                level.playSound(null, this.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.0F, 1.1F);
                level.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY() + 1.0, target.getZ(), 1,
                        0.0, 0.0, 0.0, 0.0);
                // Gives the owner a start point 1.1 above the clone and the offset to the target
                // for the slash effect.
                owner.drawMinionSlash(this.position().add(0.0, 1.1, 0.0), target.position().subtract(this.position()));
                doHurtTarget(target);
            }
            return;
        }
        // 0.04 rad a tick gives one loop in about 157 ticks, on a 4.5-block radius 1.6 up, bobbing
        // 0.25 with a period of about 63 ticks.
        orbitAngle += 0.04;
        Vec3 slot = target.position().add(Math.cos(orbitAngle) * 4.5, 1.6 + Math.sin(tickCount * 0.1) * 0.25,
                Math.sin(orbitAngle) * 4.5);
        steer(slot, 0.4, 0.25);
        if (--attackTimer <= 0) {
            // The next charge follows 50 to 89 orbit ticks after this one.
            attackTimer = 50 + random.nextInt(40);
            chargeTicks = 20;
        }
    }

    /** Minis orbit closer above the target and now and then dash straight at it. */
    private void tickMini(ServerLevel level, LivingEntity target) {
        if (chargeTicks > 0) {
            chargeTicks--;
            // The mini flies a straight line at 0.85 blocks a tick, covering at most about 15.3
            // blocks over 18 ticks; it does not re-aim at a target that moves.
            this.setDeltaMovement(chargeDir.scale(0.85));
            // The squared distance is compared with 1.6 squared, so the hit lands within 1.6 blocks.
            if (this.distanceToSqr(target) < 1.6 * 1.6) {
                chargeTicks = 0;
                doHurtTarget(target);
                level.playSound(null, this.blockPosition(), SoundEvents.VEX_HURT, SoundSource.HOSTILE, 0.8F, 0.6F);
            }
            return;
        }
        // Minis orbit faster and tighter: about 90 ticks a loop, a 3-block radius, 2.3 up, bobbing
        // 0.4.
        orbitAngle += 0.07;
        Vec3 slot = target.position().add(Math.cos(orbitAngle) * 3.0, 2.3 + Math.sin(tickCount * 0.2) * 0.4,
                Math.sin(orbitAngle) * 3.0);
        steer(slot, 0.45, 0.3);
        if (--attackTimer <= 0) {
            attackTimer = 45 + random.nextInt(35);
            chargeTicks = 18;
            // It aims at the target's mid-height. When the offset is almost zero, chargeDir
            // becomes zero and the dash holds the mini in place.
            Vec3 aim = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(this.position());
            chargeDir = aim.lengthSqr() < 1.0E-4 ? Vec3.ZERO : aim.normalize();
            this.triggerAnim("action", "dash");
            level.playSound(null, this.blockPosition(), SoundEvents.VEX_CHARGE, SoundSource.HOSTILE, 1.0F, 0.7F);
        }
    }

    /** Steer toward a point by blending the velocity toward the desired one. */
    private void steer(Vec3 dest, double maxSpeed, double responsiveness) {
        // The wanted velocity is 20% of the offset, capped at maxSpeed. Each tick the velocity
        // moves the fraction responsiveness toward it: with a target 10 blocks away, want is 2.0
        // capped to 0.4, and from rest at 0.25 the velocity becomes 0.1.
        Vec3 want = dest.subtract(this.position()).scale(0.2);
        if (want.length() > maxSpeed) {
            want = want.normalize().scale(maxSpeed);
        }
        Vec3 v = this.getDeltaMovement();
        this.setDeltaMovement(v.add(want.subtract(v).scale(responsiveness)));
    }

    private void faceTowards(LivingEntity target) {
        // atan2 measures from +X, and subtracting 90 turns that into Minecraft yaw, where 0 faces
        // +Z. A target straight along +Z gives 90 minus 90, which is 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(target.getZ() - this.getZ(), target.getX() - this.getX())) - 90.0);
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    /** Glitch burst of coloured dust, dark dust and sparks. */
    private void glitch(ServerLevel level, int count) {
        // Dark dust is half of count and sparks a third, using integer division: 24 gives 24, 12
        // and 8; 18 gives 18, 9 and 6.
        level.sendParticles(glitchDust(), this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), count, 0.3,
                this.getBbHeight() * 0.35, 0.3, 0.0);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.02f, 0.02f, 0.02f), 1.4f), this.getX(),
                this.getY() + this.getBbHeight() * 0.5, this.getZ(), count / 2, 0.3, this.getBbHeight() * 0.35, 0.3, 0.0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(),
                count / 3, 0.3, 0.4, 0.3, 0.05);
    }

    private DustParticleOptions glitchDust() {
        // Orange dust for inferno minions, magenta for the rest.
        return entityData.get(DATA_INFERNO)
                ? new DustParticleOptions(new Vector3f(1.0f, 0.45f, 0.05f), 1.2f)
                : new DustParticleOptions(new Vector3f(0.95f, 0.1f, 0.85f), 1.2f);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // It blends over 5 ticks between the fly loop when moving and the hover loop when still.
        controllers.add(
                new AnimationController<>(this, "movement", 5, state ->
                        state.setAndContinue(state.isMoving()
                                ? RawAnimation.begin().thenLoop("animation.entity_303.fly")
                                : RawAnimation.begin().thenLoop("animation.entity_303.hover"))));
        // These trigger names match the triggerAnim calls in tickClone and tickMini.
        controllers.add(new ActionController<>(this)
                .triggerableAnim("reap_right", RawAnimation.begin().thenPlay("animation.entity_303.reap_right"))
                .triggerableAnim("dash", RawAnimation.begin().thenPlay("animation.entity_303.dash")));
    }

    @Override
    public double getTick(Object animatable) {
        // The server tick count drives the animation clock.
        return tickCount;
    }
}
