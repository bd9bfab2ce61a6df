package com.jalberen.legendarybosses.entity.boss;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Legend Execution — the shared finishing sequence for bosses.
 *
 * It covers the finisher check during an opening, the capped
 * finishing damage, the freeze → knockback hurl → slam-down
 * sequence and the optional retaliation. A boss voices it with
 * one {@link Tier}.
 */
public final class LegendExecution {

	public static final int TICKS = 46;
	/** Frozen in the air before the hurl. */
	public static final int FREEZE = 6;
	public static final int CINEMA_OFF = FREEZE + 22;
	/** Minimum multiplier on the finishing damage. */
	public static final float OPEN_DAMAGE = 1.5f;

	/** A boss's voice on the execution — the window, the multiplier,
	 * the cap (as a share of its max HP), and — the Herobrine/Notch
	 * shape — whether it retaliates. */
	public static final class Tier {
		public final int window;
		public final float multiplier;
		public final float maxShare;
		public final boolean retaliates;

		public Tier(int window, float multiplier, float maxShare, boolean retaliates) {
			this.window = window;
			this.multiplier = multiplier;
			this.maxShare = maxShare;
			this.retaliates = retaliates;
		}

		public static final Tier ENTITY_303 = new Tier(70, 3.0f, 0.05f, false);
		public static final Tier NULL = new Tier(60, 3.0f, 0.045f, false);
		public static final Tier NAEUS = new Tier(55, 2.75f, 0.04f, false);
		public static final Tier BLACKBONE = new Tier(50, 2.5f, 0.04f, false);
		public static final Tier HEROBRINE = new Tier(45, 2.5f, 0.035f, true);
		public static final Tier NOTCH = new Tier(40, 2.25f, 0.03f, true);
	}

	private final Mob boss;
	public final Tier tier;

	private boolean used;
	private Player executioner;
	private boolean landed;

	public LegendExecution(Mob boss, Tier tier) {
		this.boss = boss;
		this.tier = tier;
	}

	/** Re-arm the finisher for a new opening. */
	public void open() {
		this.used = false;
	}

	/**
	 * If this strike is a direct player swing during the opening, at
	 * least 2 ticks in, and the finisher isn't used yet, return that
	 * player; otherwise null.
	 */
	public Player finisher(DamageSource source, boolean opening, int openTick) {
		// used is cleared only by open(), so each opening allows one finisher, and ticks 0 and 1
		// of it never qualify.
		if (!opening || this.used || openTick < 2) return null;
		if (!source.is(DamageTypes.PLAYER_ATTACK)) return null;
		// The player must be both cause and direct entity, so a projectile the player fired does
		// not count.
		return (source.getEntity() instanceof Player p && source.getDirectEntity() == p) ? p : null;
	}

	/** The capped finishing damage. */
	public float finishingDamage(float dmg) {
		// The cap is a share of max HP, but the 1.5× floor wins over it. Notch tier, 1000 max HP:
		// dmg 20 gives min(45, 30) = 30; dmg 40 gives min(90, 30) = 30, so the floor of 60
		// applies.
		return Math.max(dmg * OPEN_DAMAGE, Math.min(dmg * tier.multiplier, boss.getMaxHealth() * tier.maxShare));
	}

	/** Start the sequence for this executioner. */
	public void begin(Player executioner) {
		this.used = true;
		this.executioner = executioner;
		// landed is cleared so the landing in tick() fires once per sequence.
		this.landed = false;
	}

	/** Release the executioner (call when the sequence ends). */
	public void end() {
		this.executioner = null;
	}

	/** The boss's horizontal direction away from the executioner —
	 * falls back to its own facing when there is no executioner or no
	 * horizontal offset. */
	public Vec3 away() {
		Vec3 a = executioner != null
			? boss.position().subtract(executioner.position())
			: Vec3.ZERO;
		a = new Vec3(a.x, 0, a.z);
		// Below 0.01 blocks of horizontal offset (1e-4 squared) the boss's facing is used instead.
		// Yaw 0 gives (0, 0, -1).
		if (a.lengthSqr() < 1.0E-4) {
			float yr = boss.getYRot() * ((float) Math.PI / 180f);
			return new Vec3(Math.sin(yr), 0, -Math.cos(yr));
		}
		return a.normalize();
	}

	/** Advance the sequence one tick. Freezes, hurls, then holds for
	 * the landing — reporting each phase to the caller. */
	public Step tick(ServerLevel level, int k) {
		// Ticks 0 to 5 hold the boss motionless with gravity off.
		if (k < FREEZE) {
			boss.setNoGravity(true);
			boss.setDeltaMovement(Vec3.ZERO);
			return Step.FREEZE;
		}
		if (k == FREEZE) {
			Vec3 away = away();
			boss.setNoGravity(false);
			// A grounded boss gets a 0.35 hop; an airborne one is driven down at 1.3 per tick.
			boss.setDeltaMovement(away.x * 0.9, boss.onGround() ? 0.35 : -1.3, away.z * 0.9);
			// Flags the new motion so it is sent to clients.
			boss.hasImpulse = true;
			level.playSound(null, boss.blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
				SoundSource.HOSTILE, 1.5f, 0.5f);
			return Step.HURL;
		}
		// Hurled — land on the floor, or force-land by the last beat
		// so the drop always resolves.
		if (!landed && ((k > FREEZE + 1 && boss.onGround()) || k >= FREEZE + 12)) {
			landed = true;
			boss.setDeltaMovement(Vec3.ZERO);
			level.playSound(null, boss.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
				SoundSource.HOSTILE, 1.4f, 0.7f);
			level.playSound(null, boss.blockPosition(), SoundEvents.ANVIL_LAND,
				SoundSource.HOSTILE, 1.2f, 0.4f);
			return Step.LANDED;
		}
		return landed ? Step.DOWN : Step.FALLING;
	}

	/** The boss's animation beat as it goes down. */
	public enum Step { FREEZE, HURL, FALLING, LANDED, DOWN }

	/** Retaliating tiers (Herobrine/Notch) push every harmable entity
	 * in range outward and up. */
	public void retaliate(ServerLevel level, double hitR, Predicate<LivingEntity> canHarm) {
		if (!tier.retaliates) return;
		level.playSound(null, boss.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
			SoundSource.HOSTILE, 1.2f, 1.2f);
		for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class,
			boss.getBoundingBox().inflate(hitR), canHarm)) {
			Vec3 out = t.position().subtract(boss.position());
			out = new Vec3(out.x, 0, out.z);
			// An entity on the boss's centre is pushed along away() instead.
			out = out.lengthSqr() < 1.0E-4 ? away() : out.normalize();
			t.setDeltaMovement(out.x * 1.4, 0.5, out.z * 1.4);
			// Marks the new velocity so players receive it.
			t.hurtMarked = true;
		}
	}
}
