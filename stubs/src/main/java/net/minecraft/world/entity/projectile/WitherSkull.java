// Stand-in for Minecraft's wither skull: hits for 8 with wither, small explosion, dangerous flag.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class WitherSkull extends AbstractHurtingProjectile {
    private static final EntityDataAccessor<Boolean> DATA_DANGEROUS =
            SynchedEntityData.defineId(WitherSkull.class, EntityDataSerializers.BOOLEAN);

    public WitherSkull(EntityType<? extends WitherSkull> type, Level level) { super(type, level); }

    public WitherSkull(Level level, LivingEntity owner, Vec3 movement) {
        super(EntityType.WITHER_SKULL, owner, movement, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_DANGEROUS, false);
    }

    public boolean isDangerous() { return entityData.get(DATA_DANGEROUS); }

    public void setDangerous(boolean dangerous) { entityData.set(DATA_DANGEROUS, dangerous); }

    @Override
    protected float getInertia() { return isDangerous() ? 0.73F : super.getInertia(); }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        if (level().isClientSide) return;
        Entity target = result.getEntity();
        Entity owner = getOwner();
        boolean hit;
        if (owner instanceof LivingEntity living) {
            hit = target.hurt(damageSources().witherSkull(this, living), 8.0F);
            if (hit && !target.isAlive()) living.heal(5.0F);
        } else {
            hit = target.hurt(damageSources().magic(), 5.0F);
        }
        if (hit && target instanceof LivingEntity victim) {
            // The wither effect always lasts 200 ticks here; Minecraft scales it by difficulty:
            // none on easy, ten seconds on normal, forty on hard.
            victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 200, 1), getEffectSource());
        }
    }

    private Entity getEffectSource() { return getOwner() != null ? getOwner() : this; }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (!level().isClientSide) {
            level().explode(this, getX(), getY(), getZ(), 1.0F, false, Level.ExplosionInteraction.MOB);
            discard();
        }
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("dangerous", isDangerous());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setDangerous(tag.getBoolean("dangerous"));
    }
}
