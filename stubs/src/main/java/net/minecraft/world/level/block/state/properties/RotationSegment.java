// Stand-in for Minecraft's sixteen-step rotation helper (skulls, banners).
package net.minecraft.world.level.block.state.properties;

public final class RotationSegment {
    private RotationSegment() {}

    /** Segment 0..15 for a yaw in degrees, 0 facing south. */
    public static int convertToSegment(float yRot) { return Math.floorMod(Math.round(yRot / 22.5F), 16); }

}
