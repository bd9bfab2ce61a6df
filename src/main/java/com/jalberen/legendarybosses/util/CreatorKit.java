package com.jalberen.legendarybosses.util;

/**
 * Single detection point for the Creator Kit developer artifact, by the presence of its
 * marker class on the classpath.
 */
public final class CreatorKit {

    /** True when the Creator Kit marker class is on the classpath. */
    public static final boolean ENABLED = detect();

    /**
     * Runs once at class init; only ClassNotFoundException counts as absent, so other linkage
     * errors propagate.
     */
    private static boolean detect() {
        try {
            Class.forName("com.jalberen.legendarybosses.creatorkit.CreatorKitMarker");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    private CreatorKit() {}
}
