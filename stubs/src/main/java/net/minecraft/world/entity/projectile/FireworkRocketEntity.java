// Stand-in for Minecraft's firework rocket: flies for its lifetime (boosts an attached glider), then goes.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class FireworkRocketEntity extends Projectile {
    private int life;
    private int lifetime;
    private ItemStack item = ItemStack.EMPTY;
    @Nullable
    private LivingEntity attachedToEntity;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) { super(type, level); }

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.FIREWORK_ROCKET, level);
        this.item = stack.copy();
        setPos(x, y, z);
        setDeltaMovement(random.triangle(0.0, 0.002297), 0.05, random.triangle(0.0, 0.002297));
        // The stack's flight duration is ignored; Minecraft adds ten ticks per flight level on top
        // of the base ten.
        this.lifetime = 10 + random.nextInt(6) + random.nextInt(7);
    }

    public FireworkRocketEntity(Level level, ItemStack stack, LivingEntity attached) {
        this(level, attached.getX(), attached.getY(), attached.getZ(), stack);
        this.attachedToEntity = attached;
        setOwner(attached);
    }

    public ItemStack getItem() { return item; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public void tick() {
        super.tick();
        if (attachedToEntity != null) {
            if (attachedToEntity.isFallFlying()) {
                Vec3 look = attachedToEntity.getLookAngle();
                Vec3 d = attachedToEntity.getDeltaMovement();
                attachedToEntity.setDeltaMovement(d.add(look.x * 0.1 + (look.x * 1.5 - d.x) * 0.5,
                        look.y * 0.1 + (look.y * 1.5 - d.y) * 0.5, look.z * 0.1 + (look.z * 1.5 - d.z) * 0.5));
            }
            setPos(attachedToEntity.getX(), attachedToEntity.getY(), attachedToEntity.getZ());
        } else {
            setDeltaMovement(getDeltaMovement().multiply(1.15, 1.0, 1.15).add(0.0, 0.04, 0.0));
            moveAndCollide();
        }
        // Only discards when its life runs out or on a hit; Minecraft's rocket explodes first and
        // hurts nearby entities when the stack carries explosions.
        if (!level().isClientSide && ++life > lifetime) discard();
    }

    @Override
    protected void onHit(net.minecraft.world.phys.HitResult result) {
        super.onHit(result);
        if (!level().isClientSide) discard();
    }
}
