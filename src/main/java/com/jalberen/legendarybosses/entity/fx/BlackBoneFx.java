package com.jalberen.legendarybosses.entity.fx;

import com.jalberen.legendarybosses.particle.NaeusFxOptions;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The effects for Blackbone.
 *
 * Most calls are sent to nearby players as a {@link NaeusFxOptions}
 * particle: the effect {@code kind} selects the client effect, the
 * parameter slots depend on that kind, and the ramp is one of the
 * constants below.
 *
 * {@link #flungSword}, {@link #debris} and {@link #boulder} build
 * display entities through {@link DisplayFx}; {@link #raw()} exposes it.
 */
public final class BlackBoneFx {

	/**
	 * Ramp ids passed in the rampTicks slot. The default overloads pass 4 (LAVA) and chips passes
	 * 7 (BEDROCK).
	 */
	public static final int LAVA = 4;
	public static final int EMBER = 5;
	public static final int ASH = 6;
	public static final int BEDROCK = 7;
	public static final int STEEL = 8;
	public static final int WITHER = 9;
	/** Height of the sword's pose above its offset, per unit of scale. */
	private static final float TIP = 0.6f;
	/** Distance within which players receive the effects. */
	private static final double RANGE = 96.0;

	private final DisplayFx fx;
	private final RandomSource random;
	/** The owner's entity id, sent with every effect. */
	private final int owner;

	public BlackBoneFx(DisplayFx fx, RandomSource random, int ownerId) {
		this.fx = fx;
		this.random = random;
		this.owner = ownerId;
	}

	public DisplayFx raw() { return fx; }

	private void send(Vec3 anchor, NaeusFxOptions.Kind kind, int rampTicks,
	                  float p0, float p1, float p2, float p3,
	                  float p4, float p5, float p6, float p7) {
		// One options object is shared by every player it goes to, and each one carries the owner
		// id.
		NaeusFxOptions opt = new NaeusFxOptions(kind, rampTicks, owner,
			p0, p1, p2, p3, p4, p5, p6, p7);
		ServerLevel lvl = fx.level();
		for (ServerPlayer p : lvl.players()) {
			// This is a strict squared test measured from the anchor, not the owner, so a player
			// exactly 96 blocks away gets nothing.
			if (p.distanceToSqr(anchor) < RANGE * RANGE)
				lvl.sendParticles(p, opt, true, anchor.x, anchor.y, anchor.z, 1, 0, 0, 0, 0);
		}
	}

	/** Sends a cancel effect at the anchor. */
	public void cancel(Vec3 anchor) {
		send(anchor, NaeusFxOptions.Kind.CANCEL, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	// ── one melee stroke ──
	/** A slash arc with an explicit ramp. */
	public void slashArc(Vec3 center, float towardYawDeg, float reachDeg, float length,
	                     float pedalDeg, float spanDeg, int windupTicks, int lifeTicks,
	                     float arcWidth, int rampTicks) {
		send(center, NaeusFxOptions.Kind.ARC, rampTicks,
			towardYawDeg, reachDeg, length, pedalDeg, spanDeg, windupTicks, lifeTicks, arcWidth);
	}

	public void slashArc(Vec3 center, float towardYawDeg, float reachDeg, float length,
	                     float pedalDeg, float spanDeg, int windupTicks, int lifeTicks, float arcWidth) {
		slashArc(center, towardYawDeg, reachDeg, length, pedalDeg, spanDeg, windupTicks, lifeTicks, arcWidth, LAVA);
	}

	// ── earth / lava / embers ──
	/** Radial cracks on the ground. */
	public void cracks(Vec3 center, int count, double minLen, double maxLen, int windupTicks, int rampTicks) {
		// count and windupTicks travel as floats in the parameter slots.
		send(center, NaeusFxOptions.Kind.CRACKS, rampTicks, count, (float) minLen, (float) maxLen, windupTicks, 0, 0, 0, 0);
	}

	/** A fissure from {@code center} along {@code dir}. */
	public void fissure(Vec3 center, Vec3 dir, float length, int gapDelay, int growTicks, int coolTicks, int rampTicks) {
		// dir is normalized before y is dropped, so a tilted dir sends a shortened horizontal
		// pair: (1, 1, 0) gives x ≈ 0.707.
		Vec3 d = dir.normalize();
		send(center, NaeusFxOptions.Kind.FISSURE, rampTicks, (float) d.x, (float) d.z, length, gapDelay, growTicks, coolTicks, 0, 0);
	}

	/** A rising column with an explicit ramp. */
	public void column(Vec3 base, float height, float width, int life, int rampTicks) {
		send(base, NaeusFxOptions.Kind.COLUMN, rampTicks, height, width, life, 0, 0, 0, 0, 0);
	}

	/** A burst of sparks with an explicit ramp. */
	public void burst(Vec3 anchor, int count, double spread, int life, int rampTicks) {
		send(anchor, NaeusFxOptions.Kind.SPARKS, rampTicks, count, (float) spread, life, 0.4f, 0, 0, 0, 0);
	}

	/** The sword thrown as an item display on an arc to {@code groundTarget},
	 * spinning on the way. {@code towardMobYaw} turns the blade;
	 * {@code flightTicks} sets the fly time; {@code groundTicks} the
	 * display's life. */
	public DisplayFx.Handle flungSword(ItemStack blade, Vec3 start, Vec3 groundTarget,
	                                   float towardMobYaw, int flightTicks, int groundTicks) {
		float scale = 1.9f;
		Vec3 rel = groundTarget.subtract(start);
		DisplayFx.Handle disp = fx.item(blade, start, poseAt(Vec3.ZERO, towardMobYaw, 0, scale), "none");
		int frames = 4;
		for (int i = 1; i <= frames; i++) {
			float t = (float) i / frames;
			// The arc peaks at 2.2 blocks when t is 0.5 and returns to 0 at t = 1. Across the
			// frames it is 1.65, 2.2, 1.65 and 0, so the last frame lands exactly on groundTarget.
			double arc = 8.8 * t * (1f - t);
			Vec3 pos = new Vec3(rel.x * t, rel.y * t + arc, rel.z * t);
			// Spin runs 75°, 150° and 225°, then the final frame sets 160° for the landed pose
			// instead of continuing to 300°.
			float spin = i == frames ? 160f : 300f * t;
			// Keys start at 1 + flightTicks·(i−1)/4 using integer division. With flightTicks 20
			// they start at 1, 6, 11 and 16, each lasting 5 ticks.
			disp.key(1 + flightTicks * (i - 1) / frames, poseAt(pos, towardMobYaw, spin, scale),
				Math.max(1, flightTicks / frames));
		}
		return disp.life(groundTicks);
	}

	private static DisplayFx.Pose poseAt(Vec3 offset, float towardMobYaw, float bladeSpin, float scale) {
		float modelYaw = (float) Math.toRadians(-towardMobYaw);
		// Yaw (the mob yaw negated) is applied first, then a 315° Z tilt plus spin in the turned
		// frame.
		Quaternionf rot = new Quaternionf().rotateY(modelYaw)
			.rotateZ((float) Math.toRadians(315.0 + bladeSpin));
		// The pose is lifted TIP × scale, which is 1.14 blocks at scale 1.9.
		return DisplayFx.Pose.at(DisplayFx.vec(offset).add(0, scale * TIP, 0), rot, scale);
	}

	// ── the rest of the magic vocabulary ──
	/** A ring from {@code startR} to {@code endR} over {@code durTicks}. */
	public void ring(Vec3 center, float startR, float endR, int durTicks, int rampTicks, float thickness) {
		send(center, NaeusFxOptions.Kind.RING, rampTicks, startR, endR, durTicks, 0, thickness, 0, 0, 0);
	}

	/** A ground ring marking {@code radius}. */
	public void mark(Vec3 center, float radius, int life, int rampTicks) {
		// The ring grows from a fifth of radius to radius over 6 ticks. The fourth slot carries
		// life − 12, floored at 1. For radius 5 and life 40 it grows from 1 to 5, and the slot is
		// 28.
		send(center, NaeusFxOptions.Kind.RING, rampTicks, radius * 0.2f, radius, 6, Math.max(1, life - 12), 0.12f, 0, 0, 0);
	}

	/** Same fracture network as {@link #cracks}, at the default ramp. */
	public void cracks(Vec3 center, int count, double minLen, double maxLen, int windupTicks) {
		cracks(center, count, minLen, maxLen, windupTicks, LAVA);
	}

	/** Same fissure as {@link #fissure}, at the default ramp. */
	public void fissure(Vec3 center, Vec3 dir, float length, int gapDelay, int growTicks, int coolTicks) {
		fissure(center, dir, length, gapDelay, growTicks, coolTicks, LAVA);
	}

	/** Scattered sparks. */
	public void sparks(Vec3 center, int count, double spread, int lifeTicks) {
		send(center, NaeusFxOptions.Kind.SPARKS, LAVA, count, (float) spread, lifeTicks, 0.3f, 0, 0, 0, 0);
	}

	/** Sparks on the bedrock ramp. */
	public void chips(Vec3 center, int count, double spread, int lifeTicks) {
		send(center, NaeusFxOptions.Kind.SPARKS, BEDROCK, count, (float) spread, lifeTicks, 0.6f, 0, 0, 0, 0);
	}

	/** A rising column at the default ramp. */
	public void lavaColumn(Vec3 base, float height, float width, int life) {
		send(base, NaeusFxOptions.Kind.COLUMN, LAVA, height, width, life, 0, 0, 0, 0, 0);
	}

	/** A block display flung along {@code launchVel} under gravity,
	 * tumbling at a random rate. */
	public void debris(Vec3 anchor, Vec3 launchVel, BlockState block,
	                   float size, int aliveTicks) {
		Vector3f s = new Vector3f(size, size, size);
		// Each tumble rate falls within ±0.25 radians per tick of elapsed time.
		float rotX = (random.nextFloat() - 0.5f) * 0.5f;
		float rotY = (random.nextFloat() - 0.5f) * 0.5f;
		Quaternionf none = new Quaternionf();
		DisplayFx.Handle d = fx.block(block, anchor,
				DisplayFx.Pose.box(new Vector3f(), none, s))
			.life(aliveTicks + 1);
		int frames = 4;
		for (int i = 1; i <= frames; i++) {
			// at is the elapsed tick count at each frame. Height is vy·at − 0.03·at², so vy 0.5 at
			// tick 20 gives 10 − 12 = −2.
			int at = aliveTicks * i / frames;
			Vector3f pos = new Vector3f((float) launchVel.x * at,
				(float) launchVel.y * at - 0.03f * at * at,
				(float) launchVel.z * at);
			Quaternionf spin = new Quaternionf().rotateX(rotX * at).rotateY(rotY * at);
			// With aliveTicks 20, keys start at 1, 6, 11 and 16 and last 5 ticks. The last one
			// reaches tick 21, which matches the aliveTicks + 1 life.
			d.key(at - aliveTicks / frames + 1,
				DisplayFx.Pose.box(pos, spin, s), aliveTicks / frames);
		}
	}

	/** A randomly turned bedrock block display at {@code anchor},
	 * living {@code lifeTicks}. */
	public DisplayFx.Handle boulder(Vec3 anchor, float size, int lifeTicks) {
		Quaternionf rot = new Quaternionf()
			.rotateY(random.nextFloat() * 6.28f)
			.rotateX(0.4f);
		return fx.block(Blocks.BEDROCK.defaultBlockState(), anchor,
				DisplayFx.Pose.box(new Vector3f(), rot, new Vector3f(size, size, size)))
			.life(lifeTicks);
	}
}
