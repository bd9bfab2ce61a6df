// Stand-in for Minecraft's projectile: owner, shooting, flight by delta and hit detection along the path.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public abstract class Projectile extends Entity {
    @Nullable
    private UUID ownerUUID;
    @Nullable
    private Entity cachedOwner;
    private boolean leftOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(@Nullable Entity owner) {
        this.cachedOwner = owner;
        this.ownerUUID = owner == null ? null : owner.getUUID();
    }

    @Nullable
    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID != null && level() instanceof ServerLevel server) {
            cachedOwner = server.getEntity(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    public Vec3 getMovementToShoot(double x, double y, double z, float velocity, float inaccuracy) {
        return new Vec3(x, y, z).normalize().add(
                random.triangle(0.0, 0.0172275 * inaccuracy),
                random.triangle(0.0, 0.0172275 * inaccuracy),
                random.triangle(0.0, 0.0172275 * inaccuracy)).scale(velocity);
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 v = getMovementToShoot(x, y, z, velocity, inaccuracy);
        setDeltaMovement(v);
        hasImpulse = true;
        double h = v.horizontalDistance();
        setYRot((float) (Mth.atan2(v.x, v.z) * 180.0 / Math.PI));
        setXRot((float) (Mth.atan2(v.y, h) * 180.0 / Math.PI));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    @Override
    public void tick() {
        if (!leftOwner) leftOwner = checkLeftOwner();
        super.tick();
    }

    private boolean checkLeftOwner() {
        Entity owner = getOwner();
        if (owner == null) return true;
        return !getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0).intersects(owner.getBoundingBox());
    }

    /** Moves along the delta; the first entity or non-air block crossed is hit. */
    protected void moveAndCollide() {
        Vec3 from = position();
        Vec3 delta = getDeltaMovement();
        Vec3 to = from.add(delta);
        HitResult hit = findHit(from, to);
        if (hit != null && hit.getType() != HitResult.Type.MISS) {
            setPos(hit.getLocation());
            hitTargetOrDeflectSelf(hit);
        } else {
            setPos(to);
        }
    }

    @Nullable
    protected HitResult findHit(Vec3 from, Vec3 to) {
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(level(), this, from, to,
                getBoundingBox().expandTowards(to.subtract(from)).inflate(1.0), this::canHitEntity, 0.3F);
        // An entity hit wins even when a block lies nearer on the path, unlike Minecraft, which
        // clips blocks first and takes only entities before that point.
        if (entityHit != null) return entityHit;
        Vec3 step = to.subtract(from);
        int n = Math.max(1, (int) Math.ceil(step.length() * 2));
        for (int i = 1; i <= n; i++) {
            Vec3 p = from.add(step.scale((double) i / n));
            BlockPos pos = BlockPos.containing(p);
            // The block at each sample point is tested with blocksMotion, not by its collision
            // shape as Minecraft's clip does, so partial blocks count as full and a path can slip
            // past a corner between samples.
            if (level().getBlockState(pos).blocksMotion()) {
                return new BlockHitResult(p, Direction.getNearest(-step.x, -step.y, -step.z), pos, false);
            }
        }
        return null;
    }

    protected boolean canHitEntity(Entity target) {
        if (!target.canBeHitByProjectile() || target == this) return false;
        Entity owner = getOwner();
        return owner == null || leftOwner || !owner.isPassengerOfSameVehicle(target) && target != owner;
    }

    protected void hitTargetOrDeflectSelf(HitResult hit) {
        ProjectileImpactEvent event = new ProjectileImpactEvent(this, hit);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return;
        onHit(hit);
    }

    protected void onHit(HitResult result) {
        HitResult.Type type = result.getType();
        if (type == HitResult.Type.ENTITY) onHitEntity((EntityHitResult) result);
        else if (type == HitResult.Type.BLOCK) onHitBlock((BlockHitResult) result);
    }

    protected void onHitEntity(EntityHitResult result) {}

    protected void onHitBlock(BlockHitResult result) {}

    public boolean mayInteract(Level level, BlockPos pos) {
        // Always true here; Minecraft checks the owning player's interaction rights, or the
        // mob-griefing rule for other owners.
        return true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        if (leftOwner) tag.putBoolean("LeftOwner", true);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
            cachedOwner = null;
        }
        leftOwner = tag.getBoolean("LeftOwner");
    }
}
