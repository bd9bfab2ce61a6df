// Stand-in for Minecraft's base entity: position, rotation, motion, ids, tags, NBT, removal, tick.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements net.minecraft.network.syncher.SyncedDataHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }

        public boolean shouldDestroy() { return destroy; }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    private AABB bb;
    private EntityDimensions dimensions;
    protected final RandomSource random = RandomSource.create();
    public int tickCount;
    public boolean noPhysics;
    public boolean isInPowderSnow;
    public float walkDist;
    public float walkDistO;
    public float moveDist;
    public boolean hasImpulse;
    public boolean hurtMarked;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public float fallDistance;
    public int invulnerableTime;
    protected boolean onGround;
    protected boolean firstTick = true;
    protected final SynchedEntityData entityData;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Component customName;
    private boolean customNameVisible;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean glowing;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private int remainingFireTicks;
    private int airSupply = 300;
    private int ticksFrozen;
    private Pose pose = Pose.STANDING;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        this.dimensions = getDimensions(Pose.STANDING);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public void onSyncedDataUpdated(net.minecraft.network.syncher.EntityDataAccessor<?> key) {}

    // ------------------------------------------------------------------ identity
    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public int getId() { return id; }

    /** The id the server gave the entity, set on its client copy. */
    public void setId(int id) { this.id = id; }

    public SynchedEntityData getEntityData() { return entityData; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public RandomSource getRandom() { return random; }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    @Nullable
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public DamageSources damageSources() { return level.damageSources(); }

    // ------------------------------------------------------------------ position
    public Vec3 position() { return position; }

    public Vec3 getPosition(float partial) {
        return new Vec3(xo + (position.x - xo) * partial, yo + (position.y - yo) * partial, zo + (position.z - zo) * partial);
    }

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public int getBlockY() { return blockPosition.getY(); }

    public double getX(double scale) { return position.x + getBbWidth() * scale; }

    public double getY(double scale) { return position.y + getBbHeight() * scale; }

    public double getZ(double scale) { return position.z + getBbWidth() * scale; }

    public BlockPos blockPosition() { return blockPosition; }

    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
        this.bb = dimensions.makeBoundingBox(x, y, z);
        for (Entity passenger : passengers) positionRider(passenger);
    }

    /** Passengers sit on top of their vehicle. */
    protected void positionRider(Entity passenger) {
        // Seats passengers at three quarters of the vehicle's height, whereas Minecraft uses the
        // vehicle's passenger attachment point.
        passenger.setPos(getX(), getY() + getBbHeight() * 0.75, getZ());
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void setOldPosAndRot() {
        xo = xOld = position.x;
        yo = yOld = position.y;
        zo = zOld = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void absMoveTo(double x, double y, double z) { absMoveTo(x, y, z, yRot, xRot); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) { absMoveTo(x, y, z, yRot, xRot); }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }

    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }

    public void moveTo(BlockPos pos, float yRot, float xRot) {
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z);
    }

    public void randomTeleport(double x, double y, double z) { teleportTo(x, y, z); }

    /**
     * Always moves and returns true, whereas Minecraft's LivingEntity.randomTeleport searches
     * downward for solid ground and can fail.
     */
    public boolean randomTeleport(double x, double y, double z, boolean particles) {
        teleportTo(x, y, z);
        return true;
    }

    public void move(MoverType type, Vec3 delta) {
        // Applies the whole delta with no block collision and leaves onGround, the collision flags
        // and fallDistance unchanged, whereas Minecraft clips movement against blocks and updates
        // them.
        if (delta.lengthSqr() == 0) return;
        setPos(position.x + delta.x, position.y + delta.y, position.z + delta.z);
        float h = (float) delta.horizontalDistance();
        walkDist += h * 0.6F;
        moveDist += h * 0.6F;
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 delta) { this.deltaMovement = delta; }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hasImpulse = true;
    }

    public void push(Vec3 v) { push(v.x, v.y, v.z); }

    /**
     * Does nothing, whereas Minecraft pushes two overlapping entities apart.
     */
    public void push(Entity other) {}

    public boolean onGround() { return onGround; }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    /**
     * These three always report false here, whereas Minecraft tracks fluid contact each tick and
     * checks blocks around the eyes for the wall case.
     */
    public boolean isInWater() { return false; }

    public boolean isInLava() { return false; }

    public boolean isInWall() { return false; }

    // ------------------------------------------------------------------ rotation
    public float getYRot() { return yRot; }

    /**
     * A non-finite angle becomes 0 here, whereas Minecraft keeps the previous rotation.
     */
    public void setYRot(float yRot) { this.yRot = Float.isFinite(yRot) ? yRot : 0; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = Float.isFinite(xRot) ? Mth.clamp(xRot % 360.0F, -90.0F, 90.0F) : 0; }

    /**
     * Returns the body yaw, whereas Minecraft's base entity returns 0 and only living entities
     * keep a separate head yaw.
     */
    public float getYHeadRot() { return yRot; }

    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(getYRot()); }

    public void setYHeadRot(float rot) {}

    public void setYBodyRot(float rot) {}

    /**
     * Ignores partial, whereas Minecraft interpolates between the previous and current rotation.
     */
    public float getViewYRot(float partial) { return getYRot(); }

    public float getViewXRot(float partial) { return getXRot(); }

    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }

    public Vec3 getViewVector(float partial) { return calculateViewVector(getViewXRot(partial), getViewYRot(partial)); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cy = Mth.cos(yaw);
        float sy = Mth.sin(yaw);
        float cp = Mth.cos(pitch);
        float sp = Mth.sin(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    // ------------------------------------------------------------------ size and box
    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose); }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return type != null ? type.getDimensions() : EntityDimensions.scalable(0.6F, 1.8F);
    }

    public float getBbWidth() { return dimensions.width(); }

    public float getBbHeight() { return dimensions.height(); }

    public float getEyeHeight() { return dimensions.eyeHeight(); }

    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }

    public double getEyeY() { return position.y + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(position.x, getEyeY(), position.z); }

    /**
     * Ignores partial; Minecraft interpolates from the previous position.
     */
    public Vec3 getEyePosition(float partial) { return getEyePosition(); }

    public AABB getBoundingBox() { return bb; }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) { this.pose = pose; }

    public double distanceTo(Entity other) { return Math.sqrt(distanceToSqr(other)); }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }

    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }

    public boolean closerThan(Entity other, double dist) { return distanceToSqr(other) < dist * dist; }

    /**
     * Always true, whereas Minecraft limits render distance by the bounding box size.
     */
    public boolean shouldRenderAtSqrDistance(double distSqr) { return true; }

    // ------------------------------------------------------------------ tick
    public void tick() { baseTick(); }

    /**
     * Fluids, powder-snow freezing and portals are not handled here, though Minecraft's base tick
     * updates them.
     */
    public void baseTick() {
        tickCount++;
        walkDistO = walkDist;
        setOldPosAndRot();
        if (invulnerableTime > 0) invulnerableTime--;
        if (remainingFireTicks > 0) {
            if (!fireImmune() && remainingFireTicks % 20 == 0 && !level.isClientSide) hurt(damageSources().onFire(), 1.0F);
            remainingFireTicks--;
        }
        if (getY() < level.getMinBuildHeight() - 64) onBelowWorld();
        firstTick = false;
    }

    protected void onBelowWorld() { discard(); }

    // ------------------------------------------------------------------ removal
    public void remove(RemovalReason reason) { setRemoved(reason); }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        ejectPassengers();
        // Leaves its vehicle for any reason, unloads included, whereas Minecraft stops riding only
        // for reasons that destroy the entity.
        stopRiding();
        onRemovedFromLevel();
    }

    public void onRemovedFromLevel() {}

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void kill() { remove(RemovalReason.KILLED); }

    public boolean isRemoved() { return removalReason != null; }

    public void unsetRemoved() { removalReason = null; }

    public void revive() { unsetRemoved(); }

    @Nullable
    public RemovalReason getRemovalReason() { return removalReason; }

    public boolean isAlive() { return !isRemoved(); }

    public boolean shouldBeSaved() { return removalReason == null || !removalReason.shouldDestroy(); }

    public void checkDespawn() {}

    // ------------------------------------------------------------------ damage hooks
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }

    protected void markHurt() { hurtMarked = true; }

    public boolean isInvulnerableTo(DamageSource source) {
        if (isRemoved()) return true;
        // Fire damage to a fire-immune entity is not refused here, unlike Minecraft's check.
        return invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !source.isCreativePlayer();
    }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean ignoreExplosion(Explosion explosion) { return false; }

    public boolean isAttackable() { return true; }

    public boolean skipAttackInteraction(Entity attacker) { return false; }

    public boolean isPickable() { return false; }

    public boolean isPushable() { return false; }

    public boolean canBeCollidedWith() { return false; }

    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }

    public boolean isSpectator() { return false; }

    public boolean isAlliedTo(Entity other) { return false; }

    public boolean fireImmune() { return type != null && type.fireImmune(); }

    public boolean displayFireAnimation() { return isOnFire(); }

    public void igniteForSeconds(float seconds) { igniteForTicks(Mth.floor(seconds * 20.0F)); }

    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) setRemainingFireTicks(ticks); }

    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }

    public int getRemainingFireTicks() { return remainingFireTicks; }

    public void clearFire() { remainingFireTicks = 0; }

    public boolean isOnFire() { return !fireImmune() && remainingFireTicks > 0; }

    public void thunderHit(net.minecraft.server.level.ServerLevel level, LightningBolt bolt) {
        igniteForSeconds(8.0F);
        hurt(damageSources().lightningBolt(), bolt.getDamage());
    }

    // ------------------------------------------------------------------ flags
    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public boolean isSilent() { return silent; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    /** Set from the player's input (sneak key pressed or released). */
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    /**
     * Follows the sneak key, whereas Minecraft reports crouching from the CROUCHING pose.
     */
    public boolean isCrouching() { return shiftKeyDown; }

    public boolean isSprinting() { return sprinting; }

    protected static final int FLAG_FALL_FLYING = 7;
    private boolean fallFlying;

    /** Shared flags: 7 is fall flying (the others are kept in their own fields). */
    protected void setSharedFlag(int flag, boolean value) {
        if (flag == 7) fallFlying = value;
    }

    public boolean isFallFlying() { return fallFlying; }

    // ------------------------------------------------------------------ names
    @Nullable
    public Component getCustomName() { return customName; }

    public void setCustomName(@Nullable Component name) { this.customName = name; }

    public boolean isCustomNameVisible() { return customNameVisible; }

    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    protected Component getTypeName() { return type != null ? type.getDescription() : Component.literal("entity"); }

    public Component getName() { return customName != null ? customName : getTypeName(); }

    public Component getDisplayName() { return getName(); }

    // ------------------------------------------------------------------ tags and data
    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(position.x));
        pos.add(DoubleTag.valueOf(position.y));
        pos.add(DoubleTag.valueOf(position.z));
        tag.put("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(deltaMovement.x));
        motion.add(DoubleTag.valueOf(deltaMovement.y));
        motion.add(DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yRot));
        rot.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putShort("Air", (short) airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // The name is saved as plain text and reloaded as a literal, so styling is lost; Minecraft
        // stores it as JSON text.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowing) tag.putBoolean("Glowing", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public boolean save(CompoundTag tag) {
        // Riding entities are saved too, whereas Minecraft's save returns false for a passenger so
        // that its vehicle saves it.
        if (isRemoved() && !shouldBeSaved()) return false;
        saveWithoutId(tag);
        if (type != null) tag.putString("id", EntityType.getKey(type).toString());
        return true;
    }

    public void load(CompoundTag tag) {
        if (tag.contains("Pos")) {
            ListTag pos = tag.getList("Pos", 6);
            setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
            setOldPosAndRot();
        }
        if (tag.contains("Motion")) {
            ListTag m = tag.getList("Motion", 6);
            setDeltaMovement(m.getDouble(0), m.getDouble(1), m.getDouble(2));
        }
        if (tag.contains("Rotation")) {
            ListTag r = tag.getList("Rotation", 5);
            setYRot(r.getFloat(0));
            setXRot(r.getFloat(1));
        }
        if (tag.contains("FallDistance")) fallDistance = tag.getFloat("FallDistance");
        if (tag.contains("Fire")) remainingFireTicks = tag.getShort("Fire");
        if (tag.contains("Air")) airSupply = tag.getShort("Air");
        if (tag.contains("OnGround")) onGround = tag.getBoolean("OnGround");
        if (tag.contains("Invulnerable")) invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        if (tag.contains("CustomNameVisible")) customNameVisible = tag.getBoolean("CustomNameVisible");
        if (tag.contains("Silent")) silent = tag.getBoolean("Silent");
        if (tag.contains("NoGravity")) noGravity = tag.getBoolean("NoGravity");
        if (tag.contains("Glowing")) glowing = tag.getBoolean("Glowing");
        if (tag.contains("Tags")) {
            tags.clear();
            ListTag list = tag.getList("Tags", 8);
            for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
    }

    // ------------------------------------------------------------------ riding
    @Nullable
    public Entity getVehicle() { return vehicle; }

    public boolean isPassenger() { return vehicle != null; }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    public boolean startRiding(Entity vehicle, boolean force) {
        // Only riding oneself or the current vehicle is refused and force is ignored; Minecraft
        // also asks the vehicle whether it can take the passenger.
        if (vehicle == this || vehicle == this.vehicle) return false;
        if (this.vehicle != null) stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            Entity v = vehicle;
            vehicle = null;
            v.passengers.remove(this);
        }
    }

    public void ejectPassengers() {
        for (Entity p : new ArrayList<>(passengers)) p.stopRiding();
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    // ------------------------------------------------------------------ interaction and misc
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /**
     * Plays nothing, whereas Minecraft plays the sound at the entity unless it is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {}

    public void playSound(SoundEvent sound) {}

    protected void playStepSound(BlockPos pos, BlockState state) {}

    public void startSeenByPlayer(ServerPlayer player) {}

    public void stopSeenByPlayer(ServerPlayer player) {}

    public void sendSystemMessage(Component message) {}

    /**
     * Only compares levels, whereas Minecraft also casts a ray for blocks in the way.
     */
    public boolean hasLineOfSight(Entity other) { return other.level() == level; }

    public float getPickRadius() { return 0.0F; }

    public boolean is(Entity other) { return this == other; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + uuid + " @ " + position + "]";
    }
}
