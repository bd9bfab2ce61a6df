package com.jalberen.legendarybosses.item;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Corruption stacks, kept in the target's persistent data with a rolling timer.
 * Reaching {@code MAX_STACKS} before the timer runs out detonates the stacks into
 * a fiery burst that hurts and ignites everything nearby.
 */
public final class Corruption {
	private Corruption() {
	}

	/** Stack count at which the burst fires. */
	public static final int MAX_STACKS = 3;
	/** The burst hits for this fraction of the wielder's attack. */
	public static final float BURST_SHARE = 0.6f;

	/** Ticks a stack survives without another one being added. */
	private static final int STACK_TICKS = 100;
	private static final double BURST_RADIUS = 3.0;
	private static final String STACKS = "legendarybosses.corrupt";
	private static final String UNTIL = "legendarybosses.corruptUntil";
	/** Red dust used for both the stack and the burst particles. */
	private static final DustParticleOptions RED =
			new DustParticleOptions(new Vector3f(0.85f, 0.05f, 0.1f), 1.2f);

	/**
	 * Adds one Corruption stack to {@code target} and refreshes the timer,
	 * firing the burst if that was the {@value #MAX_STACKS}th.
	 */
	public static void add(LivingEntity target, ServerPlayer owner) {
		// Dead or unhittable targets gain nothing, and any stacks they already carry are left
		// untouched.
		if (!target.isAlive() || !GearTasks.canHit(owner, target)) return;
		ServerLevel level = owner.serverLevel();
		long now = level.getGameTime();
		CompoundTag data = target.getPersistentData();
		// A lapsed or absent timer starts the count over. Missing keys read as 0, so a fresh
		// target begins at one stack. If a stack lands at tick 1000, the next hit must land before
		// tick 1100 to count.
		int stacks = data.getLong(UNTIL) > now ? data.getInt(STACKS) : 0;
		stacks++;
		Vec3 at = target.position().add(0, target.getBbHeight() * 0.6, 0);
		if (stacks < MAX_STACKS) {
			data.putInt(STACKS, stacks);
			// Every stack below the cap pushes the expiry out again, so steady hits keep the
			// stacks alive indefinitely.
			data.putLong(UNTIL, now + STACK_TICKS);
			// More sparks with each stack.
			level.sendParticles(RED, at.x, at.y, at.z, 6 * stacks,
					target.getBbWidth() * 0.4, 0.3, target.getBbWidth() * 0.4, 0);
			level.sendParticles(ParticleTypes.CRIMSON_SPORE, at.x, at.y, at.z, 8, 0.3, 0.3, 0.3, 0.02);
			return;
		}
		// Both keys are cleared before the burst, so the next hit on this target starts again at
		// one.
		data.remove(STACKS);
		data.remove(UNTIL);
		burst(level, owner, target);
	}

	/**
	 * The stacks detonate: flame, lava and red particles on the victim, and
	 * everything hit within the radius is set on fire.
	 */
	private static void burst(ServerLevel level, ServerPlayer owner, LivingEntity center) {
		Vec3 at = center.position().add(0, center.getBbHeight() * 0.5, 0);
		// Damage is worked out once per burst: an attack of 10 gives 6 to every victim.
		float damage = GearTasks.attack(owner) * BURST_SHARE;
		// The detonation: flame mass, lava popping, red sparks, a smoke crown.
		level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 40, 1.2, 0.6, 1.2, 0.08);
		level.sendParticles(ParticleTypes.LAVA, at.x, at.y, at.z, 8, 0.6, 0.3, 0.6, 0);
		level.sendParticles(RED, at.x, at.y, at.z, 30, 1.4, 0.8, 1.4, 0);
		level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 12, 0.8, 0.5, 0.8, 0.02);
		level.playSound(null, center.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS,
				1.2f, 0.6f);
		level.playSound(null, center.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.8f, 0.5f);
		// The radius widens the victim's own box by 3 blocks on each side, so a larger victim
		// reaches farther.
		for (LivingEntity victim : GearTasks.targets(owner, center.getBoundingBox().inflate(BURST_RADIUS))) {
			if (GearTasks.hit(owner, victim, damage)) victim.igniteForSeconds(3);
		}
	}
}
