package com.jalberen.legendarybosses.entity.boss;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.NotchFx;
import com.jalberen.legendarybosses.event.CreationBlocks;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;

public class NotchEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

	/**
	 * chooseMove compares phase.ordinal() with each move's minPhase, so this declaration order
	 * ranks the phases; reordering them changes which moves each phase can pick.
	 */
	public enum Phase {
		CREATOR,
		ARCHITECT,
		CREATIVE
	}

	private static final DustParticleOptions GOLD_DUST = new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.25F), 1.4F);
	private static final DustParticleOptions RED_DUST = new DustParticleOptions(new Vector3f(1.0F, 0.1F, 0.05F), 1.2F);

	@Override
	public void aiStep() {
		super.aiStep();
		if (!(level() instanceof ServerLevel level) || isDeadOrDying()) return;
		// the creator walks in on the first tick the server runs
		if (!playedEntrance) {
			playedEntrance = true;
			startMove(Move.INTRO, getTarget());
		}
		LivingEntity target = getTarget();
		if (target != null) trackTargetVelocity(target);
		if (currentMove == null) {
			boolean flying = creative();
			// setNoGravity is only called when the state actually changes.
			if (isNoGravity() != flying) setNoGravity(flying);
			// don't let a forgotten spawn cloak leave him invisible
			if (isInvisible() && !hasEffect(MobEffects.INVISIBILITY))
				setInvisible(false);
		}
		vfx().tick();
		tickEffects(level);
		tickCreativeShield(level);
		// Every cooldown ticks down each tick, during moves too, and never goes below 0.
		moveCooldowns.replaceAll((m, t) -> Math.max(0, t - 1));
		if (flightAbilityCooldown > 0) flightAbilityCooldown--;
		if (gearAbilityCooldown > 0) gearAbilityCooldown--;
		checkPhaseThresholds();
		tickHotbarPassive(level);
		tickStuckWatch(level, target);
		if (currentMove != null) {
			tickCurrentMove(level);
		} else if (!directorHold && target != null && target.isAlive()) {
			// The countdown runs only while idle with a live target, and it may go below zero.
			// finishMove or the 4-tick retry sets it again.
			if (--recoveryTicks <= 0) chooseMove(target);
		}
		// gold specks around him; wax sparks in creative, red dust as architect
		if (!isInvisible() && tickCount % 5 == 0) {
			level.sendParticles(GOLD_DUST, getX(), getY() + 0.8 + random.nextDouble() * 0.9,
					getZ(), 1, 0.35, 0.4, 0.35, 0);
			if (creative())
				level.sendParticles(ParticleTypes.WAX_ON, getX(), getY() + 1.0, getZ(),
						2, 0.7, 0.5, 0.7, 0.02);
			else if (getPhase() == Phase.ARCHITECT)
				level.sendParticles(RED_DUST, getX(), getY() + 0.8, getZ(), 1, 0.9, 0.2, 0.9, 0);
		}
		// Flight and gear watches apply only to players in neither creative nor spectator.
		// Otherwise suspicion resets.
		if (getTarget() instanceof ServerPlayer watched
				&& !watched.isCreative() && !watched.isSpectator()) {
			tickFlightWatch(watched);
			tickGearWatch(watched);
		} else {
			flightSuspicionTicks = 0;
		}
	}

	/** In creative, every 50 ticks he throws a random hotbar block at each nearby player, unless a set piece is running. */
	private void tickHotbarPassive(ServerLevel level) {
		// Reads as !creative() || (currentMove != null && currentMove.setPiece()). The timer only
		// counts down in creative outside set pieces.
		if (!creative() || currentMove != null && currentMove.setPiece()) return;
		if (--hotbarShotTimer > 0) return;
		hotbarShotTimer = 50;
		for (ServerPlayer player : getBossBarPlayers()) {
			if (player.isCreative() || player.isSpectator() || player.distanceTo(this) >= 28) continue;
			launchHotbarBlock(level, random.nextInt(HOTBAR.length), player, 10, false);
		}
	}

	/** Closes in on the target between moves; in creative he flies after it. */
	private final class ApproachGoal extends Goal {
		ApproachGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

		@Override public boolean canUse() {
			LivingEntity target = getTarget();
			// The approach yields whenever a move runs or the director holds him.
			return target != null && target.isAlive() && currentMove == null && !directorHold;
		}
		@Override public boolean canContinueToUse() { return canUse(); }
		@Override public boolean requiresUpdateEveryTick() { return true; }
		@Override public void stop() { getNavigation().stop(); }
		@Override public void tick() {
			LivingEntity target = getTarget();
			if (target == null) return;
			getLookControl().setLookAt(target, 30, 30);
			double dist = distanceTo(target);
			if (creative()) {
				getNavigation().stop();
				Vec3 to = horizontal(target.position().subtract(position()));
				// He holds position inside 3 blocks. Otherwise the step is min(0.7,
				// (dist-2.5)*0.25): 0.375 at dist 4, capped at 0.7 from dist 5.3. The length check
				// avoids normalizing a near-zero vector.
				Vec3 desired = dist < 3 || to.lengthSqr() < 1.0E-4 ? position()
						: position().add(to.normalize().scale(Math.min(0.7, (dist - 2.5) * 0.25)));
				// stay a little above the ground below him, but not far above the target
				double floor = floorBelow((ServerLevel) level(), getX(), getY(), getZ(), 40);
				// He stays at least 2 above the floor but at most 4 above the target. With floor
				// 60 and target at 55, max(62, 56) gives 62, then the cap gives 59, so the cap
				// wins. A NaN floor falls back to one above the target.
				double y = Double.isNaN(floor) ? target.getY() + 1
						: Math.max(floor + 2, target.getY() + 1);
				y = Math.min(y, target.getY() + 4);
				// Horizontal speed is the whole step, while vertical speed closes 15% of the
				// height gap each tick.
				setDeltaMovement(new Vec3(desired.x - getX(), (y - getY()) * 0.15,
						desired.z - getZ()));
				turnToward(target, 30.0F);
			} else if (dist < 2.8) {
				getNavigation().stop();
			} else {
				getNavigation().moveTo(target, dist > 8 ? 1.45 : 1.1);
			}
		}
	}

	// ============ moves ============

	/** Ticks left before each move can be chosen again. */
	private final EnumMap<Move, Integer> moveCooldowns = new EnumMap<>(Move.class);
	private Move currentMove;
	private Move lastMove;
	private Move chainNext;
	private final CombatFlow flow = new CombatFlow();

	private final LegendExecution execution = new LegendExecution(this, LegendExecution.Tier.NOTCH);

	// per-move scratch state
	private int moveTick;
	private LivingEntity moveTarget;
	private Vec3 moveAnchor, moveDest, moveDir;
	/** A recovery window between moves. */
	private int recoveryTicks = 40;
	private int hotbarShotTimer = 50;
	/** Block positions the current move is working on. */
	private final List<BlockPos> moveBlocks = new ArrayList<>();
	private final List<Vec3> moveSpots = new ArrayList<>();
	private NotchFx nfx;
	private boolean playedEntrance;
	private boolean directorHold;
	private int flightSuspicionTicks;
	private int flightAbilityCooldown;
	private int gearAbilityCooldown;

	private static final String[] HELD_ANIMS =
			{"raise", "channel", "conduct", "leap", "surf", "broken", "executed"};

	private void chooseMove(LivingEntity target) {
		double dist = distanceTo(target);
		Phase phase = getPhase();
		List<Move> options = new ArrayList<>();
		int weightTotal = 0;
		for (Move move : Move.values()) {
			if (move.weight <= 0 || phase.ordinal() < move.minPhase || cooldown(move) > 0) continue;
			if (dist < move.minRange || dist > move.maxRange) continue;
			// don't fire projectiles through a wall
			if ((move == Move.HOTBAR_VOLLEY || move == Move.PICK_BLOCK || move == Move.TNT_CANNON)
					&& !hasLineOfSight(target)) continue;
			options.add(move);
			weightTotal += move.weight;
		}
		// never the same trick twice in a row, where there's a choice to make
		if (options.size() > 1 && options.remove(lastMove)) weightTotal -= lastMove.weight;
		// With nothing eligible he retries in 4 ticks rather than waiting a full recovery.
		if (options.isEmpty()) { recoveryTicks = 4; return; }
		// the combat flow reweighs each candidate by its role and the distance to the target
		int[] weights = new int[options.size()];
		int total = 0;
		for (int i = 0; i < weights.length; i++) {
			Move move = options.get(i);
			weights[i] = flow.weigh(move.weight, role(move), dist, Move.PICK_COMBO.maxRange);
			total += weights[i];
		}
		// Weighted draw: with weights 3 and 1, a pick of 0 to 2 selects the first and 3 selects
		// the second. Random.nextInt needs a positive total, so at least one weight must be above
		// zero.
		int pick = random.nextInt(total);
		for (int i = 0; i < weights.length; i++) {
			pick -= weights[i];
			if (pick < 0) { startMove(options.get(i), target); return; }
		}
	}

	private int cooldown(Move move) { return moveCooldowns.getOrDefault(move, 0); }

	private void startMove(Move move, LivingEntity target) {
		currentMove = move;
		lastMove = move;
		moveTick = 0;
		moveTarget = target;
		moveAnchor = moveDest = moveDir = null;
		moveBlocks.clear();
		moveSpots.clear();
		// The cooldown starts when the move starts, so it also runs down during the move itself.
		moveCooldowns.put(move, move.cooldown);
		flow.start(target);
		getNavigation().stop();
		// A move with no nameKey is never announced.
		if (move.nameKey != null && LBConfig.SHOW_MOVE_NAMES.get()) announce(move.nameKey);
	}

	/** Shows the move's name in the action bar of every player on the boss bar. */
	private void announce(String nameKey) {
		ChatFormatting color = switch (getPhase()) {
			case CREATOR -> ChatFormatting.GOLD;
			case ARCHITECT -> ChatFormatting.RED;
			case CREATIVE -> ChatFormatting.YELLOW;
		};
		Component text = Component.literal("« ")
				.append(Component.translatable("move.legendarybosses.notch." + nameKey)).append(" »")
				.withStyle(color, ChatFormatting.BOLD);
		for (ServerPlayer player : getBossBarPlayers())
			player.displayClientMessage(text, true);
	}

	private void tickCurrentMove(ServerLevel level) {
		LivingEntity target = moveTarget;
		// Targetless moves keep running with a dead or missing target, and target may be null in
		// them.
		if (!currentMove.targetless() && (target == null || !target.isAlive() || target.isRemoved())) {
			finishMove(level);
			return;
		}
		// a move may start another one from inside its tick; only advance the one that ran
		Move running = currentMove;
		boolean done = switch (currentMove) {
			case PICK_COMBO -> tickPickCombo(level, target, moveTick);
			case BLOCK_SURF -> tickBlockSurf(level, target, moveTick);
			case PILLAR_WAVE -> tickPillarWave(level, target, moveTick);
			case GENESIS_SLAM -> tickGenesisSlam(level, target, moveTick);
			case BUILD_CAGE -> tickCage(level, target, moveTick);
			case HOTBAR_VOLLEY -> tickHotbarVolley(level, target, moveTick);
			case PISTON_CRUSH -> tickPistonCrush(level, target, moveTick);
			case TNT_CANNON -> tickTntCannon(level, target, moveTick);
			case DISPENSERS -> tickDispensers(level, target, moveTick);
			case PICK_BLOCK -> tickPickBlock(level, target, moveTick);
			case IRON_GOLEM -> tickIronGolem(level, target, moveTick);
			case FILL -> tickFill(level, moveTick);
			case ANVIL_RAIN -> tickAnvilRain(level, target, moveTick);
			case GENESIS -> tickGenesis(level, target, moveTick);
			case WORLD_REGEN -> tickWorldRegen(level, moveTick);
			case DOOMSDAY -> tickDoomsday(level, target, moveTick);
			case INTRO -> tickIntro(level, moveTick);
			case PHASE_SHIFT -> tickPhaseShift(level, moveTick);
			case DEATH -> tickDeathCinematic(level, moveTick);
			case BROKEN -> tickBroken(level, moveTick);
			case EXECUTED -> tickExecuted(level, moveTick);
		};
		// startMove resets moveTick to 0 for a move begun inside this tick, so skipping the
		// increment and finishMove here keeps the new move at its tick 0 instead of ending it at
		// once.
		if (currentMove != running) return;
		moveTick++;
		if (done) finishMove(level);
	}

	private void finishMove(ServerLevel level) {
		Move finished = currentMove;
		currentMove = null;
		for (String held : HELD_ANIMS) stopTriggeredAnim("action", held);
		setInvisible(false);
		// In creative he keeps flying after a move, except after DOOMSDAY.
		setNoGravity(creative() && finished != Move.DOOMSDAY);
		fallDistance = 0;
		cinema(false);
		if (finished == Move.EXECUTED) execution.end();
		LivingEntity target = getTarget();
		CombatFlow.Role role = role(finished);
		int base = switch (getPhase()) {
			case CREATOR -> 12;
			case ARCHITECT -> 8;
			case CREATIVE -> 5;
		};
		// With no target the distance counts as infinitely far.
		recoveryTicks = flow.finish(role, base, target != null ? distanceTo(target) : Double.MAX_VALUE,
				Move.PICK_COMBO.maxRange);
		// some moves set up the next one; a ranged move may be followed by a block surf
		Move next = chainNext;
		// The chain is consumed even when no follow-up starts, so it never leaks into a later
		// move.
		chainNext = null;
		// Cinematic moves never chain.
		if (finished != null && !finished.cinematic() && target != null && target.isAlive()) {
			if (next == null && !directorHold && finished.ranged() && distanceTo(target) > 9
					&& random.nextFloat() < 0.5F && cooldown(Move.BLOCK_SURF) == 0)
				next = Move.BLOCK_SURF;
			if (next != null) startMove(next, target);
		}
	}

	// ============ move toolkit ============

	private BlockState wallBlock() {
		return switch (getPhase()) {
			case CREATOR -> Blocks.COBBLESTONE.defaultBlockState();
			case ARCHITECT -> Blocks.STONE_BRICKS.defaultBlockState();
			case CREATIVE -> Blocks.QUARTZ_BRICKS.defaultBlockState();
		};
	}

	private BlockState accentBlock() {
		return switch (getPhase()) {
			case CREATOR -> Blocks.OAK_PLANKS.defaultBlockState();
			case ARCHITECT -> Blocks.REDSTONE_LAMP.defaultBlockState()
					.setValue(RedstoneLampBlock.LIT, true);
			case CREATIVE -> Blocks.OCHRE_FROGLIGHT.defaultBlockState();
		};
	}

	/** Places a temporary creation block if the config allows it; model blocks pop in with an effect. */
	private boolean create(ServerLevel level, BlockPos pos,
			BlockState state, int blockTicks, boolean replaceSolid) {
		// Disabled creation blocks report false, the same as a failed placement.
		if (!LBConfig.NOTCH_CREATION_BLOCKS.get()) return false;
		if (CreationBlocks.place(level, pos, state, blockTicks, getUUID(), replaceSolid, false)) {
			// Only blocks with a model render shape get the pop effect.
			if (state.getRenderShape() == RenderShape.MODEL)
				nfx().popBlock(pos, state);
			return true;
		}
		return false;
	}

	// ============ moves ============

	/** Four dispenser towers rise around the target and fire volleys, then a TNT and anvil strike
	 * lands on the target's spot; the towers burn out and he is left broken. */
	private boolean tickDoomsday(ServerLevel level, LivingEntity target, int k) {
		// He hovers for ticks 0 to 21. Volleys fire at ticks 22, 40, 58, 76 and 92, five in all.
		// The strike is marked at 94, lands at 118, and the move ends at 124.
		final int FILL = 22, STRIKE = 94;
		if (k == 0) {
			faceTowards(target);
			anim("conduct");
			cinema(true);
			pulse(1);
			setNoGravity(true);
			Vec3 face = onGround(level, target.position());
			// The centre is fixed at the start and does not follow the target.
			moveAnchor = face;
			moveSpots.clear();
			level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.5F, 0.6F);
			level.playSound(null, blockPosition(), SoundEvents.PISTON_EXTEND, SoundSource.HOSTILE, 2.0F, 0.5F);
			// a gold grid marks the centre for the whole move
			nfx().gridSigil(face, 4.5F, STRIKE + 30, NotchFx.GOLD);
			// four towers, 11 blocks out on the diagonals, each topped with a dispenser
			int life = STRIKE + 24 + 8;
			for (int c = 0; c < 4; c++) {
				// The first tower sits 45 degrees off the line from the centre to him, and the
				// others follow at 90 degree steps.
				double angle = Math.atan2(getZ() - face.z, getX() - face.x)
						+ Math.PI / 4 + c * Math.PI * 0.5;
				Vec3 base = onGround(level, face.add(Math.cos(angle) * 11.0, 0, Math.sin(angle) * 11.0));
				Vec3 top = base.add(0, 4.6, 0);
				moveSpots.add(top);
				Vector3f outward = DisplayFx.vec(horizontal(face.subtract(base)).normalize());
				// Towers rise at ticks 2, 5, 8 and 11. Each lifetime subtracts at, so every column
				// ends at tick life-12 and every dispenser and wire at tick life. With life 126
				// that is 114 and 126.
				int at = 2 + c * 3;
				later(at, () -> {
					// the column and its redstone wiring to the centre
					nfx().column(base, 1.6F, 4.0F, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), 6, life - at - 12, 6);
					nfx().redstoneLine(base, face, 8, 18, life - at);
					level.playSound(null, BlockPos.containing(base), SoundEvents.STONE_PLACE, SoundSource.HOSTILE, 2, 0.7F);
				});
				later(at + 6, () -> nfx().facingBlock(Blocks.DISPENSER.defaultBlockState(), top, outward, 1.6F, life - at - 6));
			}
		}
		// hover six blocks above the centre
		if (k < FILL) {
			Vec3 spot = moveAnchor.add(0, 6, 0);
			setDeltaMovement(spot.subtract(position()).scale(0.2));
			hasImpulse = true;
			faceTowards(target);
			return false;
		}
		// He has no gravity here, so zero velocity holds him in place.
		setDeltaMovement(Vec3.ZERO);
		faceTowards(target);
		if (k < STRIKE) {
			int v = k - FILL;
			if (v % 18 == 0) {
				int r = v / 18;
				anim("command");
				// two opposite dispensers fire: one at the target's lead, one scattered around it
				for (int e = 0; e < 2; e++) {
					// Pairs (r, r+2) mod 4 are always opposite towers: 0 and 2, then 1 and 3, then
					// 2 and 0.
					Vec3 from = moveSpots.get((r + e * 2) % 4);
					Vec3 to = onGround(level, lead(target, 12));
					if (e > 0) to = onGround(level, to.add((random.nextDouble() - 0.5) * 7,
							0, (random.nextDouble() - 0.5) * 7));
					doomShot(level, from, to, 2.6, 1.0F);
				}
			}
			return false;
		}
		int f = k - STRIKE;
		if (f == 0) {
			anim("raise");
			Vec3 at = onGround(level, target.position());
			// moveDir holds the strike point here, not a direction. It is the target's spot at
			// tick 94 and stays fixed through the 24-tick warning.
			moveDir = at;
			nfx().groundSquare(at, 3.5F, NotchFx.GOLD, 0.2F, 26);
			nfx().gridSigil(at, 3.5F, 26, NotchFx.WHITE);
			nfx().anvil(at, 16.0F, 20, 3.0F);
			for (Vec3 from : moveSpots) {
				nfx().thrownBlock(Blocks.TNT.defaultBlockState(), from, at.add(0, 0.5, 0), 5.0, 22, 1.1F);
				level.sendParticles(ParticleTypes.EXPLOSION, from.x, from.y, from.z, 1, 0, 0, 0, 0);
			}
			level.playSound(null, BlockPos.containing(at), SoundEvents.ANVIL_PLACE, SoundSource.HOSTILE, 2, 0.5F);
			level.playSound(null, blockPosition(), SoundEvents.TNT_PRIMED, SoundSource.HOSTILE, 2, 0.8F);
		}
		Vec3 at = moveDir;
		// Returns during the warning. Ticks 24 to 29 fall through to the final return false.
		if (f < 24) {
			if (f % 2 == 0)
				for (int s = 0; s < 4; s++) {
					double a = f * 0.2 + s * Math.PI * 0.5;
					tellParticles(level, ParticleTypes.END_ROD, at.x + Math.cos(a) * 3.5,
							at.y + 0.2, at.z + Math.sin(a) * 3.5, 1, 0, 0, 0, 0);
				}
			return false;
		}
		if (f == 24) {
			pulse(3);
			level.playSound(null, BlockPos.containing(at), (SoundEvent) SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3, 0.5F);
			level.playSound(null, BlockPos.containing(at), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2.5F, 0.4F);
			level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 0.5, at.z, 2, 1, 0.2, 1, 0);
			nfx().ring(at, 0.5F, 7.5F, 10, NotchFx.GOLD, 0.6F);
			nfx().cracks(at, 14, 2.0, 6.0, 50);
			for (LivingEntity victim : victims(new AABB(at, at).inflate(3.5, 3.0, 3.5))) {
				Vec3 out = horizontal(victim.position().subtract(at));
				// Keeps only victims whose feet lie inside the 7 by 7 square, not merely near the
				// inflated box.
				if (Math.abs(out.x) > 3.5 || Math.abs(out.z) > 3.5) continue; // outside the square
				// A victim standing on the centre has no outward direction, so it is knocked along
				// his facing instead.
				if (strike(victim, 1.8F)) knock(victim, out.lengthSqr() < 1.0E-4 ? forward() : out, 1.4, 0.7);
			}
		}
		if (f == 30) {
			// the towers burn out and crumble; he drops and is left broken
			cinema(false);
			level.playSound(null, blockPosition(), SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.HOSTILE, 2.5F, 0.6F);
			level.playSound(null, blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 2.0F, 0.6F);
			BlockState[] junk = {
					Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), Blocks.DISPENSER.defaultBlockState(),
					Blocks.REDSTONE_BLOCK.defaultBlockState()};
			for (Vec3 spot : moveSpots) {
				nfx().crumble(spot.add(0, -1.5, 0), junk, 10, 1.6, 24);
				level.sendParticles(ParticleTypes.LARGE_SMOKE, spot.x, spot.y - 1, spot.z, 12, 0.6, 1.2, 0.6, 0.03);
			}
			nfx().sparks(position().add(0, 1.2, 0), 24, 1.0, 14);
			setNoGravity(false);
			// He drops under gravity here, and finishMove leaves gravity on after this move even
			// in creative.
			chainNext = Move.BROKEN;
			return true;
		}
		return false;
	}

}
