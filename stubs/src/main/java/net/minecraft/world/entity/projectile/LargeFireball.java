// Stand-in for Minecraft's large fireball: hits for 6 and explodes.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class LargeFireball extends Fireball {
    private int explosionPower = 1;

    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) { super(type, level); }

    public LargeFireball(Level level, LivingEntity owner, Vec3 movement, int power) {
        super(EntityType.FIREBALL, owner, movement, level);
        this.explosionPower = power;
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (!level().isClientSide) {
            // Fire spread is always on here; Minecraft passes the mob-griefing game rule instead
            // of true.
            level().explode(this, getX(), getY(), getZ(), explosionPower, true, Level.ExplosionInteraction.MOB);
            discard();
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        if (!level().isClientSide) {
            Entity target = result.getEntity();
            Entity owner = getOwner();
            target.hurt(damageSources().fireball(this, owner), 6.0F);
        }
    }
}
