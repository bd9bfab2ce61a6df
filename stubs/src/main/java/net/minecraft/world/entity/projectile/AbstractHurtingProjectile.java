// Stand-in for Minecraft's powered projectile (fireballs, skulls): accelerates along its heading.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHurtingProjectile extends Projectile {
    public double accelerationPower = 0.1;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) { super(type, level); }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, double x, double y, double z,
                                        Vec3 movement, Level level) {
        this(type, level);
        moveTo(x, y, z, getYRot(), getXRot());
        assignDirectionalMovement(movement, accelerationPower);
    }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity owner,
                                        Vec3 movement, Level level) {
        this(type, owner.getX(), owner.getY(), owner.getZ(), movement, level);
        setOwner(owner);
        setRot(owner.getYRot(), owner.getXRot());
    }

    private void setRot(float y, float x) {
        setYRot(y);
        setXRot(x);
    }

    private void assignDirectionalMovement(Vec3 movement, double power) {
        setDeltaMovement(movement.normalize().scale(power));
        hasImpulse = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public void tick() {
        Entity owner = getOwner();
        if (!level().isClientSide && (owner != null && owner.isRemoved())) {
            discard();
            return;
        }
        super.tick();
        if (isRemoved()) return;
        moveAndCollide();
        if (isRemoved()) return;
        Vec3 d = getDeltaMovement();
        // Inertia is the same in water as in air, and no trail particle is spawned; Minecraft's
        // version uses a lower inertia in liquid and spawns the particle from getTrailParticle
        // each tick.
        if (d.lengthSqr() > 0) setDeltaMovement(d.add(d.normalize().scale(accelerationPower)).scale(getInertia()));
    }

    protected float getInertia() { return 0.95F; }

    protected ParticleOptions getTrailParticle() { return ParticleTypes.SMOKE; }

    @Override
    public boolean isPickable() { return true; }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        Entity attacker = source.getEntity();
        if (attacker != null) {
            if (!level().isClientSide) {
                setDeltaMovement(attacker.getLookAngle().scale(getDeltaMovement().length()));
                setOwner(attacker);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putDouble("acceleration_power", accelerationPower);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("acceleration_power")) accelerationPower = tag.getDouble("acceleration_power");
    }
}
