// Stand-in for Minecraft's look control: turns head (and pitch) toward a wanted point.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    protected float yMaxRotSpeed;
    protected float xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity entity) { setLookAt(entity.getX(), entity.getEyeY(), entity.getZ()); }

    public void setLookAt(Entity entity, float yMax, float xMax) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMax, xMax);
    }

    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, 10.0F, 40.0F); }

    public void setLookAt(double x, double y, double z, float yMax, float xMax) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        yMaxRotSpeed = yMax;
        xMaxRotAngle = xMax;
        lookAtCooldown = 2;
    }

    public double getWantedX() { return wantedX; }

    public double getWantedY() { return wantedY; }

    public double getWantedZ() { return wantedZ; }

    /**
     * Unlike Minecraft's look control, this stub never resets pitch to zero at the start of a tick
     * and never pulls head yaw back toward the body afterwards.
     */
    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.getX();
            double dy = wantedY - mob.getEyeY();
            double dz = wantedZ - mob.getZ();
            double h = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dx) > 1.0E-5 || Math.abs(dz) > 1.0E-5) {
                float yaw = (float) (Mth.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
                mob.yHeadRot = rotateTowards(mob.yHeadRot, yaw, yMaxRotSpeed);
            }
            float pitch = (float) (-(Mth.atan2(dy, h) * 180.0 / Math.PI));
            mob.setXRot(rotateTowards(mob.getXRot(), pitch, xMaxRotAngle));
        } else {
            mob.yHeadRot = rotateTowards(mob.yHeadRot, mob.yBodyRot, 10.0F);
        }
    }

    protected float rotateTowards(float from, float to, float max) {
        float diff = Mth.wrapDegrees(to - from);
        return from + Mth.clamp(diff, -max, max);
    }
}
