// Stand-in for Minecraft's move control: turns wanted positions and strafing into delta movement.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class MoveControl {
    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }

    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected float strafeForwards;
    protected float strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; }

    public double getWantedX() { return wantedX; }

    public double getWantedY() { return wantedY; }

    public double getWantedZ() { return wantedZ; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }

    public void strafe(float forwards, float right) {
        operation = Operation.STRAFE;
        strafeForwards = forwards;
        strafeRight = right;
        speedModifier = 0.25;
    }

    public void stopMoving() { operation = Operation.WAIT; }

    /**
     * Minecraft sets only speed and forward or sideways input and lets entity travel move the mob;
     * this stub writes horizontal delta movement directly, caps it at the remaining distance, and
     * never jumps up blocks.
     */
    public void tick() {
        double step = mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        Vec3 d = mob.getDeltaMovement();
        if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX();
            double dz = wantedZ - mob.getZ();
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len < 1.0E-4) return;
            float yaw = (float) (Mth.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
            mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
            double speed = Math.min(len, step * speedModifier);
            mob.setSpeed((float) speed);
            mob.setDeltaMovement(dx / len * speed, d.y, dz / len * speed);
        } else if (operation == Operation.STRAFE) {
            double speed = step * speedModifier;
            float yaw = mob.getYRot() * ((float) Math.PI / 180F);
            double sin = Mth.sin(yaw);
            double cos = Mth.cos(yaw);
            double fx = strafeForwards * speed;
            double sx = strafeRight * speed;
            mob.setSpeed((float) speed);
            mob.setDeltaMovement(fx * -sin + sx * cos, d.y, fx * cos + sx * sin);
            operation = Operation.WAIT;
        } else {
            mob.setSpeed(0.0F);
        }
    }

    protected float rotlerp(float from, float to, float max) {
        float diff = Mth.wrapDegrees(to - from);
        if (diff > max) diff = max;
        if (diff < -max) diff = -max;
        return from + diff;
    }
}
