// Stand-in for Minecraft's arrow base: base damage, pickup rule, hit damage by speed.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private boolean critArrow;
    protected boolean inGround;
    protected int inGroundTime;
    private ItemStack pickupItemStack = ItemStack.EMPTY;
    @Nullable
    private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level,
                            ItemStack pickupStack, @Nullable ItemStack weapon) {
        this(type, level);
        this.pickupItemStack = pickupStack.copy();
        this.firedFromWeapon = weapon == null ? null : weapon.copy();
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level,
                            ItemStack pickupStack, @Nullable ItemStack weapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickupStack, weapon);
        setOwner(owner);
        if (owner instanceof net.minecraft.world.entity.player.Player) pickup = Pickup.ALLOWED;
    }

    public void setBaseDamage(double damage) { this.baseDamage = damage; }

    public double getBaseDamage() { return baseDamage; }

    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            if (++inGroundTime >= 1200) discard();
            return;
        }
        // Moves straight along the delta only; no gravity or drag is applied, unlike Minecraft's
        // arrow, which falls and slows each tick in air and water.
        moveAndCollide();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        double speed = getDeltaMovement().length();
        int damage = Mth.ceil(Mth.clamp(speed * baseDamage, 0.0, 2.147483647E9));
        if (critArrow) damage += random.nextInt(damage / 2 + 2);
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner != null ? owner : this);
        if (owner instanceof LivingEntity living) living.setLastHurtMob(target);
        if (target.hurt(source, damage)) {
            if (target instanceof LivingEntity living) doPostHurtEffects(living);
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
        }
    }

    protected void doPostHurtEffects(LivingEntity target) {}

    @Override
    protected void onHitBlock(BlockHitResult result) {
        inGround = true;
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putDouble("damage", baseDamage);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putBoolean("crit", critArrow);
        // The in-ground timer and the pickup and weapon stacks are not saved here, so a reloaded
        // arrow restarts its 1200-tick count; Minecraft's arrow saves its age and item.
        tag.putBoolean("inGround", inGround);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("damage")) baseDamage = tag.getDouble("damage");
        pickup = Pickup.values()[Math.min(tag.getByte("pickup"), 2)];
        critArrow = tag.getBoolean("crit");
        inGround = tag.getBoolean("inGround");
    }
}
