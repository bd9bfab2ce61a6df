package com.jalberen.legendarybosses.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A non-saving "hand" entity that holds a player. Its position is driven every tick by its owner
 * ({@link #drive(Vec3)}). If it stops being driven or its owner is gone or dead, it crumbles.
 */
public class NaeusGraspEntity extends Mob {

    /**
     * Entity id of the owner, else -1 until setOwner is called. It is looked up in the level on
     * every read rather than held as a reference.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER =
            SynchedEntityData.defineId(NaeusGraspEntity.class, EntityDataSerializers.INT);
    /** Entity id of the held player, else -1. */
    private static final EntityDataAccessor<Integer> DATA_VICTIM =
            SynchedEntityData.defineId(NaeusGraspEntity.class, EntityDataSerializers.INT);
    /** Whether the victim is actually being clenched; false while no player is held. */
    private static final EntityDataAccessor<Boolean> DATA_GRIP =
            SynchedEntityData.defineId(NaeusGraspEntity.class, EntityDataSerializers.BOOLEAN);

    /** Where the held player hangs relative to the hand. */
    public static final double HOLD_OFFSET = 0.8;
    public static final double HOLD_HEIGHT = 0.95;

    /** Ticks since the server last moved this entity; reaped if the driver goes silent. */
    private int undriven;

    /** Transient grip state. */
    public ServerPlayer victim;
    public float angle;
    public float rootHeight;
    public int born;

    /** 0 = relaxed, 1 = clenched — client-only, interpolated by {@link #clench(float)}. */
    private float clench, clenchO;

    /**
     * No gravity and no physics, so the hand stays exactly where drive places it. Persistence
     * stops normal mob despawning from removing it while it holds someone.
     */
    public NaeusGraspEntity(EntityType<? extends NaeusGraspEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.noPhysics = true;
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 2.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_OWNER, -1);
        b.define(DATA_VICTIM, -1);
        b.define(DATA_GRIP, false);
    }

    /** Binds the entity to {@code owner}, which it then counts as an ally. */
    public void setOwner(Entity owner) {
        this.entityData.set(DATA_OWNER, owner.getId());
    }

    /**
     * Places the hand for this tick. Resets the reaper timer — call at least every few ticks or the
     * grasp crumbles.
     */
    public void drive(Vec3 pos) {
        // This reset is what keeps tick from reaping the hand. The counter climbs back from 0 on
        // each server tick until the next drive.
        this.undriven = 0;
        this.setPos(pos.x, pos.y, pos.z);
        // Velocity is zeroed so nothing carries the hand away from the placed point between
        // drives.
        this.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * A null player clears both the synced id and the grip flag. The grip flag can only be true
     * while a player is held.
     */
    public void setVictim(ServerPlayer player, boolean clenched) {
        this.victim = player;
        this.entityData.set(DATA_VICTIM, player == null ? -1 : player.getId());
        this.entityData.set(DATA_GRIP, player != null && clenched);
    }

    /** Whether the hand is clenched; synced to clients. */
    public boolean gripping() {
        return this.entityData.get(DATA_GRIP);
    }

    public Entity owner() {
        int id = this.entityData.get(DATA_OWNER);
        // -1 means no owner. An id that no longer resolves also yields null, and tick treats that
        // as the owner being gone.
        return id < 0 ? null : this.level().getEntity(id);
    }

    public Entity victimEntity() {
        int id = this.entityData.get(DATA_VICTIM);
        return id < 0 ? null : this.level().getEntity(id);
    }

    /**
     * Clench amount interpolated for the partial tick: 1 = closed, 0 = open.
     * Client-only value; the server path reads 0.
     */
    public float clench(float partial) {
        // Linear blend between the last tick and this one. A partial of 0 gives clenchO and 1
        // gives clench.
        return this.clenchO + (this.clench - this.clenchO) * partial;
    }

    @Override
    public void tick() {
        super.tick();
        // Zeroed again after super.tick so nothing that built up during the tick moves the hand.
        this.setDeltaMovement(Vec3.ZERO);
        if (this.level().isClientSide) {
            // Ease the client-side clench so the hand ramps closed/open instead of slamming.
            this.clenchO = this.clench;
            float target = this.gripping() ? 1.0F : 0.0F;
            // Closes 35% of the remaining gap each tick. From 0 toward 1 it reads 0.35, 0.58, 0.73
            // and so on, approaching the target without a jump.
            this.clench += (target - this.clench) * 0.35F;
            return;
        }
        // If the driver stops moving us for a few ticks, or the owner is gone, the grasp crumbles
        // on its own.
        Entity owner = this.owner();
        // Incremented before the check, so the hand crumbles on the sixth tick in a row without a
        // drive call.
        this.undriven++;
        if (this.undriven > 5 || owner == null || !owner.isAlive()) {
            this.crumble();
        }
    }

    /** Bone-and-soul puff, then discards the entity. */
    public void crumble() {
        // Particles and sound are sent only from a server level, but the discard below runs on
        // either side.
        if (this.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            sl.sendParticles(new net.minecraft.core.particles.ItemParticleOption(
                    net.minecraft.core.particles.ParticleTypes.ITEM, new ItemStack(Items.BONE)),
                    this.getX(), this.getY() + 0.3D, this.getZ(), 10, 0.2D, 0.2D, 0.2D, 0.12D);
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL,
                    this.getX(), this.getY() + 0.3D, this.getZ(), 3, 0.15D, 0.15D, 0.15D, 0.02D);
            sl.playSound(null, this.blockPosition(), SoundEvents.SKELETON_DEATH, SoundSource.HOSTILE, 0.8F, 1.3F);
        }
        this.discard();
    }

    // ── Indestructible unless a player lands a hit ──────────────────────────
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is ignored unless a player dealt it or it bypasses invulnerability, so mobs and
        // the environment cannot break the grasp.
        if (!(source.getEntity() instanceof Player) && !isUnstoppable(source)) return false;
        return super.hurt(source, amount);
    }

    // Some damage bypasses invulnerability entirely (e.g. /kill).
    private static boolean isUnstoppable(DamageSource source) {
        return source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    protected void tickDeath() {
        // Replaces the normal death animation: the server removes the hand at once with its puff.
        if (!this.level().isClientSide) this.crumble();
    }

    // ── Passive marker: no loot, no pushing, no AI/targeting ───
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.SKELETON_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.SKELETON_DEATH; }
    @Override public boolean isPushable() { return false; }
    @Override public void push(Entity e) { }
    @Override protected void doPush(Entity e) { }
    @Override public void knockback(double s, double x, double z) { }
    @Override public boolean canBeCollidedWith() { return false; }
    @Override public boolean isPickable() { return this.isAlive(); }
    /**
     * Never saved, so loading the world never brings back a hand with no driver.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean removeWhenFarAway(double d) { return false; }
    @Override protected boolean shouldDropLoot() { return false; }
    @Override public boolean canBeAffected(MobEffectInstance e) { return false; }
    /**
     * Rendered within 96 blocks. The argument is a squared distance, so it is compared to 96
     * squared.
     */
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 96.0D * 96.0D; }
    @Override protected void registerGoals() { }
    /** The owner counts as an ally. */
    @Override public boolean isAlliedTo(Entity entity) { return entity == this.owner() || super.isAlliedTo(entity); }
    @Override public boolean canAttack(LivingEntity target) { return false; }
}
