// Stand-in for the camera/viewport events: fog colour and distances, field of view, camera angles.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ViewportEvent extends Event {
    private final GameRenderer renderer;
    private final Camera camera;
    private final double partialTick;

    protected ViewportEvent(GameRenderer renderer, Camera camera, double partialTick) {
        this.renderer = renderer;
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public GameRenderer getRenderer() { return renderer; }
    public Camera getCamera() { return camera; }
    public double getPartialTick() { return partialTick; }

    /** Fog distances; the changed values apply only when the event is cancelled. */
    public static class RenderFog extends ViewportEvent implements ICancellableEvent {
        /**
         * This stub carries no fog mode, fog type or fog shape, which NeoForge's RenderFog also
         * exposes, along with a setter for the shape.
         */
        private float farPlaneDistance;
        private float nearPlaneDistance;

        public RenderFog(GameRenderer renderer, Camera camera, double partialTick, float nearPlaneDistance, float farPlaneDistance) {
            super(renderer, camera, partialTick);
            this.nearPlaneDistance = nearPlaneDistance;
            this.farPlaneDistance = farPlaneDistance;
        }

        public float getFarPlaneDistance() { return farPlaneDistance; }
        public float getNearPlaneDistance() { return nearPlaneDistance; }
        public void setFarPlaneDistance(float distance) { this.farPlaneDistance = distance; }
        public void setNearPlaneDistance(float distance) { this.nearPlaneDistance = distance; }
    }

    public static class ComputeFogColor extends ViewportEvent {
        private float red;
        private float green;
        private float blue;

        public ComputeFogColor(GameRenderer renderer, Camera camera, double partialTick, float red, float green, float blue) {
            super(renderer, camera, partialTick);
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float getRed() { return red; }
        public float getGreen() { return green; }
        public float getBlue() { return blue; }
        public void setRed(float red) { this.red = red; }
        public void setGreen(float green) { this.green = green; }
        public void setBlue(float blue) { this.blue = blue; }
    }

    public static class ComputeFov extends ViewportEvent {
        private double fov;
        private final boolean usedConfiguredFov;

        public ComputeFov(GameRenderer renderer, Camera camera, double partialTick, double fov, boolean usedConfiguredFov) {
            super(renderer, camera, partialTick);
            this.fov = fov;
            this.usedConfiguredFov = usedConfiguredFov;
        }

        public double getFOV() { return fov; }
        public void setFOV(double fov) { this.fov = fov; }
        public boolean usedConfiguredFov() { return usedConfiguredFov; }
    }

    public static class ComputeCameraAngles extends ViewportEvent {
        private float yaw;
        private float pitch;
        private float roll;

        public ComputeCameraAngles(GameRenderer renderer, Camera camera, double partialTick, float yaw, float pitch, float roll) {
            super(renderer, camera, partialTick);
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
        }

        public float getYaw() { return yaw; }
        public float getPitch() { return pitch; }
        public float getRoll() { return roll; }
        public void setYaw(float yaw) { this.yaw = yaw; }
        public void setPitch(float pitch) { this.pitch = pitch; }
        public void setRoll(float roll) { this.roll = roll; }
    }
}
