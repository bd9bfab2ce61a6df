package com.jalberen.legendarybosses.entity.boss;

import net.minecraft.world.entity.LivingEntity;

/**
 * Sequencing shared by boss moves. It holds one patch of state:
 * whether the last aimed swing actually landed, and what ran last.
 * Everything else is a pure read of positions.
 */
public final class CombatFlow {

	/** The rhythm of a move. */
	public enum Role { COMBO, CLOSER, STRIKE, RANGED, HEAVY, NONE }

	private Role last = Role.NONE;
	private boolean landed;
	private LivingEntity aimedAt;

	/** Arm for a fresh aimed exchange: this move may or may not land. */
	public void start(LivingEntity target) {
		this.aimedAt = target;
		this.landed = false;
	}

	/** A hit reached the target this move was armed against. */
	public void hit(LivingEntity victim) {
		// Only the armed target counts, so hits on other entities, or any hit before start(),
		// leave landed false.
		if (victim != null && victim == aimedAt) landed = true;
	}

	/** Settle a finished move from how it played out. */
	public int finish(Role role, int base, double dist, double reach) {
		// Chaining needs a landed hit and the target still within one block past reach; a hit that
		// knocked it further off counts as not chaining.
		boolean chaining = landed && dist <= reach + 1;
		last = role;
		float scale = switch (role) {
			case COMBO -> chaining ? 0.6f : dist > reach + 2 ? 0.4f : 0.8f;
			case CLOSER -> dist <= reach + 1.5 ? 0f : 0.5f;
			case STRIKE -> 0.85f;
			case RANGED -> 1.1f;
			case HEAVY -> 1.4f;
			case NONE -> 1f;
		};
		// The result never falls below 2, or 3 when a closer ends already in range with scale 0.
		// With base 20: a chaining COMBO gives 12 and a CLOSER in range gives 3.
		return Math.max(role == Role.CLOSER && scale == 0f ? 3 : 2, Math.round(base * scale));
	}

	/** Weigh a candidate by where it stands in the sequence. */
	public float bias(Role candidate, double dist, double reach) {
		boolean closing = dist <= reach + 1.5;
		return switch (last) {
			case COMBO -> landed && closing ? switch (candidate) {
				case STRIKE -> 2.5f;
				case HEAVY -> 1.3f;
				default -> 1f;
			} : (closing ? 1f : switch (candidate) {
				case CLOSER -> 3f;
				case STRIKE -> 1.5f;
				default -> 1f;
			});
			case CLOSER -> closing ? switch (candidate) {
				case COMBO -> 3f;
				case STRIKE -> 2f;
				case RANGED -> 0.4f;
				default -> 0.7f;
			} : 1f;
			case STRIKE -> landed && closing ? (candidate == Role.COMBO ? 1.5f : 1f)
				: (closing ? 1f : (candidate == Role.CLOSER ? 1.5f : 1f));
			case RANGED, HEAVY -> dist > reach + 3 ? switch (candidate) {
				case CLOSER -> 2.5f;
				case RANGED -> 0.6f;
				default -> 1f;
			} : (closing ? (candidate == Role.COMBO ? 1.5f : 1f) : 1f);
			case NONE -> 1f;
		};
	}

	/** Scale a raw weight onto the shared table, never below 1. */
	public int weigh(int raw, Role candidate, double dist, double reach) {
		// For example, raw 3 with bias 2.5 gives 75, and raw 0 still weighs 1.
		return Math.max(1, Math.round(raw * 10f * bias(candidate, dist, reach)));
	}
}
