package com.jalberen.legendarybosses.entity.boss;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.fx.HerobrineFx;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class HerobrineEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {
	private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

	public enum Phase { BASE, PHASE_1, PHASE_2 }

	private boolean playedEntrance;
	private boolean directorHold;
	private int flightSuspicionTicks;
	private int flightAbilityCooldown;
	private int gearAbilityCooldown;

	// ---- combat state ----
	private final EnumMap<Move, Integer> moveCooldowns = new EnumMap<>(Move.class);
	private Move currentMove;
	private Move lastMove;
	private final CombatFlow flow = new CombatFlow();

	private final LegendExecution execution = new LegendExecution(this, LegendExecution.Tier.HEROBRINE);
	private boolean duelBroke;
	private int moveTick;
	private LivingEntity moveTarget;
	/**
	 * -1 means no marker tick is set; startMove resets it.
	 */
	private int markerTick = -1;
	private Vec3 moveAnchor;
	/**
	 * Delay before the first move once a target is acquired.
	 */
	private int recoveryTicks = 40;
	private final List<Shard> moveShards = new ArrayList<>();
	// moves still allowed while Equality is active
	private static final Set<Move> EQUAL_MOVES = EnumSet.of(Move.SLASH_COMBO, Move.SHADOW_STEP,
			Move.PHANTOM_RUSH, Move.RISING_DRAGON, Move.CRESCENT, Move.EXECUTION, Move.COUNTER);
	private float equalityEndHealth = -1.0F;
	private boolean inBarrage;

	private enum PincerStage { IDLE, WARNING, CLOSING, HOLDING }

	private PincerStage pincerStage = PincerStage.IDLE;
	private int counterCooldown;

	private enum SkyStage { TAUNT, ASCEND, CIRCLE, APEX, DIVE, GROUNDED, REBOUND }

	// Triggerable one-shot action animations; the held ones are stopped in finishMove.
	private static final String[] ACTION_ANIMS = {
			"windup", "cast", "slash_right", "slash_left", "rising_slash", "spin", "slash_wide", "slash_wide_back",
			"counter", "dragon_ready", "rising_dragon", "dragon_dive", "land_heavy", "leap", "stomp",
			"slam_raise", "ground_punch", "clap", "lift", "throw", "channel", "volley", "call_down", "slam_down",
			"roar", "grab", "execute_slam", "dash", "dash_right", "dash_left", "death",
			"glide", "mace_raise", "broken", "executed"};
	/**
	 * Subset of ACTION_ANIMS that hold a pose; finishMove stops them so no pose lingers after a
	 * move.
	 */
	private static final String[] HELD_ANIMS = {
			"channel", "volley", "windup", "dragon_ready", "rising_dragon", "dragon_dive", "leap",
			"slam_raise", "lift", "grab", "glide", "mace_raise", "broken", "executed"};

	// locomotion loops
	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.herobrine.idle");
	private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.herobrine.walk");
	private static final RawAnimation COMBAT_IDLE = RawAnimation.begin().thenLoop("animation.herobrine.combat_idle");
	private static final RawAnimation STALK = RawAnimation.begin().thenLoop("animation.herobrine.stalk");
	private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.herobrine.run");
	private static final RawAnimation GUARD = RawAnimation.begin().thenLoop("animation.herobrine.guard");

	// ---- sky hunt tuning ----
	private static final int SKY_TAUNT_TICKS = 50;
	private static final int SKY_HUNT_TICKS = 650;
	private static final double SKY_MAX_HEIGHT = 16.0;
	private static final double SKY_FINAL_EXTRA_HEIGHT = 5.0;
	private static final double SKY_ORBIT_RADIUS = 8.0;
	private static final double SKY_SMASH_RADIUS = 3.5;
	private static final double SKY_FINAL_SMASH_RADIUS = 5.5;
	private static final int SKY_ROCKET_INTERVAL = 22;
	private static final double SKY_COMBO_HEIGHT = 10.0;
	private static final int SKY_COMBO_APEX = 6;
	private SkyStage skyStage;
	private int skyStageTick;
	private Vec3 skyAim;
	private double skyCruiseY;
	private double skyDiveStartY;
	private double skyOrbitAngle;

	public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }
	public double getTick(Object animatable) { return this.tickCount; }

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// full-body locomotion, chosen by aggression and speed
		controllers.add(new AnimationController<>(this, "movement", 5, this::movementPredicate));
		// triggerable action animations
		ActionController<HerobrineEntity> action = new ActionController<>(this);
		for (String name : ACTION_ANIMS) {
			// Each trigger name maps to "animation.herobrine." plus the same name; anim() triggers
			// it by the short name.
			action.triggerableAnim(name, RawAnimation.begin().thenPlay("animation.herobrine." + name));
		}
		controllers.add(action);
		// guard pose, looped while guarding
		controllers.add(ActionController.loopWhile(this, "guard", GUARD, this::isGuarding));
	}

	private PlayState movementPredicate(AnimationState<HerobrineEntity> state) {
		if (!isAggressive()) return state.setAndContinue(state.isMoving() ? WALK : IDLE);
		if (!state.isMoving()) return state.setAndContinue(COMBAT_IDLE);
		// A limb swing above 0.9 switches the stalk loop to the run loop.
		return state.setAndContinue(state.getLimbSwingAmount() > 0.9F ? RUN : STALK);
	}

	private void anim(String name) { this.triggerAnim("action", name); }

	@Override
	protected int getAbilityInterval() { return 100; }

	@Override
	protected void performSpecialAbility() {
		// moves drive all combat
	}

	@Override
	public void aiStep() {
		super.aiStep();
		if (!(level() instanceof ServerLevel level) || isDeadOrDying()) return;

		if (!playedEntrance) {
			playedEntrance = true;
			playEntrance(level);
		}

		LivingEntity target = getTarget();
		if (target != null) trackTargetVelocity(target);
		setAggressive(target != null && target.isAlive());
		// Moves and the barrage may turn gravity off; it is restored only once neither is running.
		if (!inBarrage && currentMove == null && isNoGravity()) setNoGravity(false);

		tickEffects(level);
		tickTempBlocks(level);
		tickPincer();
		// Each cooldown drops by one per tick and stops at zero.
		moveCooldowns.replaceAll((move, ticks) -> Math.max(0, ticks - 1));
		if (counterCooldown > 0) counterCooldown--;
		if (flightAbilityCooldown > 0) flightAbilityCooldown--;
		if (gearAbilityCooldown > 0) gearAbilityCooldown--;
		checkPhaseThresholds();
		// This is skipped during DEATH so the death cinematic is not cut short by Equality ending.
		// The -1 start value is never reached by health, so it cannot trigger this by accident.
		if (isEqualityActive() && currentMove != Move.DEATH && getHealth() <= equalityEndHealth) {
			endEquality(level, true);
		}

		// Priority is barrage, then the running move, then picking a new one. Recovery only counts
		// down while idle, not held by the director, and facing a live target.
		if (inBarrage) {
			tickBarrage();
		} else if (currentMove != null) {
			tickCurrentMove(level);
		} else if (!directorHold && target != null && target.isAlive() && --recoveryTicks <= 0) {
			chooseMove(target);
		}

		// Flight and gear are watched only for survival or adventure players. Any other target
		// resets flight suspicion.
		if (getTarget() instanceof ServerPlayer player
				&& !player.isCreative() && !player.isSpectator()) {
			tickFlightWatch(player);
			tickGearWatch(player);
		} else {
			flightSuspicionTicks = 0;
		}
	}

	// ---- movement ----

	private final class CombatGoal extends Goal {
		private int strafeDir = 1;
		private int strafeTimer;
		private int sidestepTimer = 60;

		CombatGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

		@Override public boolean canUse() {
			LivingEntity target = getTarget();
			// The goal yields whenever a move, the barrage or a director hold takes over.
			// canContinueToUse repeats this check, so walking stops mid-fight as soon as a move
			// starts.
			return target != null && target.isAlive() && currentMove == null && !inBarrage && !directorHold;
		}

		@Override public boolean canContinueToUse() { return canUse(); }

		@Override public boolean requiresUpdateEveryTick() { return true; }

		@Override public void stop() {
			getNavigation().stop();
			getMoveControl().strafe(0, 0);
		}

		@Override public void tick() {
			LivingEntity target = getTarget();
			if (target == null) return;
			double dist = distanceTo(target);
			getLookControl().setLookAt(target, 30, 30);

			// circle sideways, flipping direction now and then
			if (--strafeTimer <= 0) {
				strafeDir = -strafeDir;
				// Strafe direction flips every 30 to 79 ticks.
				strafeTimer = 30 + random.nextInt(50);
			}

			// Beyond 9 blocks or without sight it paths in; inside that it strafes. Forward input
			// is 0.8 past 6.5 blocks, -0.7 under 3 to back off, otherwise a slight drift.
			if (dist > 9.0 || !hasLineOfSight(target)) {
				getNavigation().moveTo(target, 1.2);
				return;
			}
			getNavigation().stop();
			float forward = dist > 6.5 ? 0.8F : (dist < 3.0 ? -0.7F : 0.15F);
			getMoveControl().strafe(forward, strafeDir * 0.75F);
			lookAt(target, 30, 30);

			// Occasional dash-sidestep instead of a walk.
			if (--sidestepTimer <= 0 && onGround() && level() instanceof ServerLevel serverLevel) {
				// The next sidestep comes 50 to 109 ticks later and only starts from the ground.
				sidestepTimer = 50 + random.nextInt(60);
				Vec3 side = right().scale(strafeDir * 1.1);
				Vec3 from = position();
				// A small upward push lifts him off the ground for the dash; hasImpulse makes the
				// new velocity get sent to clients.
				setDeltaMovement(side.x, 0.25, side.z);
				hasImpulse = true;
				anim(strafeDir > 0 ? "dash_right" : "dash_left");
				HerobrineFx.blink(serverLevel, HerobrineEntity.this, from, from.add(side.scale(1.8)), getPhase().ordinal());
				serverLevel.playSound(null, blockPosition(), SoundEvents.PHANTOM_FLAP, SoundSource.HOSTILE, 0.8F, 1.6F);
			}
		}
	}

	// ---- move selection ----

	private void chooseMove(LivingEntity target) {
		double dist = distanceTo(target);
		Phase phase = getPhase();
		float targetHp = target.getHealth() / target.getMaxHealth();

		// Phase 2: execute a low-health target in range
		if (phase == Phase.PHASE_2 && cooldown(Move.EXECUTION) == 0
				&& dist < Move.EXECUTION.maxRange && targetHp <= 0.25F) {
			startMove(Move.EXECUTION, target);
			return;
		}

		List<Move> candidates = new ArrayList<>();
		int totalWeight = 0;
		for (Move move : Move.values()) {
			if (move.weight <= 0) continue;
			if (phase.ordinal() < move.minPhase) continue;
			if (cooldown(move) > 0) continue;
			if (dist < move.minRange || dist > move.maxRange) continue;
			// Equality restricts him to the listed moves.
			if (isEqualityActive() && !EQUAL_MOVES.contains(move)) continue;
			if (move == Move.PINCER && pincerStage != PincerStage.IDLE) continue;
			// Crescent and Shard Storm need a clear line of sight.
			if ((move == Move.CRESCENT || move == Move.SHARD_STORM) && !hasLineOfSight(target)) continue;
			candidates.add(move);
			totalWeight += move.weight;
		}
		// Never repeat the last move unless it's the only option.
		if (candidates.size() > 1 && candidates.remove(lastMove)) totalWeight -= lastMove.weight;
		if (candidates.isEmpty()) {
			// Nothing usable right now, so selection is retried after a short 5-tick wait instead
			// of the full recovery.
			recoveryTicks = 5;
			return;
		}

		// Role-aware draw using the combat flow's shaped weights.
		int[] weights = new int[candidates.size()];
		int sum = 0;
		for (int i = 0; i < weights.length; i++) {
			Move move = candidates.get(i);
			// The melee reach of the slash combo is the spacing reference the flow uses to shape
			// each weight by role.
			weights[i] = flow.weigh(move.weight, role(move), dist, Move.SLASH_COMBO.maxRange);
			sum += weights[i];
		}
		// Cumulative draw over the shaped weights: with weights 3, 5, 2 (sum 10) a roll of 7
		// becomes 4 after the first and -1 after the second, so the second candidate starts.
		int roll = random.nextInt(sum);
		for (int i = 0; i < weights.length; i++) {
			roll -= weights[i];
			if (roll < 0) {
				startMove(candidates.get(i), target);
				return;
			}
		}
	}

	private int cooldown(Move move) {
		return moveCooldowns.getOrDefault(move, 0);
	}

	// ---- move execution: shared scaffolds ----

	private void startMove(Move move, LivingEntity target) {
		currentMove = move;
		lastMove = move;
		moveTick = 0;
		moveTarget = target;
		markerTick = -1;
		moveAnchor = null;
		// The cooldown is set at start, so it also runs down while the move plays.
		moveCooldowns.put(move, move.cooldown);
		flow.start(target);
		getNavigation().stop();
		getMoveControl().strafe(0, 0);
		// Moves without a name key are never announced.
		if (move.nameKey != null && LBConfig.SHOW_MOVE_NAMES.get()) announce(move.nameKey);
	}

	private void announce(String nameKey) {
		ChatFormatting color = switch (getPhase()) {
			case BASE -> ChatFormatting.AQUA;
			case PHASE_1 -> ChatFormatting.LIGHT_PURPLE;
			case PHASE_2 -> ChatFormatting.DARK_RED;
		};
		Component text = Component.literal("« ")
				.append(Component.translatable("move.legendarybosses.herobrine." + nameKey))
				.append(" »").withStyle(color, ChatFormatting.BOLD);
		// Shown on the action bar of every player tracking the boss bar.
		for (ServerPlayer player : getBossBarPlayers()) player.displayClientMessage(text, true);
	}

	/** Drives the current move one tick and tears it down on completion, or as soon as its
	 *  target dies or leaves. */
	private void tickCurrentMove(ServerLevel level) {
		// When the target dies or is removed, every move not listed here ends at once. Judgment
		// cancels its effect first.
		LivingEntity target = moveTarget;
		// These moves keep running without a target.
		if (currentMove != Move.PHASE_SHIFT && currentMove != Move.DEATH
				&& currentMove != Move.EQUALITY && currentMove != Move.BROKEN
				&& currentMove != Move.EXECUTED
				&& (target == null || !target.isAlive() || target.isRemoved())) {
			if (currentMove == Move.JUDGMENT) HerobrineFx.cancel(level, this);
			finishMove(level);
			return;
		}
		// The move is captured before ticking because a tick method may start another move; the
		// check below compares against this captured value.
		Move running = currentMove;
		int k = moveTick;
		boolean done = switch (running) {
			case SLASH_COMBO -> tickSlashCombo(level, target, k);
			case SHADOW_STEP -> tickShadowStep(level, target, k);
			case PHANTOM_RUSH -> tickPhantomRush(level, target, k);
			case SHOCKWAVE -> tickShockwave(level, target, k);
			case RISING_DRAGON -> tickRisingDragon(level, target, k);
			case CRESCENT -> tickCrescent(level, target, k);
			case PINCER -> tickPincerMove(target, k);
			case FISSURE -> tickFissureMove(level, target, k);
			case SHARD_STORM -> tickShardStorm(level, target, k);
			case METEOR_RAIN -> tickMeteorRain(level, target, k);
			case JUDGMENT -> tickJudgment(level, k);
			case DUEL -> tickDuel(level, target, k);
			case EXECUTION -> tickExecution(level, target, k);
			case SKY_HUNT -> tickSkyHunt(level, target, k);
			case EQUALITY -> tickEquality(level, k);
			case COUNTER -> tickCounter(level, target, k);
			case PHASE_SHIFT -> tickPhaseShift(level, k);
			case DEATH -> tickDeathCinematic(level, k);
			case BROKEN -> tickBroken(level, k);
			case EXECUTED -> tickExecuted(level, k);
		};
		// The move already handed over to another one; leave the new move alone.
		if (currentMove != running) return;
		moveTick++;
		if (done) finishMove(level);
	}

	private void finishMove(ServerLevel level) {
		Move finished = currentMove;
		// currentMove is cleared first so the follow-up startMove calls below begin from an idle
		// state.
		currentMove = null;
		if (finished == Move.SKY_HUNT) endSkyHunt();
		for (String held : HELD_ANIMS) stopTriggeredAnim("action", held);
		// The barrage keeps gravity off, so it is left alone while one is running.
		if (!inBarrage) setNoGravity(false);
		// Reset so landing after an airborne move does not deal fall damage.
		fallDistance = 0;
		// Shards still held are launched at a live target, otherwise shattered.
		for (Shard shard : moveShards) {
			if (shard.mode == 0) {
				if (moveTarget != null && moveTarget.isAlive()) shard.launchAt(moveTarget);
				else shard.shatter(level);
			}
		}
		moveShards.clear();
		LivingEntity foe = getTarget();
		// Recovery depends on the finished move's role, the phase and the spacing.
		recoveryTicks = flow.finish(role(finished), switch (getPhase()) {
			case BASE -> 26;
			case PHASE_1 -> 18;
			case PHASE_2 -> 12;
		}, foe != null ? distanceTo(foe) : Double.MAX_VALUE, Move.SLASH_COMBO.maxRange);
		// A phase shift chains straight into the next phase's opener: the barrage for phase 1,
		// Equality for phase 2.
		if (finished == Move.PHASE_SHIFT) {
			if (getPhase() == Phase.PHASE_1) {
				startBedrockBarrage(level);
			} else if (getPhase() == Phase.PHASE_2) {
				startMove(Move.EQUALITY, getTarget());
			}
		}
		cinema(false);
		if (finished == Move.EXECUTED) execution.end();
		// A broken duel is followed by the broken stagger.
		if (finished == Move.DUEL && duelBroke && !isDeadOrDying()) {
			// The flag is cleared before starting BROKEN so the stagger fires only once per broken
			// duel.
			duelBroke = false;
			startMove(Move.BROKEN, getTarget());
		}
	}
}
