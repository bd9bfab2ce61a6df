package com.jalberen.legendarybosses.entity.boss;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.NotchFx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Boss whose moves run on a per-move tick counter. Each tickX method returns true once its move
 * has finished.
 */
public class NotchEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

	/* ----------------------------------------------------------------- state */

	/** The anchor point a move grew from — the golem's feet, the room's centre. */
	private Vec3 moveAnchor;
	/**
	 * Set to the golem's horizontal direction toward the struck point.
	 */
	private Vec3 moveDir;
	/** The yaw Genesis locks the boss to. */
	private float cinemaYaw;
	/**
	 * Effects started by moves, such as golem ripples.
	 */
	private final List<Effect> effects = new ArrayList<>();
	/** The golem's impact spots, or the safe tiles of /fill. */
	private final List<Vec3> moveSpots = new ArrayList<>();

	private NotchFx nfx;

	/* ---------------------------------------------------------------- golem */

	private boolean tickIronGolem(ServerLevel level, LivingEntity target, int tick) {
		final int duration = 92;
		final int swingLeft = 54;
		final int swingRight = 68;

		if (tick == 0) {
			faceTowards(target);
			anim("conduct");
			final Vec3 struck = onGround(level, target.position());
			final Vec3 toward = horizontal(struck.subtract(position()));
			// A target standing on the boss gives no usable direction, so fall back to the boss's
			// own facing.
			final Vec3 fwd = toward.lengthSqr() < 1.0E-4 ? forward() : toward.normalize();
			// fwd turned 90 degrees in the horizontal plane.
			final Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x);
			moveDir = fwd;

			// Assemble behind the struck point.
			final Vec3 anchor = onGround(level, struck.subtract(fwd.scale(5.5)));
			moveAnchor = anchor;
			final Quaternionf face = DisplayFx.lookAlong(DisplayFx.vec(fwd));
			final BlockState iron = Blocks.IRON_BLOCK.defaultBlockState();

			for (int s = -1; s <= 1; s += 2) {
				nfx().part(iron, anchor, DisplayFx.vec(side.scale(s * 1.0)).add(0f, 1.6f, 0f),
						face, new Vector3f(1.4f, 3.2f, 1.4f), 4, duration);
			}
			nfx().part(iron, anchor, new Vector3f(0f, 4.7f, 0f), face,
					new Vector3f(4.6f, 3.0f, 2.4f), 14, duration);
			final Quaternionf toB = DisplayFx.lookAlong(DisplayFx.vec(fwd).negate());
			nfx().part(Blocks.CARVED_PUMPKIN.defaultBlockState(), anchor,
					new Vector3f(0f, 7.1f, 0f), toB, new Vector3f(1.9f, 1.9f, 1.9f), 32, duration);

			// Two arcs, two runes — one per arm.
			for (int s = -1; s <= 1; s += 2) {
				final Vec3 hand = anchor.add(side.scale(s * 2.9)).add(0.0, 5.8, 0.0);
				final Vec3 rune = onGround(level, struck.add(side.scale(s * 1.3)));
				final Vec3 arm = rune.subtract(hand);
				final int when = s < 0 ? swingLeft : swingRight;
				nfx().hingedBar(iron, hand, new Vector3f(0f, 1f, 0.15f).add(DisplayFx.vec(fwd.scale(0.2))),
						DisplayFx.vec(arm), 1.3f, (float) arm.length(), 22, when, 4, duration);
				moveSpots.add(rune);
			}
			level.playSound(null, BlockPos.containing(anchor),
					SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2f, 0.6f);
		}

		final Vec3 anchor = moveAnchor;
		if (tick == 4 || tick == 14 || tick == 22) {
			level.playSound(null, BlockPos.containing(anchor),
					SoundEvents.METAL_PLACE, SoundSource.HOSTILE, 2.5f, 0.6f);
			// The assembly heights 1, 3.5 and 5.5 follow the tick (tick / 4) and match the part
			// delays 4, 14 and 22.
			nfx().assemble(anchor.add(0, tick / 4.0, 0), 10, 4.0, 6);
			pulse(1);
		}
		if (tick == 32) {
			level.playSound(null, BlockPos.containing(anchor),
					SoundEvents.PUMPKIN_CARVE, SoundSource.HOSTILE, 2.5f, 0.5f);
			level.playSound(null, BlockPos.containing(anchor),
					SoundEvents.IRON_GOLEM_REPAIR, SoundSource.HOSTILE, 2.5f, 0.5f);
			for (ServerPlayer player : getBossBarPlayers()) {
				player.sendSystemMessage(Component.translatable("message.legendarybosses.notch.golem")
						.withStyle(ChatFormatting.RED, ChatFormatting.ITALIC));
			}
			// Mark each impact spot until its arm has landed.
			for (int i = 0; i < moveSpots.size(); i++) {
				// Each ring lasts until two ticks after its arm lands: the left arm lands at 58,
				// so 54 + 6 - 32 = 28 ticks from tick 32; the right arm lands at 72, so 42 ticks.
				nfx().staticRing(moveSpots.get(i), 2.8f,
						(i == 0 ? swingLeft : swingRight) + 6 - 32,
						Blocks.REDSTONE_BLOCK.defaultBlockState(), 0.18f);
			}
		}

		// The creak tells you which arc is coming.
		if (tick == swingLeft - 2 || tick == swingRight - 2) {
			level.playSound(null, BlockPos.containing(anchor),
					SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 3f, 0.5f);
		}
		for (int i = 0; i < moveSpots.size(); i++) {
			// Index 0 is the left arm because the s = -1 pass adds its rune first. Each arm lands
			// four ticks after its swing starts: 58 and 72.
			final int when = (i == 0 ? swingLeft : swingRight) + 4;
			if (tick != when) {
				continue;
			}
			final Vec3 rune = moveSpots.get(i);
			pulse(2);
			level.playSound(null, BlockPos.containing(rune),
					SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.5f, 0.6f);
			level.playSound(null, BlockPos.containing(rune),
					SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2.5f, 0.4f);
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
					Blocks.IRON_BLOCK.defaultBlockState()), rune.x, rune.y + 0.5, rune.z,
					50, 1.2, 0.4, 1.2, 0.2);
			nfx().cracks(rune, 12, 2.0, 5.0, 40);
			nfx().ring(rune, 0.5f, 5f, 6, NotchFx.WHITE, 0.35f);
			effects.add(new Ripple(rune, 5, 0.6f));
			for (LivingEntity victim : victims(new AABB(rune, rune).inflate(3.0, 2.5, 3.0))) {
				// The box is square; this turns it into a 3-block circle around the rune.
				if (horizontal(victim.position().subtract(rune)).length() <= 3.0
						&& strike(victim, 2.2f)) {
					knock(victim, horizontal(victim.position().subtract(rune)), 1.0, 1.0);
				}
			}
		}

		if (tick == duration - 4) {
			nfx().crumble(anchor.add(0, 4.5, 0), new BlockState[]{
					Blocks.IRON_BLOCK.defaultBlockState(),
					Blocks.CARVED_PUMPKIN.defaultBlockState()}, 30, 5.0, 26);
			level.playSound(null, BlockPos.containing(anchor),
					SoundEvents.IRON_GOLEM_DEATH, SoundSource.HOSTILE, 2.5f, 0.5f);
		}
		return tick >= duration;
	}

	/* ------------------------------------------------------------- fill */

	private boolean tickFill(ServerLevel level, int tick) {
		final int radius = 14;
		final int cell = 4;
		final int cast = 70;
		final int total = cast + 26;

		Vec3 anchor;
		if (tick == 0) {
			anim("channel");
			setNoGravity(true); // he rises above the ground to cast
			cinema(true);
			moveAnchor = onGround(level, position());
			anchor = moveAnchor;

			// State the rule before enforcing it.
			final Component command = Component.literal(
							"<Notch> /fill ~-14 ~ ~-14 ~14 ~3 ~14 minecraft:gold_block")
					.withStyle(ChatFormatting.GRAY);
			for (ServerPlayer player : getBossBarPlayers()) {
				player.sendSystemMessage(command);
				player.sendSystemMessage(Component.translatable(
								"message.legendarybosses.notch.fill_hint")
						.withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC));
			}
			nfx().groundSquare(anchor, radius, NotchFx.GOLD, 0.35f, cast + 20);
			nfx().gridSigil(anchor, 4.0f, cast + 10, NotchFx.GOLD);

			// Pick safe tiles away from the centre: three with several players, two alone.
			final int tiles = radius * 2 / cell;
			final int safe = getBossBarPlayers().size() > 1 ? 3 : 2;
			int guard = 0;
			// Gives up after 50 draws, so fewer safe tiles than asked for can come out. Equal tile
			// indices give equal centres, so contains() catches repeat draws.
			while (moveSpots.size() < safe && guard++ < 50) {
				final int ix = random.nextInt(tiles), iz = random.nextInt(tiles);
				final Vec3 centre = anchor.add(-radius + ix * cell + cell / 2.0, 0,
						-radius + iz * cell + cell / 2.0);
				// Skips the centre tile and its four edge neighbours, which lie 4 blocks out;
				// diagonal neighbours, at about 5.66, may be picked.
				if (horizontal(centre.subtract(anchor)).length() < 5.0
						|| moveSpots.contains(centre)) {
					continue;
				}
				moveSpots.add(centre);
				final Vec3 ground = onGround(level, centre);
				nfx().groundSquare(ground, cell / 2f - 0.2f, NotchFx.WHITE, 0.3f, cast + 6);
			}
			level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE,
					SoundSource.HOSTILE, 2.5f, 0.8f);
		}
		anchor = moveAnchor;

		// Rise four blocks above the anchor over the first 16 ticks.
		setPos(getX(), Mth.lerp(Math.min(1f, tick / 16f), getY(), anchor.y + 4.0), getZ());
		setDeltaMovement(Vec3.ZERO);
		fallDistance = 0f;

		// Mark the safe tiles with particles until the slam.
		if (tick < cast && tick % 6 == 0) {
			for (Vec3 spot : moveSpots) {
				tellParticles(level, ParticleTypes.END_ROD, spot.x,
						groundY(level, spot.x, spot.z, anchor.y) + 0.3, spot.z, 4, 1.2, 0.2, 1.2, 0.0);
			}
		}
		if (tick == 10 || tick == 30 || tick == 50) {
			// Ticks 10, 30 and 50 count 3, 2, 1; the bell pitch climbs 0.5, 0.65, 0.8.
			final int count = 3 - (tick - 10) / 20;
			for (ServerPlayer player : getBossBarPlayers()) {
				// Timings are sent before the text so that each title uses them: no fade-in, 18
				// ticks held, 4 ticks to fade out.
				player.connection.send(new ClientboundSetTitlesAnimationPacket(0, 18, 4));
				player.connection.send(new ClientboundSetSubtitleTextPacket(
						Component.literal("/fill").withStyle(ChatFormatting.GRAY)));
				player.connection.send(new ClientboundSetTitleTextPacket(
						Component.literal(String.valueOf(count)).withStyle(ChatFormatting.GOLD,
								ChatFormatting.BOLD)));
			}
			level.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(),
					SoundSource.HOSTILE, 3f, 0.5f + (3 - count) * 0.15f);
		}

		// Drop a gold slab onto every tile that isn't safe.
		if (tick == cast - 14) {
			for (int ix = 0; ix < radius * 2 / cell; ix++) {
				for (int iz = 0; iz < radius * 2 / cell; iz++) {
					final Vec3 centre = anchor.add(-radius + ix * cell + cell / 2.0, 0,
							-radius + iz * cell + cell / 2.0);
					if (isSafeTile(centre)) {
						continue;
					}
					final Quaternionf none = new Quaternionf();
					// The slab is dropped at tick 56 and moves for 14 ticks, so it reaches the
					// ground at tick 70, the same tick as the slam.
					vfx().block(NotchFx.GOLD, centre,
									DisplayFx.Pose.box(new Vector3f(0, 14f, 0), none,
											new Vector3f(0, 0, 0)))
							.key(1, DisplayFx.Pose.box(new Vector3f(0, 14f, 0), none,
											new Vector3f(cell, 1.5f, cell)), 6)
							.key(14, DisplayFx.Pose.box(new Vector3f(0, 0.75f, 0), none,
											new Vector3f(cell, 1.5f, cell)), 3)
							.key(40, DisplayFx.Pose.box(new Vector3f(0, 0, 0), none,
											new Vector3f(cell, 0, cell)), 8)
							.life(50);
				}
			}
			level.playSound(null, blockPosition(), SoundEvents.ANVIL_PLACE, SoundSource.HOSTILE, 2f, 0.5f);
		}
		if (tick == cast) {
			pulse(3);
			level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 3f, 0.4f);
			level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
					SoundSource.HOSTILE, 3f, 0.6f);
			for (LivingEntity victim : victims(new AABB(anchor, anchor).inflate(radius, 6.0, radius))) {
				// Safe tiles and anything higher than half a block above the boss's hover height
				// are spared.
				if (isSafeTile(victim.position()) || victim.getY() > anchor.y + 4.5) {
					continue;
				}
				if (strike(victim, 2.6f)) {
					victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 3));
					victim.setDeltaMovement(0.0, -0.5, 0.0);
					victim.hurtMarked = true;
				}
			}
			for (int i = 0; i < 12; i++) {
				final double x = anchor.x + (random.nextDouble() - 0.5) * radius * 2;
				final double z = anchor.z + (random.nextDouble() - 0.5) * radius * 2;
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, NotchFx.GOLD),
						x, anchor.y + 1.0, z, 12, 1.5, 0.3, 1.5, 0.2);
			}
		}
		if (tick == cast + 20) {
			cinema(false);
		}
		return tick >= total;
	}

	private boolean isSafeTile(Vec3 point) {
		for (Vec3 tile : moveSpots) {
			// The 2.0 half-width equals cell / 2, so a safe tile covers its whole 4x4 cell, edges
			// included. Height is ignored.
			if (Math.abs(point.x - tile.x) <= 2.0 && Math.abs(point.z - tile.z) <= 2.0) {
				return true;
			}
		}
		return false;
	}

	/* ---------------------------------------------------------- anvil rain */

	private boolean tickAnvilRain(ServerLevel level, LivingEntity target, int tick) {
		final int cycle = 20;

		if (tick == 0) {
			anim("raise");
			// Centre the checkerboards where the target is heading.
			moveAnchor = onGround(level, lead(target, 8.0));
			level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT,
					SoundSource.HOSTILE, 2f, 0.8f);
		}
		final Vec3 centre = moveAnchor;

		// Three waves: two alternating checkerboards, then a 3x3 on the target.
		for (int wave = 0; wave < 3; wave++) {
			final int at = wave * cycle;
			if (tick != at) {
				continue;
			}
			final List<Vec3> cells = new ArrayList<>();
			if (wave < 2) {
				for (int ix = -3; ix <= 3; ix++) {
					for (int iz = -3; iz <= 3; iz++) {
						// The & 1 test keeps negative sums right: (-1 & 1) == 1. Wave 0 takes the
						// 25 even cells of the 7x7 grid and wave 1 the 24 odd ones, so the two
						// waves never hit the same spot.
						if (((ix + iz) & 1) == wave) {
							cells.add(centre.add(ix * 2.0, 0, iz * 2.0));
						}
					}
				}
			} else {
				final Vec3 target2 = target.position();
				for (int ix = -1; ix <= 1; ix++) {
					for (int iz = -1; iz <= 1; iz++) {
						cells.add(target2.add(ix * 2.0, 0, iz * 2.0));
					}
				}
			}
			for (Vec3 cell : cells) {
				final Vec3 ground = onGround(level, cell);
				// A warning tile under each falling anvil.
				nfx().tile(ground, 1.9f, Blocks.RED_CONCRETE.defaultBlockState(),
						Blocks.ORANGE_CONCRETE.defaultBlockState(), cycle + 2);
				nfx().anvil(ground, 12f, cycle - 4, 1.8f);
			}
			final List<Vec3> landed = cells;
			// Each wave lands one cycle after it is shown, at ticks 20, 40 and 60; the move ends
			// six ticks after the last one.
			later(cycle, () -> anvilImpact(level, landed));
		}
		return tick >= cycle * 3 + 6;
	}

	private void anvilImpact(ServerLevel level, List<Vec3> cells) {
		pulse(1);
		final Set<Integer> struck = new HashSet<>();
		for (int i = 0; i < cells.size(); i++) {
			final Vec3 cell = cells.get(i);
			final Vec3 ground = onGround(level, cell);
			// Only every fourth cell plays a sound, at a random pitch.
			if (i % 4 == 0) {
				level.playSound(null, BlockPos.containing(ground), SoundEvents.ANVIL_LAND,
						SoundSource.HOSTILE, 1.6f, 0.6f + random.nextFloat() * 0.3f);
			}
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
					Blocks.ANVIL.defaultBlockState()), ground.x, ground.y + 0.3, ground.z,
					6, 0.6, 0.1, 0.6, 0.1);
			for (LivingEntity victim : victims(new AABB(ground.x - 1, ground.y - 0.5, ground.z - 1,
					ground.x + 1, ground.y + 3.0, ground.z + 1))) {
				// The set is per wave. The 2x2 boxes of neighbouring cells touch, so a victim
				// standing between cells is hit once, not once per cell.
				if (struck.add(victim.getId()) && strike(victim, 1.7f)) {
					victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2));
				}
			}
		}
	}

	/* ------------------------------------------------------ block genesis */

	private boolean tickGenesis(ServerLevel level, LivingEntity target, int tick) {
		final int swing = 36;
		final int impact = 40;
		final float reach = 17f;

		float yaw;
		if (tick == 0) {
			faceTowards(target);
			cinemaYaw = getYRot();
			anim("genesis");
			cinema(true);
			moveAnchor = onGround(level, position());
			yaw = cinemaYaw;
			// Undoes the lift /fill applies, so the swing starts on the ground.
			setPos(moveAnchor.x, moveAnchor.y, moveAnchor.z); // grounded for the swing
			setNoGravity(false);

			// Raise the giant pickaxe just behind the boss.
			final Vec3 session = moveAnchor.add(forward().scale(-0.6)).add(0, 1.2, 0);
			nfx().giantPickaxe(session, yaw, 0.9f, -25f, 92f, 26, swing, 4, 16);

			// A gold bar along the strike line warns of its reach.
			final Vec3 out = forward();
			final Quaternionf look = DisplayFx.lookAlong(DisplayFx.vec(out));
			final Vector3f pivot = new Vector3f(0f, 0.05f, 0f).add(DisplayFx.vec(out.scale(1.5)));
			// The bar grows to full reach by tick 16, holds, and shrinks back from the impact
			// tick; it is gone by tick 47.
			vfx().block(NotchFx.GOLD, moveAnchor,
							DisplayFx.Pose.bar(pivot, look, 3.8f, 0.05f, 0f))
					.key(2, DisplayFx.Pose.bar(pivot, look, 3.8f, 0.05f, reach), 14)
					.key(impact, DisplayFx.Pose.bar(pivot, look, 0f, 0.05f, reach), 6)
					.life(impact + 7);
			nfx().gridSigil(moveAnchor, 3.0f, impact + 10, NotchFx.GOLD);

			level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE,
					SoundSource.HOSTILE, 2.5f, 0.5f);
			for (ServerPlayer player : getBossBarPlayers()) {
				player.sendSystemMessage(Component.translatable("message.legendarybosses.notch.genesis")
						.withStyle(ChatFormatting.GOLD));
			}
		}
		yaw = cinemaYaw;
		lockYaw(yaw);
		getNavigation().stop();

		if (tick < swing && tick % 3 == 0) {
			level.playSound(null, blockPosition(), SoundEvents.STONE_PLACE, SoundSource.HOSTILE,
					1.5f, 0.6f + tick / 50f);
		}

		// The blade lands: cracks and walls along `out`, then everything in the strip is hit.
		if (tick == impact) {
			pulse(3);
			level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
					SoundSource.HOSTILE, 3f, 0.5f);
			level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE,
					3f, 0.4f);
			// Recomputed here, this matches the warning bar from tick 0 only because lockYaw holds
			// the rotation every tick in between.
			final Vec3 out = forward();
			final Vec3 across = right();
			// Steps 2, 4 ... 16: eight points. The column delay 2 + d / 3 grows from 2 to 7, so
			// the walls rise outward from the boss.
			for (int d = 2; d <= (int) reach; d += 2) {
				final Vec3 cell = onGround(level, moveAnchor.add(out.scale(d)));
				nfx().cracks(cell, 3, 1.0, 2.5, 40);
				groundBurst(level, cell, 4);
				// Walls rise at the split's edges.
				for (int side = -1; side <= 1; side += 2) {
					final Vec3 wall = onGround(level, cell.add(across.scale(side * 2.8)));
					nfx().column(wall, 1.0f, 2f + random.nextFloat() * 2f,
							wallBlock(), 2 + d / 3, 20, 6);
				}
			}
			final Set<Integer> struck = new HashSet<>();
			for (LivingEntity victim : victims(getBoundingBox().inflate(reach + 1, 4.0, reach + 1))) {
				final Vec3 rel = horizontal(victim.position().subtract(moveAnchor));
				final double along = rel.dot(out);
				final double aside = Math.abs(rel.dot(across));
				// The strip runs from 0.5 to 18 blocks ahead and is 2.5 blocks wide on each side,
				// plus half the victim's width.
				if (along > 0.5 && along < reach + 1 && aside < 2.5 + victim.getBbWidth() * 0.5
						&& struck.add(victim.getId()) && strike(victim, 3.0f)) {
					// Throws the victim sideways, away from the strike line; one exactly on the
					// line goes toward +across.
					victim.setDeltaMovement(across.scale(rel.dot(across) >= 0 ? 0.8 : -0.8)
							.add(0, 0.9, 0));
					victim.hurtMarked = true;
					nfx().sparks(victim.position().add(0, 1, 0), 10, 1.6, 8);
				}
			}
		}
		if (tick == impact + 16) {
			cinema(false);
		}
		return tick >= impact + 22;
	}
}
