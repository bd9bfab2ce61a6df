/*
 * Holds a stationary statue for one legend: a centre block, a per-item tally of offerings and an
 * awake flag. The legend id, the offerings and the awake flag are synced so the client can pick
 * the pose and show particles, and all of them plus the centre and cryptVersion go through save
 * NBT. A main-hand use on a sleeping statue passes the held stack to MonumentOfferings.offer, and
 * offeringComplete checks the tally against the legend's list. On the server, tick puts an awake
 * statue back to sleep once MonumentTrials reports no trial for it, and for the Notch legend it
 * retries BlackBonePit.dig every 40 ticks until that returns true. The damage, push, collision,
 * projectile and explosion hooks all refuse.
 */
package com.jalberen.legendarybosses.entity;

import com.jalberen.legendarybosses.monument.BlackBonePit;
import com.jalberen.legendarybosses.monument.Legend;
import com.jalberen.legendarybosses.monument.MonumentOfferings;
import com.jalberen.legendarybosses.monument.MonumentTrials;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The monument statue: an invulnerable GeckoLib statue which poses as the legend it was set up for.
 * It cannot be broken or pushed.
 * It collects offerings from players.
 */
public class MonumentStatueEntity extends Entity implements GeoEntity {

    /**
     * The legend is stored as its id string and turned back into a Legend through Legend.byId.
     */
    private static final EntityDataAccessor<String> DATA_LEGEND = SynchedEntityData.defineId(MonumentStatueEntity.class,
            EntityDataSerializers.STRING);
    /**
     * Counts are keyed by the item's registry id string.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_OFFERED = SynchedEntityData.defineId(MonumentStatueEntity.class,
            EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Boolean> DATA_AWAKE = SynchedEntityData.defineId(MonumentStatueEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * One looping pose per legend, built once and named after the legend id.
     */
    private static final Map<Legend, RawAnimation> POSES = new EnumMap<>(Legend.class);

    static {
        for (Legend legend : Legend.values()) {
            POSES.put(legend, RawAnimation.begin().thenLoop("animation.monument_statue." + legend.id()));
        }
    }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Stays ZERO until setup or loading sets it.
     */
    private BlockPos center = BlockPos.ZERO;
    /** Set to 1 once the Notch pit has been dug. */
    private int cryptVersion;

    public MonumentStatueEntity(EntityType<? extends MonumentStatueEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    public void setup(Legend legend, BlockPos center) {
        entityData.set(DATA_LEGEND, legend.id());
        // Storing an immutable copy keeps later changes to a mutable position passed in from
        // moving the centre.
        this.center = center.immutable();
    }

    public @Nullable Legend legend() {
        return Legend.byId(entityData.get(DATA_LEGEND));
    }

    public BlockPos center() {
        return center;
    }

    public boolean isAwake() {
        return entityData.get(DATA_AWAKE);
    }

    public void setAwake(boolean awake) {
        entityData.set(DATA_AWAKE, awake);
    }

    private static String key(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    public int offered(Item item) {
        // An item never offered has no key and reads as 0.
        return entityData.get(DATA_OFFERED).getInt(key(item));
    }

    public void setOffered(Item item, int count) {
        // It edits a copy and sets that. Changing the stored tag in place would leave the old and
        // new values equal, so no update would reach clients.
        CompoundTag tag = entityData.get(DATA_OFFERED).copy();
        tag.putInt(key(item), count);
        entityData.set(DATA_OFFERED, tag);
    }

    public void clearOffered() {
        entityData.set(DATA_OFFERED, new CompoundTag());
    }

    public CompoundTag offeredTag() {
        // This returns the synced tag itself, not a copy; addAdditionalSaveData copies it before
        // writing.
        return entityData.get(DATA_OFFERED);
    }

    /** True once every offering the legend asks for has been given in full. */
    public boolean offeringComplete() {
        // An unknown legend is never complete; a legend with an empty offering list is complete
        // right away.
        Legend legend = legend();
        if (legend == null) {
            return false;
        }
        for (Legend.Offering offering : legend.offerings()) {
            if (offered(offering.item()) < offering.count()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Off-hand use, an awake statue and a statue with no legend all pass, so the interaction
        // falls through.
        if (hand != InteractionHand.MAIN_HAND || isAwake() || legend() == null) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer sp) {
            MonumentOfferings.offer(this, sp, player.getItemInHand(hand));
        }
        // The offering only happens on the server; the return is SUCCESS on the client and CONSUME
        // on the server.
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            // Every sixth tick, only while asleep and holding at least one offering entry.
            if (!isAwake() && !offeredTag().isEmpty() && tickCount % 6 == 0) {
                // Enchant particles while offerings are waiting on the statue.
                this.level().addParticle(ParticleTypes.ENCHANT, this.getX() + (this.random.nextDouble() - 0.5) * 1.6,
                        this.getY() + this.random.nextDouble() * 2.5, this.getZ() + (this.random.nextDouble() - 0.5) * 1.6,
                        0.0, -0.3, 0.0);
            }
            return;
        }
        // Because of the else, the pit dig is skipped on a tick where the sleep check succeeds.
        if (isAwake() && tickCount % 20 == 0 && !MonumentTrials.isRunning(this)) {
            // Fall back asleep once no trial is running.
            setAwake(false);
        } else if (cryptVersion < BlackBonePit.VERSION && tickCount % 40 == 0 && legend() == Legend.NOTCH
                && this.level() instanceof ServerLevel serverLevel) {
            // Keep trying to dig the Notch pit until it reports done.
            if (BlackBonePit.dig(serverLevel, center)) {
                // Recording the version stops further digs, and it is saved so it holds across
                // reloads.
                cryptVersion = BlackBonePit.VERSION;
            }
        }
    }

    @Override
    public boolean isPickable() {
        // Only a sleeping statue can be targeted for interaction; once awake, the crosshair passes
        // through it.
        return !isAwake();
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Invulnerable.
        return false;
    }

    @Override
    public void kill() {
        // Only statues carrying the removable tag can be killed.
        if (this.getTags().contains(REMOVABLE_TAG)) {
            super.kill();
        }
    }

    public static final String REMOVABLE_TAG = "legendarybosses.removable";

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean displayFireAnimation() {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_LEGEND, "");
        builder.define(DATA_OFFERED, new CompoundTag());
        builder.define(DATA_AWAKE, false);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Missing keys read as an empty string, an empty tag, false or 0, and a missing centre
        // falls back to ZERO.
        entityData.set(DATA_LEGEND, tag.getString("Legend"));
        center = NbtUtils.readBlockPos(tag, "Center").orElse(BlockPos.ZERO);
        entityData.set(DATA_OFFERED, tag.getCompound("Offered"));
        entityData.set(DATA_AWAKE, tag.getBoolean("Awake"));
        cryptVersion = tag.getInt("CryptVersion");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("Legend", entityData.get(DATA_LEGEND));
        tag.put("Center", NbtUtils.writeBlockPos(center));
        // A copy is written so the saved tag is not the live synced one.
        tag.put("Offered", offeredTag().copy());
        tag.putBoolean("Awake", isAwake());
        tag.putInt("CryptVersion", cryptVersion);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // With no blend time, the statue snaps to its pose; it stops animating while the legend is
        // unknown.
        controllers.add(new AnimationController<>(this, "pose", 0, state -> {
            Legend legend = legend();
            return legend == null ? PlayState.STOP : state.setAndContinue(POSES.get(legend));
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
