package com.jalberen.legendarybosses.client;

import com.jalberen.legendarybosses.monument.Legend;

/**
 * Client-side record of which legends are restored, kept as a bitmask indexed
 * by {@link Legend#ordinal()}.
 */
public final class MonumentClient {
    private static int restored;

    public static void setRestored(int mask) {
        restored = mask;
    }

    public static boolean isRestored(Legend legend) {
        // Bit n is the legend with ordinal n. Java shift distances wrap past 31, so only 32
        // legends fit the mask.
        return (restored & (1 << legend.ordinal())) != 0;
    }

    private MonumentClient() {
    }
}
