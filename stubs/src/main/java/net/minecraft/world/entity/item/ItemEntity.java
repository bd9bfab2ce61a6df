// Stand-in for Minecraft's dropped item: stack, pickup delay, age, owner and target.
package net.minecraft.world.entity.item;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private static final int INFINITE_LIFETIME = -32768;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private float health = 5.0F;
    @Nullable
    private UUID thrower;
    @Nullable
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack) { this.item = stack; }

    public int getAge() { return age; }

    public void setDefaultPickUpDelay() { pickupDelay = 10; }

    public void setNoPickUpDelay() { pickupDelay = 0; }

    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }

    public void setUnlimitedLifetime() { age = INFINITE_LIFETIME; }

    @Nullable
    public Entity getOwner() {
        if (thrower == null || !(level() instanceof net.minecraft.server.level.ServerLevel server)) return null;
        return server.getEntity(thrower);
    }

    /** The entity that threw or dropped the item: its owner. */
    public void setThrower(Entity thrower) { this.thrower = thrower.getUUID(); }

    public void setTarget(@Nullable UUID target) { this.target = target; }

    @Nullable
    public UUID getTarget() { return target; }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        // No gravity, ground friction or merging with nearby items here, unlike Minecraft's item
        // entity; motion only decays by 0.98 each tick.
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (age != INFINITE_LIFETIME) age++;
        // A fixed 6000-tick lifetime here; NeoForge's item entity uses a per-item lifespan and
        // posts an expire event that can extend it.
        if (!level().isClientSide && age >= LIFETIME) discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide) return false;
        health -= amount;
        if (health <= 0) discard();
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Health", (short) health);
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (target != null) tag.putUUID("Owner", target);
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        health = tag.getShort("Health");
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getShort("PickupDelay");
        if (tag.hasUUID("Thrower")) thrower = tag.getUUID("Thrower");
        if (tag.hasUUID("Owner")) target = tag.getUUID("Owner");
        if (tag.contains("Item")) item = ItemStack.parse(registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY);
        if (item.isEmpty()) discard();
    }
}
