package com.jalberen.legendarybosses.entity.boss;

/**
 * A boss with cinematic presentation: impact pulses, flashes and related effects.
 */
public interface CinematicBoss {
	/**
	 * Pulse strengths, rising from light to huge; getPulse reports one of these three values.
	 */
	int PULSE_LIGHT = 1;
	int PULSE_HEAVY = 2;
	int PULSE_HUGE = 3;

	/** The current pulse strength, one of the {@code PULSE_*} constants. */
	int getPulse();

	boolean isCinematic();

	/** Whether impact frames are drawn inverted. Off by default. */
	default boolean invertsImpactFrames() {
		return false;
	}

	/** The colour of the boss's flash, as RGB. White by default. */
	default int flashColor() {
		return 0xFFFFFF;
	}
}
