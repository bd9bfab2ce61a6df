package com.jalberen.legendarybosses.entity.boss;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.NaeusFx;
import com.jalberen.legendarybosses.event.DreadDisarm;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class NaeusEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Moves unlock by comparing ordinals with minPhase, and the phase is saved by ordinal, so
     * reordering these changes both unlocking and old saves.
     */
    public enum Phase {
        DUELIST,
        GENERAL,
        DREAD
    }

    private static final DustParticleOptions VIOLET_SMALL =
            new DustParticleOptions(new Vector3f(0.7f, 0.42f, 1.0f), 0.8f);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.naeus.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.naeus.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.naeus.run");
    private static final RawAnimation CAPE_IDLE = RawAnimation.begin().thenLoop("animation.naeus.cape_idle");
    private static final RawAnimation CAPE_WALK = RawAnimation.begin().thenLoop("animation.naeus.cape_walk");
    private static final RawAnimation CAPE_RUN = RawAnimation.begin().thenLoop("animation.naeus.cape_run");
    private static final RawAnimation GUARD = RawAnimation.begin().thenLoop("animation.naeus.guard");

    private static final String[] HELD_ANIMS = {
        "stance", "sink", "raise_dead", "sky", "iai", "siphon", "broken", "executed"
    };

    /**
     * Moves with no entry read as cooldown 0.
     */
    private final EnumMap<Move, Integer> moveCooldowns = new EnumMap<>(Move.class);
    private Move currentMove;
    private Move lastMove;
    private Move chainNext;
    private final CombatFlow flow = new CombatFlow();

    private final LegendExecution execution = new LegendExecution(this, LegendExecution.Tier.NAEUS);
    private final List<Vec3[]> marchLanes = new ArrayList<>();
    private final Set<Integer> marchHits = new HashSet<>();
    private int moveTick;
    private LivingEntity moveTarget;
    private Vec3 moveAnchor;
    private int recoveryTicks = 40;
    private final Set<LivingEntity> moveHits = new HashSet<>();
    private int stanceTicks;
    private LivingEntity parried;
    /**
     * A value of -1 means unset; startMove resets both this and strikeAt.
     */
    private int parryAt = -1;
    private int strikeAt = -1;
    private int soulEaterCooldown;
    private final List<ServerPlayer> siphoned = new ArrayList<>();
    private Rally rally;
    private int disarmCooldown;
    private int summonCooldown;
    private boolean shadowed;
    private boolean playedEntrance;
    private boolean directorHold;
    private int flightSuspicionTicks;
    private int flightAbilityCooldown;
    private int gearAbilityCooldown;
    private DisplayFx fx;
    private NaeusFx dfx;

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("DreadPhase", getPhase().ordinal());
        tag.putBoolean("PlayedEntrance", playedEntrance);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("DreadPhase")) {
            // An out-of-range saved ordinal is clamped instead of throwing; without the key the
            // current phase is kept.
            setPhase(Phase.values()[Mth.clamp(tag.getInt("DreadPhase"), 0, Phase.values().length - 1)]);
        }
        // A missing key reads as false, so a save without it replays the entrance.
        playedEntrance = tag.getBoolean("PlayedEntrance");
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    @Override
    public double getTick(Object animatable) {
        // Animations are timed by the entity's own tick count.
        return tickCount;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "movement", 5, this::movementPredicate));
        controllers.add(new AnimationController<>(this, "cape", 8, this::capePredicate));
        ActionController<NaeusEntity> action = new ActionController<>(this);
        for (String name : ACTION_ANIMS) {
            action.triggerableAnim(name, RawAnimation.begin().thenPlay("animation.naeus." + name));
        }
        controllers.add(action);
        controllers.add(ActionController.loopWhile(this, "guard", GUARD, this::isGuarding));
    }

    private PlayState movementPredicate(AnimationState<NaeusEntity> state) {
        if (!state.isMoving()) return state.setAndContinue(IDLE);
        // Limb swing above 0.55 counts as running.
        return state.setAndContinue(state.getLimbSwingAmount() > 0.55f ? RUN : WALK);
    }

    private PlayState capePredicate(AnimationState<NaeusEntity> state) {
        if (!state.isMoving()) return state.setAndContinue(CAPE_IDLE);
        return state.setAndContinue(state.getLimbSwingAmount() > 0.55f ? CAPE_RUN : CAPE_WALK);
    }

    private void anim(String name) {
        triggerAnim("action", name);
    }

    @Override
    protected int getAbilityInterval() {
        return 100;
    }

    @Override
    protected void performSpecialAbility() {}

    /**
     * This is created on first use; it is reached only from the server branch of aiStep, where the
     * cast holds.
     */
    private DisplayFx vfx() {
        if (fx == null) fx = new DisplayFx((ServerLevel) level());
        return fx;
    }

    private NaeusFx dfx() {
        if (dfx == null) dfx = new NaeusFx(vfx(), random, getId());
        return dfx;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        tickWard();
        if (!(level() instanceof ServerLevel serverLevel) || isDeadOrDying()) return;
        // The flag is set before the intro starts and is saved, so the entrance runs once per
        // boss, not once per load.
        if (!playedEntrance) {
            playedEntrance = true;
            startMove(Move.INTRO, getTarget());
        }
        LivingEntity target = getTarget();
        if (target != null) trackTargetVelocity(target);
        if (currentMove == null && !isDeparting()) {
            // Only invisibility without the potion effect is cleared, so invisibility from the
            // effect stays.
            if (isInvisible() && !hasEffect(MobEffects.INVISIBILITY)) {
                setInvisible(false);
            }
            if (shadowed) rise(serverLevel);
        }
        if (stanceTicks > 0) stanceTicks--;
        vfx().tick();
        tickEffects(serverLevel);
        // Cooldowns never go below zero.
        moveCooldowns.replaceAll((k, v) -> Math.max(0, v - 1));
        if (disarmCooldown > 0) disarmCooldown--;
        if (soulEaterCooldown > 0) soulEaterCooldown--;
        if (summonCooldown > 0) summonCooldown--;
        if (flightAbilityCooldown > 0) flightAbilityCooldown--;
        if (gearAbilityCooldown > 0) gearAbilityCooldown--;
        checkPhaseThresholds();
        if (currentMove != null) {
            tickCurrentMove(serverLevel);
        } else if (!directorHold && target != null && target.isAlive()) {
            // Recovery counts down only while idle, with a live target and no director hold.
            if (--recoveryTicks <= 0) chooseMove(target);
        }
        // Ambient flames appear every 5 ticks and the DREAD eye glint every 2, both hidden while
        // shadowed.
        if (!shadowed && !isInvisible() && tickCount % 5 == 0) {
            serverLevel.sendParticles(
                    ParticleTypes.SOUL_FIRE_FLAME,
                    getX(),
                    getY() + 0.3 + random.nextDouble() * 1.4,
                    getZ(),
                    1,
                    0.3,
                    0.2,
                    0.3,
                    0.0);
        }
        if (!shadowed && getPhase() == Phase.DREAD && tickCount % 2 == 0) {
            Vec3 eyes = getEyePosition().add(forward().scale(0.3));
            serverLevel.sendParticles(VIOLET_SMALL, eyes.x, eyes.y, eyes.z, 1, 0.05, 0.02, 0.05, 0.0);
        }
        if (getTarget() instanceof ServerPlayer player
                && !player.isCreative()
                && !player.isSpectator()) {
            tickFlightWatch(player);
            tickGearWatch(player);
        } else {
            flightSuspicionTicks = 0;
        }
    }

    // The duel: stalk the target at blade's length, circling when close, and let the
    // boss-script choose the combination.

    private final class DuelGoal extends Goal {
        private int circleTimer;
        private float circleSide = 1.0f;

        DuelGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = getTarget();
            return target != null && target.isAlive() && currentMove == null && !directorHold;
        }

        @Override
        public boolean canContinueToUse() {
            // The goal lets go as soon as a move starts or the director holds, leaving movement to
            // the move.
            return canUse();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void stop() {
            getNavigation().stop();
            getMoveControl().strafe(0.0f, 0.0f);
        }

        @Override
        public void tick() {
            LivingEntity target = getTarget();
            if (target == null) return;
            getLookControl().setLookAt(target, 30.0f, 30.0f);
            double dist = distanceTo(target);
            // Beyond 4 blocks the boss walks in, and beyond 10 it runs at 1.45 speed.
            if (dist > 4.0) {
                getNavigation().moveTo(target, dist > 10.0 ? 1.45 : 1.0);
                return;
            }
            getNavigation().stop();
            // close quarters: circle the target, switching sides now and then
            if (--circleTimer <= 0) {
                circleTimer = 30 + random.nextInt(40);
                circleSide = random.nextBoolean() ? 1.0f : -1.0f;
            }
            turnToward(target, 30.0f);
            // Under 2.2 blocks the boss also backs off while strafing.
            getMoveControl().strafe(dist < 2.2 ? -0.4f : 0.0f, 0.45f * circleSide);
        }
    }

    // ── the combinations ────────────────────────────────────────────────────────────────────

    private void chooseMove(LivingEntity target) {
        double dist = distanceTo(target);
        Phase phase = getPhase();
        List<Move> candidates = new ArrayList<>();
        int totalWeight = 0;
        for (Move move : Move.values()) {
            if (move.weight <= 0 || phase.ordinal() < move.minPhase) continue;
            if (cooldown(move) > 0) continue;
            if (dist < move.minRange || dist > move.maxRange) continue;
            // Disarm targets only players that DreadDisarm allows, and it has a cooldown of its
            // own.
            if (move == Move.DISARM
                    && (disarmCooldown > 0 || !(target instanceof ServerPlayer p) || !DreadDisarm.canDisarm(p)))
                continue;
            if (move == Move.SOUL_BURST && !hasLineOfSight(target)) continue;
            // Summons stop while more than two minions are counted; a rally needs at least two and
            // no rally running.
            if ((move == Move.RAISE_DEAD || move == Move.FORMATION)
                    && (summonCooldown > 0 || minionCount() > 2)) continue;
            if (move == Move.RALLY && (rally != null || minionCount() < 2)) continue;
            candidates.add(move);
            totalWeight += move.weight;
        }
        // The previous move is dropped only when something else can be picked, so a move repeats
        // back to back only when it is the sole candidate. A null lastMove removes nothing.
        if (candidates.size() > 1 && candidates.remove(lastMove)) {
            totalWeight -= lastMove.weight;
        }
        // With nothing eligible, the choice is retried in 5 ticks.
        if (candidates.isEmpty()) {
            recoveryTicks = 5;
            return;
        }
        // the combat flow reweighs each candidate by its role and the range to the target
        int[] weights = new int[candidates.size()];
        int sum = 0;
        for (int i = 0; i < weights.length; i++) {
            Move move = candidates.get(i);
            weights[i] = flow.weigh(move.weight, role(move), dist, Move.SLASH_COMBO.maxRange);
            sum += weights[i];
        }
        // The reweighed total must be positive for nextInt. Example: weights 3, 5, 2 give sum 10;
        // a roll of 4 leaves 1 after the first and -4 after the second, so the second move starts.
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

    private void startMove(Move move, LivingEntity target) {
        currentMove = move;
        lastMove = move;
        moveTick = 0;
        moveTarget = target;
        moveAnchor = null;
        moveHits.clear();
        parried = null;
        parryAt = -1;
        strikeAt = -1;
        // The cooldown starts when the move starts and keeps counting down in aiStep while the
        // move runs.
        moveCooldowns.put(move, move.cooldown);
        flow.start(target);
        getNavigation().stop();
        getMoveControl().strafe(0.0f, 0.0f);
        if (move.nameKey != null && LBConfig.SHOW_MOVE_NAMES.get()) {
            announce(move.nameKey);
        }
    }

    private void announce(String nameKey) {
        ChatFormatting color =
                getPhase() == Phase.DREAD ? ChatFormatting.DARK_PURPLE : ChatFormatting.LIGHT_PURPLE;
        Component text = Component.literal("« ")
                .append(Component.translatable("move.legendarybosses.naeus." + nameKey))
                .append(" »")
                .withStyle(color, ChatFormatting.BOLD);
        for (ServerPlayer player : getBossBarPlayers()) {
            player.displayClientMessage(text, true);
        }
    }

    // Ticks the current move and finishes it once its tick reports it done.
    private void tickCurrentMove(ServerLevel level) {
        LivingEntity target = moveTarget;
        // Only the target captured at start counts. Non-cinematic moves end at once when it dies
        // or is removed, while BROKEN and EXECUTED play out with no target at all.
        if (!currentMove.cinematic()
                && currentMove != Move.BROKEN
                && currentMove != Move.EXECUTED
                && (target == null || !target.isAlive() || target.isRemoved())) {
            finishMove(level);
            return;
        }
        Move running = currentMove;
        int k = moveTick;
        boolean done =
                switch (currentMove) {
                    case SLASH_COMBO -> tickSlashCombo(level, target, k);
                    case RIPOSTE -> tickRiposte(level, target, k);
                    case LUNGE -> tickLunge(level, target, k);
                    case OVERHEAD -> tickOverhead(level, target, k);
                    case DISARM -> tickDisarm(level, target, k);
                    case SHADOW_STEP -> tickShadowStep(level, target, k);
                    case SOUL_BURST -> tickSoulBurst(level, target, k);
                    case RAISE_DEAD -> tickRaiseDead(level, target, k);
                    case VOLLEY -> tickVolley(level, target, k);
                    case FORMATION -> tickFormation(level, target, k);
                    case PHANTOM_CUTS -> tickPhantomCuts(level, target, k);
                    case SOUL_PEARL -> tickSoulPearl(level, target, k);
                    case SOUL_CHAINS -> tickSoulChains(level, target, k);
                    case DEATH_CHARGE -> tickDeathCharge(level, target, k);
                    case RALLY -> tickRally(level, target, k);
                    case SOUL_SIPHON -> tickSoulSiphon(level, target, k);
                    case DREAD -> tickDread(level, target, k);
                    case SOUL_PRISON -> tickSoulPrison(level, target, k);
                    case EXECUTION -> tickExecution(level, target, k);
                    case GRAVEYARD -> tickGraveyard(level, target, k);
                    case REQUIEM -> tickRequiem(level, target, k);
                    case MARCH -> tickMarch(level, target, k);
                    case INTRO -> tickIntro(level, k);
                    case PHASE_SHIFT -> tickPhaseShift(level, k);
                    case DEATH -> tickDeathCinematic(level, k);
                    case BROKEN -> tickBroken(level, k);
                    case EXECUTED -> tickExecuted(level, k);
                };
        // A move's tick may start another move, such as a chained follow-up or a phase shift; if
        // so, the new move's counter must stay at 0 and it must not be finished here.
        if (currentMove != running) return;
        moveTick++;
        if (done) finishMove(level);
    }

    private void finishMove(ServerLevel level) {
        Move finished = currentMove;
        currentMove = null;
        // Held animations are stopped on every finish so none outlasts its move.
        for (String held : HELD_ANIMS) stopTriggeredAnim("action", held);
        stanceTicks = 0;
        if (shadowed) rise(level);
        releaseChain();
        siphoned.clear();
        marchLanes.clear();
        marchHits.clear();
        if (finished == Move.EXECUTED) execution.end();
        if (isInvisible()) setInvisible(false);
        // Gravity and fall distance are restored after any move that lifted the boss; landing
        // still deals no damage, because causeFallDamage always returns false.
        setNoGravity(false);
        fallDistance = 0;
        cinema(false);
        LivingEntity target = getTarget();
        // The base recovery per phase is 14, 10 or 6 ticks. With no target the distance is
        // Double.MAX_VALUE, so the flow sees it as out of range.
        recoveryTicks = flow.finish(
                role(finished),
                switch (getPhase()) {
                    case DUELIST -> 14;
                    case GENERAL -> 10;
                    case DREAD -> 6;
                },
                target != null ? distanceTo(target) : Double.MAX_VALUE,
                Move.SLASH_COMBO.maxRange);
        // The queued chain is taken and cleared before the early return, so a cinematic, a lost
        // target or a dead target never leaves a stale follow-up for a later move.
        Move next = chainNext;
        chainNext = null;
        if (finished == null || finished.cinematic() || target == null || !target.isAlive()) return;
        // Outside the duelist phase, a ranged move ending more than 10 blocks from the target has
        // a 45% chance to follow with SHADOW_STEP, unless a chain is already queued or the
        // director holds.
        if (next == null && !directorHold && finished.ranged() && getPhase() != Phase.DUELIST
                && distanceTo(target) > 10.0 && random.nextFloat() < 0.45f) {
            next = Move.SHADOW_STEP;
        }
        if (next != null) startMove(next, target);
    }

    /**
     * The hit value is the tick within the cut on which damage lands; length is the cut's full
     * span in ticks.
     */
    private record Cut(String anim, int hit, int length) {}

    private static final Cut SLASH_R = new Cut("slash_right", 5, 11);
    private static final Cut SLASH_L = new Cut("slash_left", 5, 11);
    private static final Cut THRUST = new Cut("thrust", 7, 15);

    // ── the boss-script: one move's logic ───────────────────────────────────────────────────

    private boolean tickSlashCombo(ServerLevel level, LivingEntity target, int k) {
        Cut[] cuts = getPhase() == Phase.DREAD
                ? new Cut[] {SLASH_R, SLASH_L, THRUST, SLASH_R}
                : new Cut[] {SLASH_R, SLASH_L, THRUST};
        int start = 0;
        for (int i = 0; i < cuts.length; i++) {
            Cut cut = cuts[i];
            int local = k - start;
            if (local >= 0 && local < cut.length()) {
                if (local == 0) {
                    turnToward(target, 45.0f);
                    anim(cut.anim());
                    // Each cut closes the gap only when farther than 2.4 blocks, with a longer
                    // step for the thrust.
                    if (distanceTo(target) > 2.4) lungeToward(target, cut == THRUST ? 0.75 : 0.55);
                    level.playSound(
                            null,
                            blockPosition(),
                            SoundEvents.PLAYER_ATTACK_SWEEP,
                            SoundSource.HOSTILE,
                            1.0f,
                            0.6f);
                } else if (local < cut.hit()) {
                    turnToward(target, 20.0f);
                }
                if (local == cut.hit()) {
                    if (cut == THRUST) thrustImpact(level, 1.25f);
                    else slashImpact(level, cut == SLASH_R, 1.0f);
                }
                return false;
            }
            start += cut.length();
        }
        // The combo holds for three ticks after the last cut before it counts as done.
        return k >= start + 3;
    }

    private void slashImpact(ServerLevel level, boolean fromRight, float multiplier) {
        Vec3 chest = position().add(0, 1.2, 0);
        dfx().slashArc(
                        chest,
                        getYRot(),
                        fromRight ? -18 : 18,
                        2.6f,
                        fromRight ? 15 : 165,
                        fromRight ? 165 : 15,
                        3,
                        5,
                        0.55f);
        level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 1.2f, 0.6f);
        coneStrike(3.6, 75.0, multiplier, 0.7, 0.25);
    }

    private void thrustImpact(ServerLevel level, float multiplier) {
        Vec3 tip = position().add(0, 1.25, 0).add(forward().scale(1.0));
        dfx().lance(tip, forward(), 3.6f, 4);
        level.playSound(null, blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 1.2f, 0.7f);
        level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.HOSTILE, 1.2f, 0.7f);
        coneStrike(4.6, 22.0, multiplier, 1.1, 0.2);
    }
}
