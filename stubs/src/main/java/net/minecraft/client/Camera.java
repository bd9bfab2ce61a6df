// Stand-in for the render camera: position and angles as set.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();

    /**
     * Takes position and angles directly, while Minecraft derives them from the viewed entity.
     */
    public void setup(Vec3 position, float yRot, float xRot) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
    }

    public Vec3 getPosition() { return position; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Quaternionf rotation() { return rotation; }
}
