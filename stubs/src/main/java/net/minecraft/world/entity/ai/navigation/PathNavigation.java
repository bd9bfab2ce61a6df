// Stand-in for Minecraft's path navigation: a straight-line walk toward a spot or an entity.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable
    private Vec3 targetPos;
    @Nullable
    private Entity targetEntity;
    protected double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /**
     * Always succeeds and keeps only the end point; Minecraft computes a path around blocks and
     * returns false when none is found.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        this.targetEntity = null;
        this.targetPos = new Vec3(x, y, z);
        this.speedModifier = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        this.targetEntity = entity;
        this.targetPos = entity.position();
        this.speedModifier = speed;
        return true;
    }

    public boolean isDone() { return targetPos == null; }

    public void stop() {
        targetPos = null;
        targetEntity = null;
    }

    /** Steers the move control toward the target; arrives within half a block (or reach of an entity). */
    public void tick() {
        if (targetPos == null) return;
        if (targetEntity != null) {
            if (!targetEntity.isAlive()) {
                stop();
                return;
            }
            targetPos = targetEntity.position();
        }
        double dx = targetPos.x - mob.getX();
        double dz = targetPos.z - mob.getZ();
        double arrive = targetEntity != null ? Math.max(1.0, (mob.getBbWidth() + targetEntity.getBbWidth()) * 0.75) : 0.5;
        if (dx * dx + dz * dz <= arrive * arrive) {
            if (targetEntity == null) stop();
            mob.getMoveControl().stopMoving();
            return;
        }
        mob.getMoveControl().setWantedPosition(targetPos.x, targetPos.y, targetPos.z, speedModifier);
    }
}
