package com.jalberen.legendarybosses.monument;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Single source of truth for coordinates in the monument, shared by the structure and the trial
 * mechanics.
 */
public final class MonumentLayout {

    private MonumentLayout() {}

    /** Radius of the arena floor around the center. */
    public static final int ARENA_RADIUS = 20;
    /** Inner face and outer face of the ring wall. */
    public static final int WALL_INNER = 21, WALL_OUTER = 23;
    /** Distance from center to a pedestal, beyond the ring wall. */
    public static final int PEDESTAL_DISTANCE = 25;
    /** Distance from center to the back of an alcove. */
    public static final int ALCOVE_BACK = 28;
    /** Half-width of an alcove. */
    public static final int ALCOVE_HALF_WIDTH = 3;
    /** Footprint half-size of the whole structure. */
    public static final int HALF_SIZE = 31;
    /** Height of the vault above the arena floor. */
    public static final int HEIGHT = 16;
    /**
     * 90° is +Z (south) in the Legend angle convention.
     */
    public static final float ENTRANCE_ANGLE = 90.0f;

    /** How far below the center BLACKBONE's statue stands in its pit. */
    public static final int PIT_DEPTH = 3;

    /** Pedestal height in blocks. Notch's pedestal stands a block taller than the others. */
    public static int pedestalHeight(Legend legend) {
        return legend == Legend.NOTCH ? 2 : 1;
    }

    /** Position of a legend's pedestal, {@link #PEDESTAL_DISTANCE} out from the center along its angle. */
    public static BlockPos pedestal(BlockPos center, Legend legend) {
        double a = Math.toRadians(legend.angle());
        // For example, at -18°, cos·25 ≈ 23.8 rounds to 24 and sin·25 ≈ -7.7 rounds to -8, so the
        // pedestal is at center + (24, 0, -8).
        return center.offset((int) Math.round(Math.cos(a) * PEDESTAL_DISTANCE), 0,
                (int) Math.round(Math.sin(a) * PEDESTAL_DISTANCE));
    }

    /**
     * Where a legend's statue stands: on top of its pedestal, or, for a legend without an alcove,
     * {@link #PIT_DEPTH} blocks below the center.
     */
    public static Vec3 statuePos(BlockPos center, Legend legend) {
        // Center Y - 3 puts the statue's feet on the pit floor, which BlackBonePit lays at Y - 4.
        if (!legend.hasAlcove()) return new Vec3(center.getX() + 0.5, center.getY() - PIT_DEPTH, center.getZ() + 0.5);
        BlockPos pedestal = pedestal(center, legend);
        // The statue stands on top at pedestal Y + 1 + height, so Notch's feet are at pedestal Y +
        // 3.
        return new Vec3(pedestal.getX() + 0.5, pedestal.getY() + 1 + pedestalHeight(legend), pedestal.getZ() + 0.5);
    }

    /** Yaw that turns something standing at {@code from} to face {@code center}. */
    public static float yawToward(BlockPos center, Vec3 from) {
        double dx = center.getX() + 0.5 - from.x, dz = center.getZ() + 0.5 - from.z;
        // atan2 gives the angle from +X; subtracting 90 turns it into entity yaw, where 0 faces
        // +Z. From 10 blocks east (dx = -10, dz = 0), 180 - 90 = 90, which faces -X.
        return (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
    }

    /** Center of the arena's walking floor, one block above the center position. */
    public static Vec3 floorCenter(BlockPos center) {
        return new Vec3(center.getX() + 0.5, center.getY() + 1, center.getZ() + 0.5);
    }

    /** A point at {@code radius} along {@code angle} (degrees) on the arena floor. */
    public static Vec3 ringPoint(BlockPos center, double angle, double radius) {
        double a = Math.toRadians(angle);
        return new Vec3(center.getX() + 0.5 + Math.cos(a) * radius, center.getY() + 1, center.getZ() + 0.5 + Math.sin(a) * radius);
    }

    public static BlockPos ringFloor(BlockPos center, double angle, double radius) {
        Vec3 p = ringPoint(center, angle, radius);
        // containing floors X and Z, and Y is set to the center's level, the block under the
        // walking point.
        return BlockPos.containing(p.x, center.getY(), p.z);
    }

    /** Horizontal distance from the arena center. */
    public static double horizontalDistance(BlockPos center, Vec3 pos) {
        double dx = pos.x - (center.getX() + 0.5), dz = pos.z - (center.getZ() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Whether {@code pos} is inside the arena: within {@link #ARENA_RADIUS} plus {@code margin}
     * horizontally, and from 4 blocks below the center up to 8 blocks above the vault's height.
     */
    public static boolean inArena(BlockPos center, Vec3 pos, double margin) {
        // With HEIGHT 16, the vertical range runs from center Y - 4 to center Y + 24.
        return horizontalDistance(center, pos) <= MonumentLayout.ARENA_RADIUS + margin
                && pos.y >= center.getY() - 4
                && pos.y <= center.getY() + MonumentLayout.HEIGHT + 8;
    }

    /** Ring of floor positions between two radii, for procedural blast shapes. */
    public static List<BlockPos> floorRing(BlockPos center, double minRadius, double maxRadius) {
        List<BlockPos> out = new ArrayList<>();
        // ceil keeps the scanned square wide enough for fractional radii. The test keeps d in
        // [min, max): with min 2 and max 3, (2,2) at 2.83 is included and (3,0) is not.
        int r = (int) Math.ceil(maxRadius);
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d >= minRadius && d < maxRadius) out.add(center.offset(dx, 0, dz));
        }
        return out;
    }
}
