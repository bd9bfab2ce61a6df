// Stand-in for Minecraft's maths helpers.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180);
    public static final float RAD_TO_DEG = (float) (180 / Math.PI);

    /**
     * These use exact Math.sin and Math.cos, whereas Minecraft reads a 65536-entry table, so its
     * results differ slightly.
     */
    public static float sin(float a) { return (float) Math.sin(a); }
    public static float cos(float a) { return (float) Math.cos(a); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }

    public static int floor(float v) { return (int) Math.floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static long lfloor(double v) { return (long) Math.floor(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }
    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }

    /**
     * Math.atan2 exactly, whereas Minecraft uses its own table-based approximation.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static int wrapDegrees(int deg) {
        int d = deg % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    public static float wrapDegrees(float deg) {
        float d = deg % 360.0f;
        if (d >= 180.0f) d -= 360.0f;
        if (d < -180.0f) d += 360.0f;
        return d;
    }

    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    public static float degreesDifference(float from, float to) { return wrapDegrees(to - from); }

    public static float rotLerp(float delta, float start, float end) { return start + delta * wrapDegrees(end - start); }

    /** Moves current toward target (shortest way round) by at most maxStep degrees. */
    public static float approachDegrees(float current, float target, float maxStep) {
        float diff = degreesDifference(current, target);
        return current + clamp(diff, -maxStep, maxStep);
    }

    public static float approach(float current, float target, float maxStep) {
        return current < target ? Math.min(current + maxStep, target) : Math.max(current - maxStep, target);
    }

    /** A well-mixed 64-bit hash of a block position (stable for the same x, y, z). */
    public static long getSeed(int x, int y, int z) {
        // This is not Minecraft's formula, so a position gets a different seed than in the game,
        // and only the rule that the same x, y, z give the same result carries over.
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }

    public static float abs(float v) { return Math.abs(v); }
    public static int abs(int v) { return Math.abs(v); }
    public static float square(float v) { return v * v; }
    public static double square(double v) { return v * v; }
    public static double frac(double v) { return v - Math.floor(v); }

    private Mth() {
    }
}
