// Stand-in for Minecraft's packed colour helpers.
package net.minecraft.util;

public final class FastColor {
    public static final class ARGB32 {
        public static int alpha(int c) { return c >>> 24; }
        public static int red(int c) { return c >> 16 & 0xFF; }
        public static int green(int c) { return c >> 8 & 0xFF; }
        public static int blue(int c) { return c & 0xFF; }

        public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }

        public static int color(int r, int g, int b) { return color(0xFF, r, g, b); }

        public static int colorFromFloat(float a, float r, float g, float b) {
            return color(as8(a), as8(r), as8(g), as8(b));
        }

        /**
         * Clamps and rounds, so 0.5 gives 128, whereas Minecraft floors without clamping, so 0.5
         * gives 127.
         */
        private static int as8(float v) { return Math.round(Math.max(0f, Math.min(1f, v)) * 255f); }

        private ARGB32() {
        }
    }

    private FastColor() {
    }
}
