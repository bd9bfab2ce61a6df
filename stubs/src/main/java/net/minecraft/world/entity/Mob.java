// Stand-in for Minecraft's AI mob: goal and target selectors, controls, navigation, target, persistence.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector;
    protected final GoalSelector targetSelector;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    protected int xpReward;
    @Nullable
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean aggressive;
    private boolean leftHanded;
    private boolean canPickUpLoot;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private BlockPos restrictCenter = BlockPos.ZERO;
    private float restrictRadius = -1.0F;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        for (EquipmentSlot slot : EquipmentSlot.values()) dropChances.put(slot, 0.085F);
        if (level != null && !level.isClientSide) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() {}

    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    // ------------------------------------------------------------------ controls
    public LookControl getLookControl() { return lookControl; }

    public MoveControl getMoveControl() { return moveControl; }

    public JumpControl getJumpControl() { return jumpControl; }

    public PathNavigation getNavigation() { return navigation; }

    public Sensing getSensing() { return sensing; }

    // ------------------------------------------------------------------ tick chain
    @Override
    protected boolean isImmobile() { return super.isImmobile() || noAi; }

    /** Sensing, target goals, goals, navigation, then the mob's own step, then the controls. */
    @Override
    protected void serverAiStep() {
        noActionTime++;
        sensing.tick();
        // Goals are (re)selected every other tick; in between only every-tick goals run.
        if ((tickCount + getId()) % 2 == 0 && tickCount > 1) {
            // Unlike Minecraft, which also runs the full selector tick while tickCount is 1 or
            // less, those first ticks only tick running goals here.
            targetSelector.tick();
            goalSelector.tick();
        } else {
            targetSelector.tickRunningGoals(false);
            goalSelector.tickRunningGoals(false);
        }
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void customServerAiStep() {}

    @Override
    public void aiStep() {
        super.aiStep();
    }

    @Override
    public void travel(net.minecraft.world.phys.Vec3 input) {
        if (!noAi) super.travel(input);
    }

    // ------------------------------------------------------------------ target
    @Nullable
    public LivingEntity getTarget() { return target; }

    public void setTarget(@Nullable LivingEntity newTarget) {
        if (newTarget == target) return;
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, newTarget);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return;
        this.target = event.getNewAboutToBeSetTarget();
    }

    public boolean isWithinMeleeAttackRange(LivingEntity entity) {
        // Minecraft widens this box to cover a vehicle the mob rides, but this stub ignores any
        // vehicle.
        AABB reach = getBoundingBox().inflate(0.8280, 0.0, 0.8280);
        return reach.intersects(entity.getBoundingBox());
    }

    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }

    public boolean isAggressive() { return aggressive; }

    public void lookAt(Entity entity, float maxYaw, float maxPitch) {
        double dx = entity.getX() - getX();
        double dz = entity.getZ() - getZ();
        // This uses the eye height of any entity, while Minecraft aims at the middle of a
        // non-living entity's box.
        double dy = entity.getEyeY() - getEyeY();
        double h = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        float pitch = (float) (-(Math.atan2(dy, h) * 180.0 / Math.PI));
        setXRot(rotlerp(getXRot(), pitch, maxPitch));
        setYRot(rotlerp(getYRot(), yaw, maxYaw));
    }

    private static float rotlerp(float from, float to, float max) {
        float diff = net.minecraft.util.Mth.wrapDegrees(to - from);
        return from + net.minecraft.util.Mth.clamp(diff, -max, max);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // These are raw attribute values, while Minecraft also applies weapon enchantment effects
        // to damage and knockback.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        float knock = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK);
        boolean hit = target.hurt(damageSources().mobAttack(this), damage);
        if (hit) {
            if (knock > 0 && target instanceof LivingEntity living) {
                float yaw = getYRot() * ((float) Math.PI / 180F);
                living.knockback(knock * 0.5F, Math.sin(yaw), -Math.cos(yaw));
                setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
            }
            setLastHurtMob(target);
        }
        return hit;
    }

    // ------------------------------------------------------------------ persistence and spawning
    public void setPersistenceRequired() { this.persistenceRequired = true; }

    public boolean isPersistenceRequired() { return persistenceRequired; }

    public boolean requiresCustomPersistence() { return isPassenger(); }

    public boolean removeWhenFarAway(double distanceSqr) { return true; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public void setLeftHanded(boolean left) { this.leftHanded = left; }

    @Override
    public HumanoidArm getMainArm() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }

    public void setCanPickUpLoot(boolean can) { this.canPickUpLoot = can; }

    public boolean canPickUpLoot() { return canPickUpLoot; }

    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    protected boolean shouldDespawnInPeaceful() { return false; }

    @Override
    public void checkDespawn() {
        if (level().getDifficulty() == Difficulty.PEACEFUL && shouldDespawnInPeaceful()) {
            discard();
            return;
        }
        if (isPersistenceRequired() || requiresCustomPersistence()) {
            noActionTime = 0;
            return;
        }
        // Only the 128-block hard check is kept here; Minecraft also despawns idle mobs at random
        // beyond 32 blocks and resets noActionTime when a player is near.
        Player nearest = level().getNearestPlayer(this, -1.0);
        if (nearest != null && distanceToSqr(nearest) > 128.0 * 128.0 && removeWhenFarAway(distanceToSqr(nearest))) discard();
    }

    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                        @Nullable SpawnGroupData spawnData) {
        // Minecraft also adds a random follow-range bonus modifier at this point, while this stub
        // sets only handedness.
        setLeftHanded(random.nextFloat() < 0.05F);
        return spawnData;
    }

    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {}

    public void restrictTo(BlockPos center, int radius) {
        this.restrictCenter = center;
        this.restrictRadius = radius;
    }

    public boolean isWithinRestriction() { return isWithinRestriction(blockPosition()); }

    public boolean isWithinRestriction(BlockPos pos) {
        return restrictRadius == -1.0F || restrictCenter.distSqr(pos) < (double) (restrictRadius * restrictRadius);
    }

    public void clearRestriction() { restrictRadius = -1.0F; }

    /**
     * This is always false here, while Minecraft checks daylight, brightness and open sky.
     */
    protected boolean isSunBurnTick() { return false; }

    @Nullable
    protected SoundEvent getAmbientSound() { return null; }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = dropChances.getOrDefault(slot, 0.0F);
            if (stack.isEmpty() || chance <= 0.0F) continue;
            // Minecraft also skips items that prevent equipment drops and randomizes damage on
            // drops that are not guaranteed.
            if (chance > 1.0F || (recentlyHit && random.nextFloat() < chance)) {
                spawnAtLocation(stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        // The leash, name tag and spawn egg handling that Minecraft runs first is absent, so every
        // call goes straight to mobInteract.
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    // ------------------------------------------------------------------ save
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        tag.putBoolean("LeftHanded", leftHanded);
        if (noAi) tag.putBoolean("NoAI", true);
        // One Equipment list of slot, item and drop-chance entries replaces the separate hand and
        // armour lists that Minecraft saves.
        net.minecraft.nbt.ListTag equipment = new net.minecraft.nbt.ListTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putString("Slot", slot.getName());
            entry.put("Item", stack.save(registryAccess()));
            entry.putFloat("DropChance", dropChances.getOrDefault(slot, 0.085F));
            equipment.add(entry);
        }
        if (!equipment.isEmpty()) tag.put("Equipment", equipment);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        leftHanded = tag.getBoolean("LeftHanded");
        noAi = tag.getBoolean("NoAI");
        if (tag.contains("Equipment")) {
            net.minecraft.nbt.ListTag equipment = tag.getList("Equipment", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < equipment.size(); i++) {
                CompoundTag entry = equipment.getCompound(i);
                EquipmentSlot slot = EquipmentSlot.byName(entry.getString("Slot"));
                setItemSlot(slot, ItemStack.parseOptional(registryAccess(), entry.getCompound("Item")));
                dropChances.put(slot, entry.getFloat("DropChance"));
            }
        }
    }
}
