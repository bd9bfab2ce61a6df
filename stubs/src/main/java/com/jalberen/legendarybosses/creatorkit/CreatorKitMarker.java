/*
 * Stand-in for the Creator Kit marker. The real marker is a developer artifact, not part of the
 * project's code; this empty class is on the classpath only of runs on the stand-in, so that
 * CreatorKit (lb.util), which looks this class up by name, finds it and those runs have the kit.
 */
package com.jalberen.legendarybosses.creatorkit;

/**
 * Empty: only its presence on the classpath counts.
 */
public final class CreatorKitMarker {
    private CreatorKitMarker() {
    }
}
