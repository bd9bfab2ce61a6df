/*
 * Runs a three-phase boss. Its server-side aiStep counts down cooldowns, checks health thresholds,
 * then either advances the current move or, after a recovery delay, starts one chosen by weighted
 * roll. Each move is a script switched on its own tick counter; finishMove cleans up after it and
 * may start a follow-up. Longer-lived work goes to an Effect list that aiStep ticks every tick.
 * Synced phase, pulse, cinema, shadow and ward values drive client animation and glow. hurt()
 * filters damage through cinematic immunity, the shadow, the parry, guards and the execution
 * window, and die() holds him at 1 health for a 200-tick death cinematic.
 */
package com.jalberen.legendarybosses.entity.boss;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.DreadSkeletonEntity;
import com.jalberen.legendarybosses.entity.NaeusGraspEntity;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.NaeusFx;
import com.jalberen.legendarybosses.event.DreadDisarm;
import com.jalberen.legendarybosses.event.SoulBurn;
import com.jalberen.legendarybosses.rank.Counters;
import com.jalberen.legendarybosses.registry.ModEffects;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModItems;
import com.jalberen.legendarybosses.util.AvaritiaCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Serves GeckoLib's GeoEntity through the controllers registered below, and CinematicBoss through
 * the director, showcase, pulse and cinema accessors.
 */
public class NaeusEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {
    /**
     * Base of the timed side effects held in effects. tickEffects calls tick, then raises age, so
     * age reads 0 on an effect's first tick; a true return ends the effect and runs discard.
     * discard also runs for every pending effect when the death cinematic starts and when the
     * entity is removed, so subclasses remove whatever they spawned there.
     */
    private abstract static class Effect {
        int age;

        abstract boolean tick(ServerLevel level);

        void discard() {
        }
    }

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    // fight phases, entered at 66% and 33% of max health
    public enum Phase { DUELIST, GENERAL, DREAD }

    /**
     * Holds a Phase ordinal rather than the enum; getPhase clamps it into 0..2 before indexing,
     * and save data writes the same ordinal.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE = SynchedEntityData.defineId(NaeusEntity.class, EntityDataSerializers.INT);
    /**
     * Holds the changing code written by pulse(); clients read it through getPulse.
     */
    private static final EntityDataAccessor<Integer> DATA_PULSE = SynchedEntityData.defineId(NaeusEntity.class, EntityDataSerializers.INT);
    /**
     * Written through cinema(); the intro, phase shifts, death, march and execution toggle it, and
     * isCinematic exposes it.
     */
    private static final EntityDataAccessor<Boolean> DATA_CINEMA = SynchedEntityData.defineId(NaeusEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Client copy of the server's shadowed field, set by sink and cleared by rise; isPickable
     * reads it, so a sunk boss cannot be picked.
     */
    private static final EntityDataAccessor<Boolean> DATA_SHADOW = SynchedEntityData.defineId(NaeusEntity.class, EntityDataSerializers.BOOLEAN);
    // set on the server while warded; the client fades its ward glow from it
    private static final EntityDataAccessor<Boolean> DATA_WARDED = SynchedEntityData.defineId(NaeusEntity.class, EntityDataSerializers.BOOLEAN);

    // how long a ward holds, and how many client ticks its glow takes to fade in or out
    private static final int WARD_TICKS = 20;
    private static final int WARD_FADE_TICKS = 5;

    // the boss-killing advancement
    private static final ResourceLocation SLAYER_ADVANCEMENT = ResourceLocation.fromNamespaceAndPath("legendarybosses", "naeus_slayer");

    // phase thresholds (fraction of max health)
    private static final float GENERAL_HEALTH_FRACTION = 0.66f;
    private static final float DREAD_HEALTH_FRACTION = 0.33f;
    /**
     * Upper bound on raised minions as counted by minionCount, which skips followers;
     * raiseFromGrave refuses at the cap and tickRaiseDead stops raising once it is reached.
     */
    private static final int MINION_CAP = 8;

    /**
     * Used both as Move.DISARM's own cooldown and for the disarmCooldown counter that tryDisarm
     * sets, so a disarm from either the riposte or the disarm move locks out both for 700 ticks
     * (35 seconds).
     */
    private static final int DISARM_COOLDOWN = 700;
    /**
     * 1400 ticks, 70 seconds; RAISE_DEAD and FORMATION use it as their move cooldown and also
     * write it to summonCooldown, which chooseMove checks for both moves.
     */
    private static final int SUMMON_COOLDOWN = 1400;
    // Soul Eater: hit count, heal fraction and cooldown
    private static final int SOUL_EATER_HITS = 4;
    /**
     * At 5050 max health one Soul Eater heal is 50.5 points.
     */
    private static final float SOUL_EATER_HEAL = 0.01f;
    private static final int SOUL_EATER_COOLDOWN = 80;
    /**
     * Consecutive suspicious airborne ticks tickFlightWatch needs before punishFlight runs; any
     * grounded or falling tick resets the count.
     */
    private static final int FLIGHT_SUSPICION_THRESHOLD = 30;
    private static final int FLIGHT_ABILITY_COOLDOWN = 200;
    private static final int GEAR_ABILITY_COOLDOWN = 220;
    /**
     * Ticks of BOUND applied by punishInfinityGear: 160 ticks, 8 seconds.
     */
    private static final int BOUND_DURATION = 160;
    /**
     * Taunt lines per set; a random index 0..2 is appended to the message key.
     */
    private static final int TAUNT_LINE_COUNT = 3;

    private static final DustParticleOptions VIOLET =
            new DustParticleOptions(new Vector3f(0.58f, 0.24f, 0.92f), 1.4f);
    private static final DustParticleOptions VIOLET_SMALL =
            new DustParticleOptions(new Vector3f(0.7f, 0.42f, 1.0f), 0.8f);
    private static final DustParticleOptions SHADOW =
            new DustParticleOptions(new Vector3f(0.08f, 0.03f, 0.14f), 1.8f);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.naeus.idle");

    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.naeus.walk");

    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.naeus.run");

    private static final RawAnimation CAPE_IDLE = RawAnimation.begin().thenLoop("animation.naeus.cape_idle");

    private static final RawAnimation CAPE_WALK = RawAnimation.begin().thenLoop("animation.naeus.cape_walk");

    private static final RawAnimation CAPE_RUN = RawAnimation.begin().thenLoop("animation.naeus.cape_run");

    /**
     * Looped by the guard controller only while isGuarding holds.
     */
    private static final RawAnimation GUARD = RawAnimation.begin().thenLoop("animation.naeus.guard");

    // names of the action clips
    private static final String[] ACTION_ANIMS = {
            "slash_right", "slash_left", "thrust", "overhead", "stance", "riposte", "disarm",
            "lunge", "sink", "emerge", "raise_dead", "command", "burst", "sky", "execute", "taunt",
            "intro", "phase_general", "phase_dread", "death",
            "iai", "iai_cut", "throw", "plunge", "pull", "siphon", "broken", "executed"
    };
    // poses that hold for their whole runtime instead of returning quickly
    private static final String[] HELD_ANIMS = {
            "stance", "sink", "raise_dead", "sky", "iai", "siphon", "broken", "executed"
    };

    // the whole moveset: min phase, min/max range, cooldown, pick weight, name key
    private enum Move {
        /**
         * Columns left to right: this row is open from phase 0, from point blank to 4.5 blocks,
         * recovers in 22 ticks and has weight 10; with no name key it is never announced. Its
         * maxRange also serves chooseMove and finishMove as the melee reach handed to the combat
         * flow.
         */
        SLASH_COMBO(0, 0.0, 4.5, 22, 10, null),
        RIPOSTE(0, 0.0, 7.0, 150, 6, "riposte"),
        LUNGE(0, 5.0, 16.0, 90, 7, "lunge"),
        OVERHEAD(0, 2.0, 9.0, 120, 5, "overhead"),
        /**
         * Besides this row, chooseMove offers DISARM only against a ServerPlayer that
         * DreadDisarm.canDisarm accepts, and only while the separate disarmCooldown is zero.
         */
        DISARM(0, 0.0, 4.0, DISARM_COOLDOWN, 2, "disarm"),
        /**
         * The 9-block minimum keeps it for distant targets; finishMove may also queue it after a
         * ranged move.
         */
        SHADOW_STEP(0, 9.0, 48.0, 90, 8, "shadow_step"),
        SOUL_BURST(0, 6.0, 28.0, 150, 5, "soul_burst"),
        /**
         * RAISE_DEAD and FORMATION are further held back by summonCooldown and by having more than
         * two minions.
         */
        RAISE_DEAD(1, 0.0, 40.0, SUMMON_COOLDOWN, 5, "raise_dead"),
        VOLLEY(1, 6.0, 40.0, 240, 5, "volley"),
        FORMATION(1, 4.0, 30.0, SUMMON_COOLDOWN, 3, "formation"),
        PHANTOM_CUTS(0, 0.0, 12.0, 260, 6, "phantom_cuts"),
        SOUL_PEARL(0, 8.0, 30.0, 220, 5, "soul_pearl"),
        SOUL_CHAINS(0, 5.0, 18.0, 300, 4, "soul_chains"),
        DEATH_CHARGE(1, 4.0, 36.0, 340, 4, "death_charge"),
        RALLY(1, 0.0, 40.0, 900, 3, "rally"),
        SOUL_SIPHON(1, 0.0, 14.0, 560, 3, "soul_siphon"),
        DREAD(2, 0.0, 40.0, 360, 4, "dread"),
        SOUL_PRISON(2, 0.0, 24.0, 320, 4, "soul_prison"),
        EXECUTION(2, 0.0, 30.0, 440, 3, "execution"),
        GRAVEYARD(2, 0.0, 30.0, 380, 4, "graveyard"),
        REQUIEM(2, 0.0, 36.0, 600, 3, "requiem"),
        MARCH(1, 0.0, 26.0, 720, 3, "march"),
        /**
         * Weight-0 rows are never drawn by chooseMove nor listed in the showcase: INTRO starts
         * from aiStep, PHASE_SHIFT from beginPhaseShift, DEATH from beginDeathCinematic, BROKEN as
         * MARCH's queued follow-up and EXECUTED from hurt.
         */
        INTRO(0, 0.0, 0.0, 0, 0, null),
        PHASE_SHIFT(0, 0.0, 0.0, 0, 0, null),
        DEATH(0, 0.0, 0.0, 0, 0, null),
        BROKEN(0, 0.0, 0.0, 0, 0, null),
        EXECUTED(0, 0.0, 0.0, 0, 0, null);

        /**
         * Compared with Phase.ordinal(): 0 is DUELIST, 1 GENERAL, 2 DREAD.
         */
        final int minPhase;
        /**
         * Range bounds in blocks to the target; chooseMove excludes a move only when the distance
         * lies strictly outside them, so both ends are usable.
         */
        final double minRange;
        final double maxRange;
        /**
         * Ticks stamped into moveCooldowns when the move starts, chained starts included.
         */
        final int cooldown;
        final int weight;
        /**
         * Suffix of the move.legendarybosses.naeus.* translation key for the action-bar
         * announcement; null means no announcement, and the showcase then falls back to the
         * lowercase enum name.
         */
        final String nameKey;

        Move(int minPhase, double minRange, double maxRange, int cooldown, int weight, String nameKey) {
            this.minPhase = minPhase;
            this.minRange = minRange;
            this.maxRange = maxRange;
            this.cooldown = cooldown;
            this.weight = weight;
            this.nameKey = nameKey;
        }

        /**
         * Cinematic moves ignore damage short of an unstoppable source, keep running without a
         * living target, suppress phase checks, lock the showcase and never start a follow-up.
         */
        boolean cinematic() {
            return this == INTRO || this == PHASE_SHIFT || this == DEATH;
        }

        /**
         * Read only by finishMove, which may follow one of these moves with SHADOW_STEP outside
         * the first phase.
         */
        boolean ranged() {
            return this == SOUL_BURST || this == VOLLEY || this == SOUL_PEARL || this == DEATH_CHARGE;
        }
    }

    /**
     * Ticks left per move; a move missing from the map counts as 0, and aiStep lowers every entry
     * by one each tick, stopping at 0.
     */
    private final EnumMap<Move, Integer> moveCooldowns = new EnumMap<>(Move.class);
    private Move currentMove;
    /**
     * Remembered so chooseMove can drop it from the next draw when another candidate exists,
     * preventing a straight repeat.
     */
    private Move lastMove;
    // the queued follow-up move
    private Move chainNext;
    // combat pacing by move role
    private final CombatFlow flow = new CombatFlow();
    // MARCH: lane count, spacing, timings and sizes
    private static final int MARCH_LANES = 3;
    private static final int MARCH_LANE_GAP = 18;
    /**
     * MARCH_WARN is each lane's tell length and MARCH_CHARGE its sweep length, both in ticks
     * counted from the lane's opening.
     */
    private static final int MARCH_WARN = 12;
    private static final int MARCH_CHARGE = 12;
    /**
     * Lane length in blocks, running 13 before and 13 past the target's ground point.
     */
    private static final double MARCH_LENGTH = 26.0;
    private static final double MARCH_HALF_WIDTH = 1.5;
    /**
     * Ticks of ring tell between the end of the lane phase and the plunge impact.
     */
    private static final int MARCH_PLUNGE = 16;
    private static final double MARCH_BURST_RADIUS = 7.0;
    private static final double MARCH_SAFE_RADIUS = 2.0;

    /**
     * Maps each move to the CombatFlow role used for weighing and recovery; cinematic moves, the
     * execution window moves and null become NONE.
     */
    private static CombatFlow.Role role(Move move) {
        if (move == null) {
            return CombatFlow.Role.NONE;
        }
        return switch (move) {
            case SLASH_COMBO -> CombatFlow.Role.COMBO;
            case RIPOSTE, OVERHEAD, DISARM, PHANTOM_CUTS -> CombatFlow.Role.STRIKE;
            case LUNGE, SHADOW_STEP, DEATH_CHARGE -> CombatFlow.Role.CLOSER;
            case SOUL_BURST, VOLLEY, SOUL_PEARL, SOUL_CHAINS -> CombatFlow.Role.RANGED;
            case RAISE_DEAD, FORMATION, RALLY, SOUL_SIPHON, DREAD, SOUL_PRISON,
                    EXECUTION, GRAVEYARD, REQUIEM, MARCH -> CombatFlow.Role.HEAVY;
            default -> CombatFlow.Role.NONE;
        };
    }

    /**
     * Owns the BROKEN/EXECUTED window: tickBroken opens it, hurt asks it for a finisher and begins
     * the throw, tickExecuted steps it, and finishMove ends it after EXECUTED.
     */
    private final LegendExecution execution = new LegendExecution(this, LegendExecution.Tier.NAEUS);

    // MARCH state
    private final List<Vec3[]> marchLanes = new ArrayList<>();
    /**
     * Hits already dealt during MARCH, keyed as entity id * 8 + lane index so one victim can be
     * hit once per lane; finishMove clears it.
     */
    private final Set<Integer> marchHits = new HashSet<>();
    /**
     * Bearing in radians from the boss to the target, turned for each later lane.
     */
    private double marchAngle;
    /**
     * Tick count within the running move, passed to its tick method as k or t; startMove sets it
     * to 0 and tickCurrentMove raises it after each tick.
     */
    private int moveTick;
    /**
     * Target captured at move start; non-cinematic moves other than BROKEN and EXECUTED end as
     * soon as it dies or is removed.
     */
    private LivingEntity moveTarget;
    /**
     * Per-move reference point such as the lunge start, overhead landing, prison center or requiem
     * mark; startMove clears it, and tickDread reads null as still stalking.
     */
    private Vec3 moveAnchor;
    /**
     * Ticks before chooseMove runs; it counts down only while no move runs, a living target exists
     * and the director is not holding. The starting 40 delays the first choice by two seconds.
     */
    private int recoveryTicks = 40;
    /**
     * Phase a running PHASE_SHIFT moves into; set in beginPhaseShift and cleared by phaseBurst or
     * the death cinematic. While set, thresholds are not checked again.
     */
    private Phase pendingPhase;
    /**
     * Yaw captured for moves that lock facing or need a fixed bearing after they start.
     */
    private float cinemaYaw;
    /**
     * Counter behind pulse(); it only ever increases.
     */
    private int pulseSeq;
    /**
     * Victims already struck in the current move; startMove clears it, so each move can hit a
     * victim once where it checks this set.
     */
    private final Set<LivingEntity> moveHits = new HashSet<>();
    /**
     * Ticks left in the riposte stance; parry requires it above 0.
     */
    private int stanceTicks;
    // ward: a countdown on the server, a fade level on the client
    private int wardTicks;
    /**
     * wardGlow ranges 0..WARD_FADE_TICKS on the client; wardGlowOld holds the previous tick's
     * value for interpolation.
     */
    private int wardGlow;
    private int wardGlowOld;
    private LivingEntity parried;
    /**
     * moveTick at which the parry landed, or -1; once set, no further hit is parried in that
     * stance.
     */
    private int parryAt = -1;
    /**
     * Tick of the Dread reveal; the strike lands 5 ticks later and the move ends 14 ticks later.
     */
    private int strikeAt = -1;
    /**
     * Landed hits on players outside the first phase; every fourth may trigger the Soul Eater
     * heal.
     */
    private int landedHits;
    private int soulEaterCooldown;
    /**
     * While true, aiStep chooses no moves, DuelGoal stays idle and finishMove adds no random
     * shadow-step follow-up; queued follow-ups and forced moves still run.
     */
    private boolean directorHold;
    /**
     * Victim of SOUL_CHAINS while the chain holds; releaseChain clears it.
     */
    private LivingEntity chained;
    private final List<DisplayFx.Handle> chainLinks = new ArrayList<>();
    /**
     * Spawn point of the chain-link displays; layChain places each link relative to it.
     */
    private Vec3 chainAnchor;
    /**
     * Start and end ground points of each phantom cut, alternated so each cut begins where the
     * previous one ended.
     */
    private final List<Vec3[]> cutLines = new ArrayList<>();
    private final List<ServerPlayer> siphoned = new ArrayList<>();
    /**
     * The running Rally effect; while non-null RALLY stays out of the draw, and the effect's
     * discard sets it back to null.
     */
    private Rally rally;
    /**
     * Ground points of the graveyard geysers, in firing order.
     */
    private final List<Vec3> graves = new ArrayList<>();
    /**
     * Target position from the previous tick, used to derive targetVelocity.
     */
    private Vec3 lastTargetPos;
    /**
     * Smoothed blocks-per-tick motion of the target; moves lead their aim by multiples of it: 6
     * for the overhead, 8 for bolts and phantom cuts, 10 for graves, 14 for the pearl, 18 for the
     * first volley mark.
     */
    private Vec3 targetVelocity = Vec3.ZERO;
    // running side effects
    private final List<Effect> effects = new ArrayList<>();
    /**
     * Both are created on first use and cast level() to ServerLevel, so only server paths may call
     * vfx() or dfx().
     */
    private DisplayFx fx;
    private NaeusFx dfx;
    /**
     * Death-cinematic tick of the final blast and the real death.
     */
    private static final int DEATH_CLIMAX_TICK = 200;
    /**
     * Grasp hands start at death tick 30 and come every 8 ticks until ten exist, the last at tick
     * 102.
     */
    private static final int THROES_HANDS_AT = 30;
    private static final int THROES_HAND_EVERY = 8;
    private static final int THROES_HAND_COUNT = 10;
    /**
     * A hand picks a victim within 16 blocks but lets go only beyond 20, so a player near the edge
     * is not dropped and retaken back and forth.
     */
    private static final double GRASP_REACH = 16.0;
    private static final double GRASP_LET_GO = 20.0;
    /**
     * At most two hands may claim one player.
     */
    private static final int GRASPS_PER_PLAYER = 2;
    /**
     * Blocks per tick a roaming hand moves toward its goal.
     */
    private static final double GRASP_SPEED = 0.9;
    /**
     * Pull speed on a held player in blocks per tick: one value for a single hand, the next for
     * two or more.
     */
    private static final double GRASP_PULL_ONE = 0.2;
    private static final double GRASP_PULL_TWO = 0.3;
    /**
     * Horizontal distance from the boss at which the pull stops.
     */
    private static final double GRASP_HELD_AT = 1.4;
    /**
     * A held player takes GRASP_BLEED grasp damage every 30 consecutive held ticks.
     */
    private static final int GRASP_BLEED_EVERY = 30;
    private static final float GRASP_BLEED = 1.0f;
    /**
     * Slowness length a grip applies, refreshed whenever the current slowness has under 30 ticks
     * left.
     */
    private static final int GRASP_SLOW_TICKS = 40;
    /**
     * The throes blast deals full damage within BLAST_CORE blocks of the boss's core and fades
     * linearly to nothing at BLAST_RADIUS.
     */
    private static final double BLAST_CORE = 3.0;
    private static final double BLAST_RADIUS = 10.0;
    private static final float BLAST_DAMAGE = 2.1052632f;
    /**
     * Damage type looked up from the registry each time a grasp bleeds.
     */
    private static final ResourceKey<DamageType> GRASP_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "grasp"));
    /**
     * Live grasp hands; tickGrasps drops dead ones, and releaseGrasps crumbles and clears them.
     */
    private final List<NaeusGraspEntity> grasps = new ArrayList<>();
    /**
     * Consecutive held ticks per player for the bleed timer; players no longer held are dropped,
     * so their count restarts.
     */
    private final Map<ServerPlayer, Integer> graspBleed = new HashMap<>();
    /**
     * Hands spawned in this death cinematic, capped at THROES_HAND_COUNT.
     */
    private int graspsOut;
    /**
     * Death-cinematic tick of the next heartbeat sound.
     */
    private int nextBeat;
    // death cinematic
    private boolean finishingDeath;
    /**
     * Source of the first lethal hit, kept to credit the real death when the cinematic ends;
     * deathKiller below is its player.
     */
    private DamageSource deathSource;
    private Player deathKiller;
    /**
     * Giant-blade display of the running REQUIEM; it is moved relative to requiemOrigin, where it
     * was spawned.
     */
    private NaeusFx.GiantBlade requiemSword;
    private Vec3 requiemOrigin;
    /**
     * Number of minions tickRaiseDead will raise, fixed once the hands are marked.
     */
    private int raiseCount;
    /**
     * disarmCooldown gates tryDisarm and summonCooldown gates RAISE_DEAD and FORMATION; aiStep
     * counts both down.
     */
    private int disarmCooldown;
    private int summonCooldown;
    /**
     * Server flag for being sunk in shadow: hurt ignores all but unstoppable damage while it
     * holds, and aiStep raises him when no move runs.
     */
    private boolean shadowed;
    /**
     * Whether the intro has run; saved, so a reloaded boss does not replay it, and set by
     * directorHold so a held boss skips it.
     */
    private boolean playedEntrance;
    /**
     * Consecutive suspicious airborne ticks of the current player target.
     */
    private int flightSuspicionTicks;
    private int flightAbilityCooldown;
    private int gearAbilityCooldown;

    /**
     * Starts with the dread blade in hand at drop chance 0, so the blade never drops as equipment;
     * the death cinematic plants a display copy instead.
     */
    public NaeusEntity(EntityType<? extends NaeusEntity> type, Level level) {
        super(type, level);
        this.setBossBarColor(BossEvent.BossBarColor.PURPLE);
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.DREAD_BLADE.get()));
        this.setDropChance(EquipmentSlot.MAINHAND, 0f);
    }

    /**
     * At 5050 max health the GENERAL shift comes at 3333 health and DREAD at 1666.5; move damage
     * scales off the 19 attack damage through strike multipliers.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return AbstractLegendBoss.createBaseAttributes()
                .add(Attributes.MAX_HEALTH, 5050.0)
                .add(Attributes.ATTACK_DAMAGE, 19.0)
                .add(Attributes.MOVEMENT_SPEED, 0.36)
                .add(Attributes.ARMOR, 60.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    /**
     * Registers the five synced values in their starting state: first phase, pulse 0, and cinema,
     * shadow and ward off.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE, Phase.DUELIST.ordinal());
        builder.define(DATA_PULSE, 0);
        builder.define(DATA_CINEMA, false);
        builder.define(DATA_SHADOW, false);
        builder.define(DATA_WARDED, false);
    }

    /**
     * Goals in priority order: swimming, the duel, idle strolling, looking at players. Targets
     * come from retaliation first, then the nearest visible player.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new DuelGoal());
        // The stroll runs only while he has no target, leaving movement to DuelGoal during a
        // fight.
        this.goalSelector.addGoal(2, new WaterAvoidingRandomStrollGoal(this, 0.7) {
            @Override
            public boolean canUse() {
                return NaeusEntity.this.getTarget() == null && super.canUse();
            }
        });
        this.goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 16.0f));
        // In vanilla the class arguments name damage sources to ignore, so hits from dread
        // skeletons do not turn him on them.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, DreadSkeletonEntity.class));
        // The third argument requires line of sight before a player becomes the target.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // ---- director hooks ----------------------------------------------------------------

    // while held he stands still
    @Override
    public void directorHold(boolean hold) {
        // Holding also stops navigation; releasing only clears the flag, and the next aiStep may
        // pick a move again.
        directorHold = hold;
        if (hold) {
            playedEntrance = true; // no entrance once the director has taken hold
            getNavigation().stop();
        }
    }

    // play the named move now, ending any move in progress
    @Override
    public void directorMove(String name) {
        // Ends any running move through finishMove first, so its chain, shadow and flags are
        // cleaned up; a follow-up that finishMove starts is replaced by the named move. An unknown
        // name makes Move.valueOf throw IllegalArgumentException.
        if (currentMove != null && level() instanceof ServerLevel serverLevel) {
            finishMove(serverLevel);
        }
        startMove(Move.valueOf(name), getTarget());
    }

    // force a phase
    public void directorPhase(Phase phase) {
        // Only writes the synced phase: no phase-shift cinematic, buffs or minions come with it.
        setPhase(phase);
    }

    // every weighted move, named by its key or else its lowercase name
    private static final List<ShowcaseMove> SHOWCASE_MOVES = Arrays.stream(Move.values())
            .filter(move -> move.weight > 0)
            .map(move -> new ShowcaseMove(move.name(),
                    move.nameKey != null ? move.nameKey : move.name().toLowerCase(Locale.ROOT),
                    move.minPhase))
            .toList();

    @Override
    public List<ShowcaseMove> showcaseMoves() {
        return SHOWCASE_MOVES;
    }

    @Override
    public int showcasePhase() {
        return getPhase().ordinal();
    }

    @Override
    public int showcasePhaseCount() {
        return Phase.values().length;
    }

    /**
     * Health fraction at which the next phase begins; 0 in the last phase, where no shift follows.
     */
    @Override
    protected float showcaseNextPhaseHealth() {
        return switch (getPhase()) {
            case DUELIST -> GENERAL_HEALTH_FRACTION;
            case GENERAL -> DREAD_HEALTH_FRACTION;
            case DREAD -> 0f;
        };
    }

    /**
     * Busy while any move runs or a phase shift has yet to apply its phase.
     */
    @Override
    protected boolean isPerformingMove() {
        return currentMove != null || pendingPhase != null;
    }

    // locked during cinematic moves and pending phase changes
    @Override
    public boolean showcaseLocked() {
        return (currentMove != null && currentMove.cinematic()) || pendingPhase != null;
    }

    @Override
    protected boolean inDeathCinematic() {
        return currentMove == Move.DEATH;
    }

    @Override
    protected String victoryAnim() {
        return "taunt";
    }

    /**
     * Departure timeline: the sink clip and sound at tick 0, shadow gathering for ten ticks,
     * sinking into shadow at tick 10, then a shadow trail sliding away from the victory focus that
     * reaches the full 12 blocks at tick 60.
     */
    @Override
    protected void tickDeparture(ServerLevel level, int ticks) {
        if (ticks == 0) {
            anim("sink");
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2f, 0.5f);
        }
        if (ticks < 10) {
            // the sink: shadow and souls gather under him
            level.sendParticles(SHADOW, getX(), getY() + 0.2, getZ(), 6, 0.5, 0.1, 0.5, 0.0);
            level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.3, getZ(), 2, 0.4, 0.1, 0.4, 0.02);
        }
        if (ticks == 10) {
            sink(level);
        }
        if (ticks > 10) {
            // the exit: a shadow trail moving away, leaving souls behind
            Vec3 p = shadowTrail(level, (ticks - 10) / 50.0);
            level.sendParticles(SHADOW, p.x, p.y, p.z, 8, 0.5, 0.02, 0.5, 0.0);
            if (ticks % 4 == 0) {
                level.sendParticles(ParticleTypes.SOUL, p.x, p.y + 0.2, p.z, 1, 0.3, 0.1, 0.3, 0.02);
            }
        }
    }

    @Override
    protected void playVanishFx(ServerLevel level) {
        // Marks the trail's end point, where the departing shadow disappears.
        Vec3 p = shadowTrail(level, 1.0);
        level.sendParticles(ParticleTypes.SOUL, p.x, p.y + 0.5, p.z, 20, 0.4, 0.6, 0.4, 0.05);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y + 0.2, p.z, 30, 0.5, 0.3, 0.5, 0.05);
        level.playSound(null, p.x, p.y, p.z, SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2f, 0.6f);
    }

    // a grounded point up to 12 blocks away from the victory focus, by progress
    private Vec3 shadowTrail(ServerLevel level, double progress) {
        // Direction is the horizontal line from the victory focus through him; when he stands on
        // the focus it falls back to straight behind his look. The point is snapped to ground and
        // lifted 0.05.
        Vec3 away = position().subtract(victoryFocus()).multiply(1, 0, 1);
        if (away.lengthSqr() < 1.0e-4) {
            away = getLookAngle().multiply(-1, 0, -1);
        }
        Vec3 p = position().add(away.normalize().scale(12.0 * progress));
        return new Vec3(p.x, groundY(level, p.x, p.z, p.y) + 0.05, p.z);
    }

    @Override
    public int barPhase() {
        return getPhase().ordinal();
    }

    /**
     * Clamps the synced ordinal, so an out-of-range value reads as the nearest phase instead of
     * throwing.
     */
    public Phase getPhase() {
        return Phase.values()[Mth.clamp(entityData.get(DATA_PHASE), 0, Phase.values().length - 1)];
    }

    @Override
    public int getPulse() {
        return entityData.get(DATA_PULSE);
    }

    @Override
    public boolean isCinematic() {
        return entityData.get(DATA_CINEMA);
    }

    @Override
    public int flashColor() {
        return 0xB46CFF;
    }

    public boolean isShadowed() {
        return entityData.get(DATA_SHADOW);
    }

    // the client's ward alpha (0 faded out .. 1 fully warded), smoothed by its own ticks
    public float wardGlow(float partialTick) {
        // Example: old 2, current 3 and partial tick 0.5 give 2.5 / 5 = 0.5.
        return Mth.lerp(partialTick, wardGlowOld, wardGlow) / WARD_FADE_TICKS;
    }

    // raise the ward; it holds for WARD_TICKS past the latest call
    private void ward() {
        // Each call restarts the 20-tick countdown, so a stream of blocked hits keeps the ward lit
        // without a break.
        wardTicks = WARD_TICKS;
        entityData.set(DATA_WARDED, true);
    }

    /**
     * Clients step the glow one unit toward lit or dark each tick, taking five ticks for a full
     * fade; the server only counts down and clears the flag when the count reaches zero. aiStep
     * calls this before its server-only part, so both sides tick it.
     */
    private void tickWard() {
        if (level().isClientSide) {
            wardGlowOld = wardGlow;
            wardGlow = Mth.clamp(wardGlow + (entityData.get(DATA_WARDED) ? 1 : -1), 0, WARD_FADE_TICKS);
        } else if (wardTicks > 0 && --wardTicks == 0) {
            entityData.set(DATA_WARDED, false);
        }
    }

    /**
     * Packs a sequence number and a kind: sequence 5 with kind 2 gives 22. The shown kinds are 1
     * to 3, so value % 4 gives the kind back, and the rising sequence makes each pulse a new value
     * even when the kind repeats, so the synced value still changes.
     */
    private void pulse(int kind) {
        pulseSeq++;
        entityData.set(DATA_PULSE, pulseSeq * 4 + kind);
    }

    private void cinema(boolean on) {
        entityData.set(DATA_CINEMA, on);
    }

    private void setPhase(Phase phase) {
        entityData.set(DATA_PHASE, phase.ordinal());
    }

    @Override
    protected LBConfig.Boss bossConfig() {
        return LBConfig.NAEUS;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Phase and the intro flag are the only boss-specific state saved; moves, cooldowns and
        // effects start fresh after a reload.
        tag.putInt("DreadPhase", getPhase().ordinal());
        tag.putBoolean("PlayedEntrance", playedEntrance);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("DreadPhase")) {
            setPhase(Phase.values()[Mth.clamp(tag.getInt("DreadPhase"), 0, Phase.values().length - 1)]);
        }
        // A missing key reads as false, so a save without it replays the intro.
        playedEntrance = tag.getBoolean("PlayedEntrance");
    }

    /**
     * Leaps, plunges and blinks would otherwise hurt him on landing.
     */
    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /**
     * Animation time follows the entity's own tick count.
     */
    @Override
    public double getTick(Object animatable) {
        return tickCount;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Four controllers: movement and cape loops chosen by the predicates with 5- and 8-tick
        // blends, an action controller with one triggerable clip per ACTION_ANIMS name under the
        // animation.naeus. prefix, and a guard loop that plays while isGuarding holds.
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
        // Standing plays idle; moving picks run above a limb swing of 0.55 and walk below it. The
        // cape predicate mirrors this with its own clips.
        if (!state.isMoving()) return state.setAndContinue(IDLE);
        return state.setAndContinue(state.getLimbSwingAmount() > 0.55f ? RUN : WALK);
    }

    private PlayState capePredicate(AnimationState<NaeusEntity> state) {
        if (!state.isMoving()) return state.setAndContinue(CAPE_IDLE);
        return state.setAndContinue(state.getLimbSwingAmount() > 0.55f ? CAPE_RUN : CAPE_WALK);
    }

    /**
     * Triggers on the action controller, so the name must be one registered from ACTION_ANIMS.
     */
    private void anim(String name) {
        triggerAnim("action", name);
    }

    @Override
    protected int getAbilityInterval() {
        // The base ability timer still runs every 100 ticks, but performSpecialAbility does
        // nothing; every action comes from chooseMove.
        return 100;
    }

    @Override
    protected void performSpecialAbility() {}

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
        // The first server tick starts the intro unless loaded save data or a director hold has
        // already marked it played.
        if (!playedEntrance) {
            playedEntrance = true;
            startMove(Move.INTRO, getTarget());
        }
        LivingEntity target = getTarget();
        if (target != null) trackTargetVelocity(target);
        // Outside moves and departures, invisibility left over from a move is cleared unless a
        // real Invisibility effect accounts for it, and a lingering shadow is lifted.
        if (currentMove == null && !isDeparting()) {
            if (isInvisible() && !hasEffect(MobEffects.INVISIBILITY)) {
                setInvisible(false);
            }
            if (shadowed) rise(serverLevel);
        }
        if (stanceTicks > 0) stanceTicks--;
        vfx().tick();
        tickEffects(serverLevel);
        // Every move cooldown drops by one per tick here; the separate counters below drop the
        // same way.
        moveCooldowns.replaceAll((k, v) -> Math.max(0, v - 1));
        if (disarmCooldown > 0) disarmCooldown--;
        if (soulEaterCooldown > 0) soulEaterCooldown--;
        if (summonCooldown > 0) summonCooldown--;
        if (flightAbilityCooldown > 0) flightAbilityCooldown--;
        if (gearAbilityCooldown > 0) gearAbilityCooldown--;
        // Checked before the move tick, so a crossed threshold aborts the running move in the same
        // tick.
        checkPhaseThresholds();
        if (currentMove != null) {
            tickCurrentMove(serverLevel);
        } else if (!directorHold && target != null && target.isAlive()) {
            // Once recovery runs out, chooseMove either starts a move or sets recoveryTicks to 5
            // to retry.
            if (--recoveryTicks <= 0) chooseMove(target);
        }
        // Ambient soul flames every 5 ticks unless he is sunk or invisible.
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
        // In the last phase his eyes leak violet every other tick.
        if (!shadowed && getPhase() == Phase.DREAD && tickCount % 2 == 0) {
            Vec3 eyes = getEyePosition().add(forward().scale(0.3));
            serverLevel.sendParticles(VIOLET_SMALL, eyes.x, eyes.y, eyes.z, 1, 0.05, 0.02, 0.05, 0.0);
        }
        // The flight and gear watches look only at a player target outside creative and spectator;
        // otherwise the flight count resets, while the gear cooldown is left alone.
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
        /**
         * Ticks until the circling side may flip, redrawn as 30 to 69 ticks each time.
         */
        private int circleTimer;
        private float circleSide = 1.0f;

        DuelGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * Runs only when free: a living target, no move and no director hold, so move scripts own
         * movement otherwise.
         */
        @Override
        public boolean canUse() {
            LivingEntity target = getTarget();
            return target != null && target.isAlive() && currentMove == null && !directorHold;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        /**
         * Ticked every game tick, so pathing and strafing update without the goal selector's usual
         * gaps.
         */
        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        /**
         * Clears pathing and strafing, so a starting move does not inherit the circling motion.
         */
        @Override
        public void stop() {
            getNavigation().stop();
            getMoveControl().strafe(0.0f, 0.0f);
        }

        /**
         * Beyond 4 blocks he paths to the target, at 1.45 speed past 10 blocks; within 4 he stops
         * pathing, keeps turning toward it and strafes sideways, also backing off below 2.2
         * blocks.
         */
        @Override
        public void tick() {
            LivingEntity target = getTarget();
            if (target == null) return;
            getLookControl().setLookAt(target, 30.0f, 30.0f);
            double dist = distanceTo(target);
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
            getMoveControl().strafe(dist < 2.2 ? -0.4f : 0.0f, 0.45f * circleSide);
        }
    }

    // ── the combinations ────────────────────────────────────────────────────────────────────

    private void chooseMove(LivingEntity target) {
        // Collects the moves open at this distance and phase, drops the last move if another
        // remains, lets CombatFlow reweigh each and draws one by weighted roll.
        double dist = distanceTo(target);
        Phase phase = getPhase();
        List<Move> candidates = new ArrayList<>();
        int totalWeight = 0;
        for (Move move : Move.values()) {
            // Weight 0 excludes the cinematic and execution-window moves.
            if (move.weight <= 0 || phase.ordinal() < move.minPhase) continue;
            if (cooldown(move) > 0) continue;
            if (dist < move.minRange || dist > move.maxRange) continue;
            if (move == Move.DISARM
                    && (disarmCooldown > 0 || !(target instanceof ServerPlayer p) || !DreadDisarm.canDisarm(p)))
                continue;
            // SOUL_BURST needs line of sight at the moment of choice.
            if (move == Move.SOUL_BURST && !hasLineOfSight(target)) continue;
            if ((move == Move.RAISE_DEAD || move == Move.FORMATION)
                    && (summonCooldown > 0 || minionCount() > 2)) continue;
            // RALLY needs no running rally and at least two minions.
            if (move == Move.RALLY && (rally != null || minionCount() < 2)) continue;
            candidates.add(move);
            totalWeight += move.weight;
        }
        // remove returns true only if lastMove was a candidate; with one candidate left a repeat
        // is allowed.
        if (candidates.size() > 1 && candidates.remove(lastMove)) {
            totalWeight -= lastMove.weight;
        }
        // Nothing qualifies: try again in 5 ticks.
        if (candidates.isEmpty()) {
            recoveryTicks = 5;
            return;
        }
        // the combat flow reweighs each candidate by its role and the range to the target
        int[] weights = new int[candidates.size()];
        int sum = 0;
        for (int i = 0; i < weights.length; i++) {
            Move move = candidates.get(i);
            // The reweigh gets the base weight, the role, the distance and the slash combo's
            // 4.5-block reach.
            weights[i] = flow.weigh(move.weight, role(move), dist, Move.SLASH_COMBO.maxRange);
            sum += weights[i];
        }
        // Example: weights 10, 6 and 7 sum to 23; a roll of 12 leaves 2 after the first and goes
        // negative at the second, which is chosen.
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

    /**
     * Resets all per-move state, stamps the cooldown, tells CombatFlow, halts pathing and
     * strafing, and announces named moves when the config allows. Every caller, chains and the
     * director included, goes through here, and no cooldown is checked.
     */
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
        moveCooldowns.put(move, move.cooldown);
        flow.start(target);
        getNavigation().stop();
        getMoveControl().strafe(0.0f, 0.0f);
        if (move.nameKey != null && LBConfig.SHOW_MOVE_NAMES.get()) {
            announce(move.nameKey);
        }
    }

    /**
     * Shown in each boss-bar player's action bar, dark purple in the last phase and light purple
     * before it.
     */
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
        // Ends a normal move as soon as its target is dead, removed or gone; cinematic, BROKEN and
        // EXECUTED moves keep running without one.
        LivingEntity target = moveTarget;
        if (!currentMove.cinematic()
                && currentMove != Move.BROKEN
                && currentMove != Move.EXECUTED
                && (target == null || !target.isAlive() || target.isRemoved())) {
            finishMove(level);
            return;
        }
        Move running = currentMove;
        int k = moveTick;
        // Each move method gets the tick number and returns true on the tick it is complete.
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
        // If the move method replaced the current move, the new move keeps its fresh tick 0 and
        // the old done flag is ignored.
        if (currentMove != running) return;
        moveTick++;
        // finishMove runs after the counter rises, so a move returning true at k still performs
        // that tick's actions.
        if (done) finishMove(level);
    }

    /**
     * Clears what any move may leave behind: held clips, stance, shadow, chain, siphon links and
     * march lanes. It ends an execution and restores visibility, gravity and cinema. Recovery then
     * comes from CombatFlow with a phase base of 14, 10 or 6 ticks, and a queued or random
     * follow-up may start.
     */
    private void finishMove(ServerLevel level) {
        Move finished = currentMove;
        currentMove = null;
        // Held poses do not return on their own, so each one is stopped by name.
        for (String held : HELD_ANIMS) stopTriggeredAnim("action", held);
        stanceTicks = 0;
        if (shadowed) rise(level);
        releaseChain();
        siphoned.clear();
        marchLanes.clear();
        marchHits.clear();
        if (finished == Move.EXECUTED) execution.end();
        if (isInvisible()) setInvisible(false);
        setNoGravity(false);
        // Clears the fall distance built up by leaps and plunges.
        fallDistance = 0;
        cinema(false);
        LivingEntity target = getTarget();
        // Without a target the distance passed is Double.MAX_VALUE.
        recoveryTicks = flow.finish(
                role(finished),
                switch (getPhase()) {
                    case DUELIST -> 14;
                    case GENERAL -> 10;
                    case DREAD -> 6;
                },
                target != null ? distanceTo(target) : Double.MAX_VALUE,
                Move.SLASH_COMBO.maxRange);
        Move next = chainNext;
        chainNext = null;
        // No follow-up after cinematic moves or without a living target; chainNext has already
        // been cleared either way.
        if (finished == null || finished.cinematic() || target == null || !target.isAlive()) return;
        // Ranged moves finished outside the first phase with the target more than 10 blocks away
        // get a 45% chance of a SHADOW_STEP follow-up, unless something is queued or the director
        // holds.
        if (next == null && !directorHold && finished.ranged() && getPhase() != Phase.DUELIST
                && distanceTo(target) > 10.0 && random.nextFloat() < 0.45f) {
            next = Move.SHADOW_STEP;
        }
        if (next != null) startMove(next, target);
    }

    /**
     * hit and length count ticks from the cut's own start.
     */
    private record Cut(String anim, int hit, int length) {}

    private static final Cut SLASH_R = new Cut("slash_right", 5, 11);
    private static final Cut SLASH_L = new Cut("slash_left", 5, 11);
    private static final Cut THRUST = new Cut("thrust", 7, 15);

    // ── the boss-script: one move's logic ───────────────────────────────────────────────────

    private boolean tickSlashCombo(ServerLevel level, LivingEntity target, int k) {
        // Cuts run back to back: with right, left and thrust lengths 11, 11 and 15 they start at k
        // 0, 11 and 22 and land at 5, 16 and 29, and the move ends at k 40. The last phase adds a
        // fourth cut starting at 37, landing at 42 and ending the move at 51.
        Cut[] cuts = getPhase() == Phase.DREAD
                ? new Cut[] {SLASH_R, SLASH_L, THRUST, SLASH_R}
                : new Cut[] {SLASH_R, SLASH_L, THRUST};
        int start = 0;
        for (int i = 0; i < cuts.length; i++) {
            Cut cut = cuts[i];
            int local = k - start;
            if (local >= 0 && local < cut.length()) {
                // First tick of a cut: turn hard, play the clip and step in when farther than 2.4
                // blocks, the thrust stepping further.
                if (local == 0) {
                    turnToward(target, 45.0f);
                    anim(cut.anim());
                    if (distanceTo(target) > 2.4) lungeToward(target, cut == THRUST ? 0.75 : 0.55);
                    level.playSound(
                            null,
                            blockPosition(),
                            SoundEvents.PLAYER_ATTACK_SWEEP,
                            SoundSource.HOSTILE,
                            1.0f,
                            0.6f);
                } else if (local < cut.hit()) {
                    // Until the hit he keeps tracking at a gentler 20 degrees per tick.
                    turnToward(target, 20.0f);
                }
                if (local == cut.hit()) {
                    if (cut == THRUST) thrustImpact(level, 1.25f);
                    else slashImpact(level, cut == SLASH_R, 1.0f);
                }
                // Any tick inside a cut returns here; only the gap after the last cut reaches the
                // end check.
                return false;
            }
            start += cut.length();
        }
        return k >= start + 3;
    }

    /**
     * Wide arc at chest height: a 3.6-block cone with a 75° half-angle, knockback 0.7 and lift
     * 0.25; fromRight picks the arc's sweep direction.
     */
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

    /**
     * Narrow and longer than the slash: 4.6 blocks within 22° of his facing, with stronger
     * knockback.
     */
    private void thrustImpact(ServerLevel level, float multiplier) {
        Vec3 tip = position().add(0, 1.25, 0).add(forward().scale(1.0));
        dfx().lance(tip, forward(), 3.6f, 4);
        level.playSound(null, blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 1.2f, 0.7f);
        level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.HOSTILE, 1.2f, 0.7f);
        coneStrike(4.6, 22.0, multiplier, 1.1, 0.2);
    }

    // ------------------------------------------------------------------
    // RIPOSTE — stand in ward; strike the wielder to be countered
    // ------------------------------------------------------------------
    private boolean tickRiposte(ServerLevel level, LivingEntity target, int k) {
        // Stance length shrinks with phase: 40, 34, then 28 ticks.
        int window = switch (getPhase()) { case DUELIST -> 40; case GENERAL -> 34; case DREAD -> 28; };
        if (k == 0) {
            faceTowards(target);
            anim("stance");
            stanceTicks = window;
            level.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.HOSTILE, 1.5F, 0.7F);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.5F, 0.6F);
        }
        // The parry resolves: counter-slash the wielder (see parry()).
        if (parried != null && parryAt >= 0) {
            // Ticks since the parry landed: counter clip at 0, blade lands at 5, move ends at 16.
            int p = k - parryAt;
            if (p == 0) {
                stanceTicks = 0;
                faceTowards(parried);
                anim("riposte");
                Vec3 blade = position().add(0, 1.6, 0).add(forward().scale(0.8));
                dfx().sparks(blade, 14, 1.6, 6);
                level.sendParticles(ParticleTypes.FLASH, blade.x, blade.y, blade.z, 1, 0, 0, 0, 0);
                level.playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 2.0F, 0.6F);
                level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.8F, 1.8F);
                pulse(1);
                if (parried instanceof ServerPlayer s) {
                    s.displayClientMessage(Component.translatable("message.legendarybosses.naeus.riposte")
                            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
                }
            }
            if (p == 5) { // blade lands
                faceTowards(parried);
                // The arc plays with multiplier 0, so coneStrike hits nobody; the only damage is
                // the direct strike on the parried one below, 1.7 times attack damage (32.3 at
                // base).
                slashImpact(level, true, 0);
                // The counter reaches only someone still alive and within 5.5 blocks.
                if (parried.isAlive() && parried.distanceTo(this) < 5.5F) {
                    if (strike(parried, 1.7F)) {
                        knock(parried, horizontal(parried.position().subtract(position())), 1.2, 0.35);
                        parried.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false));
                        parried.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1, false, false));
                    }
                    // The disarm attempt runs even if the strike was blocked, still subject to
                    // disarmCooldown.
                    if (parried instanceof ServerPlayer s) tryDisarm(s);
                    pulse(2);
                }
            }
            return p >= 16;
        }
        // Stance not yet expired and no parry: keep facing and show the tell.
        if (k < window) {
            if (target != null) faceTowards(target);
            // The charged sword glitters while he waits.
            if (k % 4 == 0) {
                Vec3 blade = position().add(0, 1.9 + (k % 12) / 24.0, 0).add(forward().scale(0.7)).add(right().scale(-0.20));
                tellParticles(level, VIOLET_SMALL, blade.x, blade.y, blade.z, 2, 0.04, 0.15, 0.04, 0.0);
                tellParticles(level, ParticleTypes.ENCHANT, blade.x, blade.y, blade.z, 3, 0.1, 0.3, 0.1, 0.4);
            }
            return false;
        }
        // Stance expires untouched: chain straight into a lunge or a slash combo.
        if (target != null && target.isAlive() && distanceTo(target) < 16) {
            // The expiry chain, taken only when the target is alive and within 16 blocks, picks
            // LUNGE beyond 3.5 blocks and the slash combo closer; otherwise the move just ends.
            moveCooldowns.put(Move.LUNGE, 0);
            chainNext = distanceTo(target) > 3.5 ? Move.LUNGE : Move.SLASH_COMBO;
        }
        return true;
    }

    /**
     * Returns true only when DreadDisarm.disarm succeeds; a success starts both disarm cooldowns,
     * so in a cone that hits several players only the first can be disarmed.
     */
    private boolean tryDisarm(ServerPlayer s) {
        if (disarmCooldown > 0) return false;
        if (DreadDisarm.disarm(s, this)) {
            disarmCooldown = DISARM_COOLDOWN;
            moveCooldowns.put(Move.DISARM, Move.DISARM.cooldown);
            return true;
        }
        return false;
    }

    /** During the riposte stance, a close melee hit becomes his riposte and projectiles are deflected. */
    private boolean parry(DamageSource source) {
        // Only during a RIPOSTE stance that has not yet parried, and never against an unstoppable
        // source.
        if (stanceTicks <= 0 || currentMove != Move.RIPOSTE || parryAt >= 0) return false;
        if (isUnstoppable(source)) return false;
        Entity direct = source.getDirectEntity();
        // A projectile is turned away at any range and does not use up the parry, so the stance
        // can deflect several shots; hurt then returns false.
        if (direct instanceof Projectile) {
            // Arrows are deflected flat — no riposte needed.
            if (level() instanceof ServerLevel l) {
                ward();
                Vec3 at = position().add(0, 1.6, 0).add(forward().scale(0.7));
                dfx().sparks(at, 6, 1.0, 5);
                l.playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.0F, 1.3F);
            }
            return true;
        }
        LivingEntity attacker = (source.getEntity() instanceof LivingEntity le) ? le : null;
        // The direct entity must be the living source itself, so only melee hits qualify; thrown
        // or indirect damage goes on to the normal checks.
        if (attacker == null || direct != attacker) return false;
        // Hits from beyond 6 blocks or tagged as explosions are not parried.
        if (attacker.distanceTo(this) > 6.0F || source.is(DamageTypeTags.IS_EXPLOSION)) return false;
        // Recording moveTick, which is the next tick to run, switches tickRiposte to the counter
        // on its next tick with p = 0.
        parried = attacker;
        parryAt = moveTick;
        return true;
    }

    // ------------------------------------------------------------------
    // LUNGE — the spectral sprint: a gliding thrust through the line
    // ------------------------------------------------------------------
    private boolean tickLunge(ServerLevel level, LivingEntity target, int k) {
        // Windup ticks 0..10 show the line, ticks 11..15 glide, tick 16 stops him and draws the
        // lance, and the move ends at 26.
        if (k == 0) {
            faceTowards(target);
            anim("lunge");
            level.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.HOSTILE, 1.2F, 0.5F);
        }
        if (k < 11) { // the windup shows the line
            faceTowards(target);
            if (k % 2 == 0) {
                // The tell follows the target on even ticks, dotting 1, 3, ... 13 blocks along the
                // horizontal line.
                Vec3 dir = horizontal(target.position().subtract(position())).normalize();
                for (int i = 1; i < 14; i += 2) {
                    Vec3 p = position().add(dir.scale(i));
                    tellParticles(level, VIOLET_SMALL, p.x, groundY(level, p.x, p.z, getY()) + 0.1, p.z, 1, 0.1, 0.0, 0.1, 0);
                }
            }
        }
        if (k == 11) {
            moveAnchor = position();
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.5F, 0.5F);
            level.playSound(null, blockPosition(), SoundEvents.TRIDENT_RIPTIDE_1.value(), SoundSource.HOSTILE, 1.2F, 0.8F);
        }
        if (k >= 11 && k <= 15) { // he glides low
            Vec3 f = forward();
            // Five ticks at 1.7 blocks per tick carry him about 8.5 blocks along his facing,
            // sinking slightly.
            setDeltaMovement(f.x * 1.7, -0.05, f.z * 1.7);
            hasImpulse = true;
            Vec3 p = position().add(0, 1.1, 0);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y, p.z, 6, 0.3, 0.4, 0.3, 0.01);
            level.sendParticles(VIOLET, p.x, p.y, p.z, 4, 0.3, 0.4, 0.3, 0.0);
            // moveHits lets each victim be struck once during the glide.
            for (LivingEntity e : victims(getBoundingBox().inflate(1.2, 0.5, 1.2))) {
                if (moveHits.add(e)) {
                    if (strike(e, 1.4F)) {
                        knock(e, f, 1.3, 0.35);
                        pulse(2);
                    }
                }
            }
        }
        if (k == 16) {
            setDeltaMovement(Vec3.ZERO);
            // The lance spans from the glide's start to where he stopped.
            if (moveAnchor != null) dfx().lance(moveAnchor.add(0, 1.2, 0), position().subtract(moveAnchor), (float) position().distanceTo(moveAnchor), 4);
        }
        return k >= 26;
    }

    // ------------------------------------------------------------------
    // OVERHEAD — leap at where they're going, spectral cleave
    // ------------------------------------------------------------------
    private boolean tickOverhead(ServerLevel level, LivingEntity target, int k) {
        if (k == 0) {
            faceTowards(target);
            anim("overhead");
        }
        if (k == 4) { // launch toward the lead point, gap capped at 9 blocks
            // Aims at where the target will be after six ticks of its smoothed motion.
            Vec3 land = target.position().add(targetVelocity.scale(6.0));
            Vec3 delta = horizontal(land.subtract(position()));
            double dist = Math.min(delta.length(), 9.0);
            Vec3 dir = dist > 0.01 ? delta.normalize() : forward();
            // Horizontal speed is gap / 7 per tick with a 0.62 upward kick: a 12-block gap is
            // capped to 9 and launches at about 1.29 blocks per tick.
            setDeltaMovement(dir.x * dist / 7.0, 0.62, dir.z * dist / 7.0);
            hasImpulse = true;
            // moveAnchor records the intended landing spot, which the ring marks.
            moveAnchor = position().add(dir.scale(dist));
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.2F, 0.5F);
            dfx().staticRing(new Vec3(moveAnchor.x, groundY(level, moveAnchor.x, moveAnchor.z, moveAnchor.y), moveAnchor.z), 3.8F, 12, 0, 0.12F);
        }
        // Six ticks after launch the drift drops to 30% and he falls fast for the slam at tick 12.
        if (k == 10) setDeltaMovement(getDeltaMovement().x * 0.3, -1.2, getDeltaMovement().z * 0.3);
        if (k == 12) { // cleave the ground
            Vec3 ground = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
            Vec3 impact = ground.add(forward().scale(1.2));
            pulse(2);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.2F, 0.7F);
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0F, 0.6F);
            dfx().slashArc(position().add(0, 1.2, 0), getYRot(), 90F, 2.4F, 110F, 10F, 3, 5, 0.6F);
            dfx().ring(impact, 0.5F, 5.0F, 7, 0, 0.4F);
            dfx().cracks(impact, 8, 1.5, 3.5, 30);
            dfx().soulFlames(impact, 8, 3.5, 14);
            groundBurst(level, impact, 18);
            // Victims within 4 blocks horizontally of the impact take 1.6x inside 1.8 blocks and
            // 1.1x beyond: 30.4 and 20.9 at base attack damage.
            for (LivingEntity e : victims(new AABB(impact, impact).inflate(4.0, 2.5, 4.0))) {
                double d = horizontal(e.position().subtract(impact)).length();
                if (d > 4.0) continue;
                if (strike(e, d < 1.8 ? 1.6F : 1.1F)) {
                    Vec3 away = horizontal(e.position().subtract(impact));
                    knock(e, away.lengthSqr() < 1.0E-4 ? forward() : away, 0.8, 0.6);
                }
            }
        }
        return k >= 22;
    }

    // ------------------------------------------------------------------
    // DISARM — close, fast blade work that can strip a player's weapon
    // ------------------------------------------------------------------
    private boolean tickDisarm(ServerLevel level, LivingEntity target, int k) {
        // Closes in with a short lunge first when farther than 2.6 blocks.
        if (k == 0) {
            faceTowards(target);
            anim("disarm");
            if (distanceTo(target) > 2.6) lunge(0.6); // close the gap first
        }
        if (k == 4) {
            Vec3 blade = position().add(0, 0.7, 0).add(forward().scale(1.0));
            tellParticles(level, ParticleTypes.ENCHANTED_HIT, blade.x, blade.y, blade.z, 6, 0.2, 0.1, 0.2, 0.1);
            level.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.HOSTILE, 1.5F, 0.6F);
        }
        if (k == 7) { // a short, sharp arc
            faceTowards(target);
            Vec3 blade = position().add(0, 1.5, 0).add(forward().scale(1.2));
            dfx().slashArc(position().add(0, 1.1, 0), getYRot(), 80F, 2.0F, 120F, 30F, 2, 4, 0.4F);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.7F, 2.0F);
            boolean took = false;
            // Every struck ServerPlayer gets a disarm attempt; sparks and the pulse show only if
            // one succeeded.
            for (LivingEntity e : coneStrike(3.8, 50, 0.6F, 0.3, 0.2)) {
                if (e instanceof ServerPlayer s) took |= tryDisarm(s);
            }
            if (took) {
                dfx().sparks(blade, 12, 1.4, 6);
                pulse(2);
            }
        }
        return k >= 18;
    }

    // ------------------------------------------------------------------
    // SHADOW STEP — sink, surface at their six, execution slash
    // ------------------------------------------------------------------
    private boolean tickShadowStep(ServerLevel level, LivingEntity target, int k) {
        // Timeline: sink clip from tick 0, fully sunk at 10 and ignoring ordinary damage, a shadow
        // trail toward the spot behind the target over ticks 11..21, a soul tell there at 20,
        // emerging at 22 and striking at 28; the move ends at 38.
        if (k == 0) {
            anim("sink");
            moveAnchor = position();
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0F, 0.5F);
        }
        if (k < 10) { // coil down into the grave
            level.sendParticles(SHADOW, getX(), getY() + 0.2, getZ(), 6, 0.5, 0.1, 0.5, 0);
            level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.3, getZ(), 2, 0.4, 0.1, 0.4, 0.02);
        }
        if (k == 10) sink(level);
        if (k > 10 && k < 22) { // surface trail: the stalk made visible
            // The destination is recomputed each tick, so the trail bends as the target turns; at
            // k 21 it is 11/12 of the way there.
            Vec3 dest = behind(target, 2.0);
            Vec3 p = moveAnchor.add(dest.subtract(moveAnchor).scale((k - 10) / 12.0));
            double y = groundY(level, p.x, p.z, p.y) + 0.05;
            level.sendParticles(SHADOW, p.x, y, p.z, 8, 0.5, 0.02, 0.5, 0);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, y, p.z, 1, 0.3, 0.05, 0.3, 0.01);
        }
        if (k == 20) {
            Vec3 dest = behind(target, 2.0);
            tellParticles(level, ParticleTypes.SOUL, dest.x, dest.y + 0.2, dest.z, 10, 0.3, 0.1, 0.3, 0.05);
            level.playSound(null, dest.x, dest.y, dest.z, SoundEvents.SOUL_SAND_BREAK, SoundSource.HOSTILE, 2.0F, 0.5F);
        }
        if (k == 22) { // emerge — execution
            // If nothing fits behind the target he tries two blocks to his own right of it; if
            // that also fails he emerges where he stands.
            if (!blinkTo(level, behind(target, 2.0))) {
                blinkTo(level, target.position().add(right().scale(2.0))); // any flank is better than none
            }
            faceTowards(target);
            rise(level);
            anim("emerge");
            groundBurst(level, position(), 14);
            dfx().soulFlames(position(), 5, 1.6, 10);
        }
        if (k == 28) { // short backstab cone
            faceTowards(target);
            dfx().slashArc(position().add(0, 1.2, 0), getYRot(), 75F, 2.6F, 160F, 40F, 3, 5, 0.6F);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 1.4F, 0.6F);
            // The backstab cone reaches 3.6 blocks at a 70° half-angle with a high 0.85 lift.
            if (!coneStrike(3.6, 70, 1.3F, 0.4, 0.85).isEmpty()) pulse(2);
        }
        return k >= 38;
    }

    // ------------------------------------------------------------------
    // SOUL BURST — volleys of soul bolts, a second one during Dread phase
    // ------------------------------------------------------------------
    private boolean tickSoulBurst(ServerLevel level, LivingEntity target, int k) {
        // Three bolts in the first phase and five after; in the last phase a second volley fires
        // at tick 22 and the bolts home on the target.
        int bolts = getPhase() == Phase.DUELIST ? 3 : 5;
        boolean twice = getPhase() == Phase.DREAD; // a second volley
        if (k == 0 || (twice && k == 16)) {
            faceTowards(target);
            anim("burst");
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 1.5F, 0.7F);
        }
        if (k == 6 || (twice && k == 22)) {
            Vec3 from = position().add(0, 1.3, 0).add(forward().scale(1.0));
            // Aim point: the target's eyes led by eight ticks of its motion and lowered 0.4.
            Vec3 aim = target.getEyePosition().add(targetVelocity.scale(8.0)).subtract(0, 0.4, 0);
            // atan2 minus 90 turns the horizontal aim into the yaw that facing() maps back to this
            // direction; pitch is the climb angle over the horizontal gap.
            double baseYaw = Math.toDegrees(Math.atan2(aim.z - from.z, aim.x - from.x)) - 90;
            double pitch = Math.atan2(aim.y - from.y, horizontal(aim.subtract(from)).length());
            for (int i = 0; i < bolts; i++) {
                // Bolts fan 16° apart around the aim: with five, the offsets are -32, -16, 0, 16
                // and 32 degrees.
                double yaw = baseYaw + (i - (bolts - 1) / 2.0) * 16.0;
                Vec3 dir = facing(yaw).scale(Math.cos(pitch)).add(0, Math.sin(pitch), 0);
                // A null homing target makes the bolt fly straight.
                effects.add(new SoulBolt(from, dir, twice ? target : null));
            }
            dfx().slashArc(position().add(0, 1.3, 0), getYRot(), 0F, 2.4F, 160F, 20F, 3, 5, 0.5F);
            level.playSound(null, blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 1.5F, 0.5F);
        }
        return k >= (twice ? 34 : 18);
    }

    // ------------------------------------------------------------------
    // MINIONS — the Dread Skeleton squad
    // ------------------------------------------------------------------
    private int minionCount() {
        // Counts living dread skeletons in a box 64 blocks around him whose master is this boss,
        // leaving out followers.
        return level().getEntitiesOfClass(DreadSkeletonEntity.class, getBoundingBox().inflate(64),
            s -> s.isAlive() && getUUID().equals(s.master())
                && s.role() != DreadSkeletonEntity.Role.FOLLOWER).size();
    }

    private void raiseMinion(ServerLevel level, Vec3 at, DreadSkeletonEntity.Role role) {
        // A null result from create skips the spawn.
        DreadSkeletonEntity skel = ModEntityTypes.DREAD_SKELETON.get().create(level);
        if (skel == null) return;
        Vec3 ground = new Vec3(at.x, groundY(level, at.x, at.z, at.y), at.z);
        skel.moveTo(ground.x, ground.y, ground.z, getYRot(), 0);
        // The head slot is emptied after finalizeSpawn, so it ends empty whatever that call put
        // there.
        skel.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(ground)), MobSpawnType.MOB_SUMMONED, null);
        skel.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY); // they rise bareheaded
        skel.setCanPickUpLoot(false);
        // serve binds the skeleton to this boss in the given role; the boss's target is copied
        // when one exists.
        skel.serve(this, role);
        if (getTarget() != null) skel.setTarget(getTarget());
        level.addFreshEntity(skel);
        groundBurst(level, ground, 10);
        level.sendParticles(ParticleTypes.SOUL, ground.x, ground.y + 0.5, ground.z, 6, 0.3, 0.4, 0.3, 0.03);
        dfx().soulFlame(ground, 0.8F, 0, 10);
        level.playSound(null, BlockPos.containing(ground), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 1.2F, 0.6F);
    }

    /** Raises an archer or swordsman at the given spot unless he is dying or already has eight minions. */
    public boolean raiseFromGrave(ServerLevel level, Vec3 at) {
        // The cap check uses minionCount, so followers do not count toward the eight.
        if (isDeadOrDying() || minionCount() >= MINION_CAP) return false;
        raiseMinion(level, at, random.nextBoolean() ? DreadSkeletonEntity.Role.ARCHER : DreadSkeletonEntity.Role.SWORDSMAN);
        return true;
    }

    private boolean tickRaiseDead(ServerLevel level, LivingEntity target, int k) {
        // Rewritten every tick of the move, so the 1400-tick summon cooldown effectively starts
        // from the move's last tick.
        summonCooldown = SUMMON_COOLDOWN;
        // Fills up to eight minions, never below zero. With 3 alive, 5 are raised. The count is
        // fixed once the hands mark the spots at k=8, so the ring at k=30 matches them.
        if (k <= 8) raiseCount = Math.max(0, MINION_CAP - minionCount());
        int n = raiseCount;
        if (k == 0) {
            anim("raise_dead");
            moveAnchor = position();
            cinemaYaw = getYRot();
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0f, 0.5f);
        }
        // Locks yaw every tick, so the ring of hands stays aligned with cinemaYaw.
        lockYaw(cinemaYaw);
        if (k == 6) {
            pulse(1);
            Vec3 ahead = moveAnchor.add(facing(cinemaYaw).scale(1.0));
            dfx().cracks(new Vec3(ahead.x, groundY(level, ahead.x, ahead.z, ahead.y), ahead.z), 10, 2.0, 6.0, 40);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.8f, 0.6f);
        }
        // Hands break the earth — the fx fire, then the minions follow them up:
        if (k == 8) {
            // Hands mark the n spots that minionSpot reproduces at tick 30.
            for (int i = 0; i < n; i++) {
                Vec3 spot = minionSpot(level, i, n, 4.0, 7.5);
                dfx().boneHand(spot, cinemaYaw + random.nextInt(360), 0, 26);
            }
        }
        if (k > 8 && k < 30 && k % 5 == 0) {
            level.playSound(null, blockPosition(), SoundEvents.SKELETON_AMBIENT, SoundSource.HOSTILE, 1.5f,
                    0.5f);
        }

        if (k == 30) {
            // minionCount is checked before each raise, so raising stops as soon as eight exist.
            for (int i = 0; i < n && minionCount() < MINION_CAP; i++) {
                raiseMinion(level, minionSpot(level, i, n, 4.0, 7.5),
                        i % 2 == 0 ? DreadSkeletonEntity.Role.ARCHER : DreadSkeletonEntity.Role.SWORDSMAN);
            }
            for (ServerPlayer p : getBossBarPlayers())
                p.displayClientMessage(Component.translatable("message.legendarybosses.naeus.rise")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
        }
        return k >= 42;
    }

    /** Spread positions in a ring around the move anchor, ground-snapped. */
    private Vec3 minionSpot(ServerLevel level, int i, int n, double inner, double outer) {
        // Spot i sits at angle i·2π/n plus a yaw-based offset, at a distance stepped by (i·37 mod
        // 10)/10 between inner and outer: with 4 and 7.5, i = 0 gives 4.0, i = 1 gives 6.45 and i
        // = 2 gives 5.4.
        double a = i * Math.PI * 2 / Math.max(1, n) + cinemaYaw * 0.017;
        double dist = inner + (outer - inner) * ((i * 37 % 10) / 10.0);
        Vec3 p = moveAnchor.add(Math.cos(a) * dist, 0.0, Math.sin(a) * dist);
        return new Vec3(p.x, groundY(level, p.x, p.z, moveAnchor.y), p.z);
    }

    // -------- Special 2: Rapid Volley (k=6: her ARCHERS loose too) --------

    private boolean tickVolley(ServerLevel level, LivingEntity target, int k) {
        // Four marks, five in the last phase.
        int n = getPhase() == Phase.DREAD ? 5 : 4;
        if (k == 0) {
            faceTowards(target);
            anim("command");
            moveAnchor = target.position();
            // Rain points spread around (and a little ahead of) the target:
            List<Vec3> marks = new ArrayList<>();
            // The first mark leads by 18 ticks of target motion; the rest fall around the target
            // at random angles, with x and z distances of 2.5 to 5.5 drawn separately.
            marks.add(target.position().add(targetVelocity.scale(18.0)));
            for (int i = 1; i < n; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                marks.add(target.position().add(Math.cos(a) * (2.5 + random.nextDouble() * 3.0), 0,
                        Math.sin(a) * (2.5 + random.nextDouble() * 3.0)));
            }
            for (Vec3 m : marks) {
                Vec3 at = new Vec3(m.x, groundY(level, m.x, m.z, target.getY()), m.z);
                dfx().staticRing(at, 2.0f, 30, 0, 0.1f);
                // Each mark gets an ArrowRain that drops its arrows 26 ticks later.
                effects.add(new ArrowRain(at, 26));
            }
            level.playSound(null, blockPosition(), SoundEvents.SKELETON_AMBIENT, SoundSource.HOSTILE, 2.0f, 0.4f);
        }
        if (k == 6) {
            for (ServerPlayer p : getBossBarPlayers())
                p.displayClientMessage(Component.translatable("message.legendarybosses.naeus.loose")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
            // At tick 6 every living archer of his in a box 32 blocks around him that can see the
            // target fires one shot at it.
            for (DreadSkeletonEntity arch : level.getEntitiesOfClass(DreadSkeletonEntity.class, getBoundingBox().inflate(32),
                    s -> s.isAlive() && getUUID().equals(s.master())
                            && s.role() == DreadSkeletonEntity.Role.ARCHER)) {
                if (arch.hasLineOfSight(target)) {
                    arch.setTarget(target);
                    arch.performRangedAttack(target, 1.0f);
                }
            }
            level.playSound(null, blockPosition(), SoundEvents.ARROW_SHOOT, SoundSource.HOSTILE, 2.0f, 0.6f);
        }
        return k >= 32;
    }

    // -------- Special 3: Skeleton Formation (k=18: the line stands up; swordsmen close) --------

    private boolean tickFormation(ServerLevel level, LivingEntity target, int k) {
        // The same per-tick rewrite of the summon cooldown as in RAISE_DEAD.
        summonCooldown = SUMMON_COOLDOWN;
        // Read fresh each tick. chooseMove offers FORMATION only with at most two minions, so n is
        // 5 then; the floor of 2 matters only for other starts.
        int n = Math.min(5, Math.max(2, MINION_CAP - minionCount()));
        if (k == 0) {
            faceTowards(target);
            anim("command");
            Vec3 fwd = horizontal(target.position().subtract(position()));
            fwd = fwd.lengthSqr() < 1e-4 ? forward() : fwd.normalize();
            // The line forms 4.5 blocks past the target, on the side away from the boss.
            moveAnchor = target.position().add(fwd.scale(4.5)); // the line forms behind the target
            // cinemaYaw is the yaw facing along fwd, so facing(cinemaYaw) rebuilds fwd at tick 18;
            // the hands face back toward the boss.
            cinemaYaw = (float) (Math.toDegrees(Math.atan2(fwd.z, fwd.x)) - 90.0F);
            Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
            for (int i = 0; i < n; i++) {
                // Spots are 1.6 blocks apart along the line, centred on the anchor: five give
                // offsets -3.2, -1.6, 0, 1.6 and 3.2.
                Vec3 spot = moveAnchor.add(side.scale((i - (n - 1) / 2.0) * 1.6));
                Vec3 at = new Vec3(spot.x, groundY(level, spot.x, spot.z, target.getY()), spot.z);
                dfx().boneHand(at, cinemaYaw + 180.0F, 0, 20);
                tellParticles(level, ParticleTypes.SOUL, at.x, at.y + 0.2, at.z, 4, 0.3, 0.05, 0.3, 0.02);
            }
            level.playSound(null, target.blockPosition(), SoundEvents.SKELETON_AMBIENT, SoundSource.HOSTILE, 2.0f, 0.4f);
        }
        if (k == 18) {
            Vec3 fwd = facing(cinemaYaw);
            Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
            // Swordsmen rise on the same offsets the hands marked at tick 0.
            for (int i = 0; i < n; i++)
                raiseMinion(level, moveAnchor.add(side.scale((i - (n - 1) / 2.0) * 1.6)),
                        DreadSkeletonEntity.Role.SWORDSMAN);
            for (ServerPlayer p : getBossBarPlayers())
                p.displayClientMessage(Component.translatable("message.legendarybosses.naeus.formation")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
        }
        if (k == 22) {
            // Chain into a lunge from range, otherwise the slash combo.
            moveCooldowns.put(Move.LUNGE, 0);
            // The chain picks LUNGE beyond 4 blocks and the slash combo otherwise; the move
            // finishes on this same tick.
            chainNext = distanceTo(target) > 4.0 ? Move.LUNGE : Move.SLASH_COMBO;
        }
        return k >= 22;
    }

    // -------- Special 4: Dread Phase (k=0: the AURA — once; k=14: the VANISH) --------

    private boolean tickDread(ServerLevel level, LivingEntity target, int k) {
        // Tick 0: taunt, sounds, and 150 ticks of Darkness with a message for boss-bar players
        // within 48 blocks.
        if (k == 0) {
            anim("taunt");
            level.playSound(null, blockPosition(), SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 1.5f,
                    0.6f);
            level.playSound(null, blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 1.5f,
                    0.5f);
            for (ServerPlayer p : getBossBarPlayers()) { // only players within range
                if (p.distanceTo(this) < 48.0f) {
                    p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 150, 0, false, false));
                    p.displayClientMessage(Component.translatable("message.legendarybosses.naeus.dread")
                            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
                }
            }
            dfx().ring(position(), 0.5f, 20.0f, 14, 2, 0.6f);
        }
        // From tick 14 he is invisible; the stalk below runs while moveAnchor is still null.
        if (k == 14) {
            setInvisible(true);
            level.sendParticles(SHADOW, getX(), getY() + 1.0, getZ(), 30, 0.3, 0.8, 0.3, 0.0);
        }
        // Stalk the target unseen until close, then reappear and strike.
        if (k > 14 && moveAnchor == null) {
            // A heartbeat every 10 ticks, rising in pitch, and faint shadow every 3 ticks give the
            // unseen stalk away.
            if (k % 10 == 0)
                level.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2.0f,
                        0.5f + k / 200.0f);
            if (k % 3 == 0)
                level.sendParticles(SHADOW, getX(), getY() + 0.05, getZ(), 2, 0.2, 0.0, 0.2, 0.0);
            // Paths toward the moving target at speed 1.35.
            getNavigation().moveTo(target, 1.35);
            getLookControl().setLookAt(target, 30.0f, 30.0f);
            // Close enough, or the stalk has run too long:
            if (distanceTo(target) < 2.6 || k >= 100) {
                // Reveal: setting moveAnchor ends the stalk branch, visibility returns and
                // strikeAt records this tick.
                getNavigation().stop();
                moveAnchor = position();
                faceTowards(target);
                setInvisible(false);
                anim("slash_right");
                level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0f,
                        0.4f);
                strikeAt = k;
            }
        }
        // Five ticks after the reveal the cone lands: 3.8 blocks, 80° half-angle, 1.6x, knockback
        // 1.0.
        if (moveAnchor != null && k == strikeAt + 5) {
            Vec3 chest = position().add(0.0, 1.2, 0.0);
            dfx().slashArc(chest, getYRot(), -18.0f, 3.0f, 10.0f, 170.0f, 3, 6, 0.7f);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 1.5f,
                    0.5f);
            if (!coneStrike(3.8, 80, 1.6f, 1.0, 0.4).isEmpty())
                pulse(2);
        }
        // Done 14 ticks after the reveal; the reveal is forced by tick 100, so the move lasts at
        // most 114 ticks.
        return moveAnchor != null && k >= strikeAt + 14;
    }

    // -------- Special 5: Soul Prison (k=0: the pen; k=10: the herding blink; k=14: the rush) --------

    private boolean tickSoulPrison(ServerLevel level, LivingEntity target, int k) {
        // The pen is a 7-block ring around the target's ground point that lasts 160 ticks as a
        // SoulPrison effect, outliving this move, which ends at tick 14.
        float radius = 7.0f;
        if (k == 0) {
            faceTowards(target);
            anim("command");
            Vec3 center = new Vec3(target.getX(), groundY(level, target.getX(), target.getZ(), target.getY()),
                    target.getZ());
            moveAnchor = center;
            dfx().soulFireRing(center, radius, 160);
            dfx().staticRing(center, radius, 160, 1, 0.15f);
            effects.add(new SoulPrison(center, radius, 160));
            level.playSound(null, BlockPos.containing(center), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 2.0f, 0.4f);
            level.playSound(null, BlockPos.containing(center), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE,
                    2.0f, 0.4f);
        }
        // She stands outside her own pen: blink inside it.
        if (k == 10 && horizontal(position().subtract(moveAnchor)).length() > radius - 1.0) {
            // Only when he is more than 6 blocks from the center: he blinks to 5 blocks from it on
            // his own side.
            Vec3 in = moveAnchor.add(horizontal(position().subtract(moveAnchor)).normalize().scale(radius - 2.0));
            groundBurst(level, position(), 10);
            blinkTo(level, in);
            groundBurst(level, position(), 10);
            dfx().soulFlames(position(), 5, 1.2, 10);
            level.playSound(null, blockPosition(), SoundEvents.SOUL_SAND_BREAK, SoundSource.HOSTILE, 2.0f, 0.5f);
        }
        // At tick 14 both follow-up cooldowns are cleared and the chain picks LUNGE beyond 4.5
        // blocks, the slash combo otherwise.
        if (k == 14) {
            moveCooldowns.put(Move.SLASH_COMBO, 0);
            moveCooldowns.put(Move.LUNGE, 0);
            chainNext = distanceTo(target) > 4.5 ? Move.LUNGE : Move.SLASH_COMBO;
        }
        return k >= 14;
    }

    // -------- Special 6: Sky Execution (k=18: lightning on the blade; k=40: she locks;
    //                                     k=45: the slam and three tear lines) --------

    private boolean tickExecution(ServerLevel level, LivingEntity target, int k) {
        // Faces the target until tick 40, when the yaw locks; lightning hits the raised blade at
        // 18, three lane tells run over 19..39, and the slam at 45 hits close victims and sends
        // out three tear lines.
        if (k == 0) {
            faceTowards(target);
            anim("sky");
            cinemaYaw = getYRot();
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.0f, 0.5f);
        }
        if (k < 40) {
            faceTowards(target);
            cinemaYaw = getYRot();
        }
        if (k == 18) {
            Vec3 tip = position().add(0.0, 4.2, 0.0);
            lightning(level, tip, true);
            pulse(2);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, tip.x, tip.y, tip.z, 30, 0.3, 0.5, 0.3, 0.3);
        }
        // Tell the three lanes the tear lines will run along:
        if (k > 18 && k < 40 && k % 2 == 0) {
            Vec3 tip = position().add(0.0, 3.8, 0.0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, tip.x, tip.y, tip.z, 4, 0.2, 0.6, 0.2, 0.1);
            level.sendParticles(VIOLET, tip.x, tip.y, tip.z, 3, 0.2, 0.6, 0.2, 0.0);
            // Lanes at -40°, 0° and +40° from the captured facing, dotted from 2 to 20 blocks.
            for (double spread : new double[]{-40.0, 0.0, 40.0}) {
                Vec3 dir = facing(cinemaYaw + spread);
                for (int i = 2; i < 22; i += 2) {
                    Vec3 p = position().add(dir.scale(i));
                    tellParticles(level, VIOLET_SMALL, p.x, groundY(level, p.x, p.z, getY()) + 0.15, p.z, 1, 0.2, 0.0,
                            0.2, 0.0);
                }
            }
        }
        if (k == 40) {
            lockYaw(cinemaYaw);
            anim("execute");
        }
        if (k == 45) {
            pulse(3);
            Vec3 ground = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0f,
                    0.5f);
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 1.5f, 0.8f);
            dfx().ring(ground, 0.5f, 6.0f, 8, 0, 0.5f);
            dfx().cracks(ground, 12, 2.0, 5.0, 40);
            // Close slam: anyone in the box 3.5 blocks around his hitbox takes 1.2x and is thrown
            // outward.
            for (LivingEntity v : victims(getBoundingBox().inflate(3.5, 2.0, 3.5))) {
                if (strike(v, 1.2f))
                    knock(v, horizontal(v.position().subtract(position())), 1.0, 0.6);
            }
            // Each tear line travels 22 blocks from the slam point.
            for (double spread : new double[]{-40.0, 0.0, 40.0})
                effects.add(new TearLine(ground, facing(cinemaYaw + spread), 22));
        }
        return k >= 66;
    }

    // -------- Special 7: Phantom Cuts (k=0: lines; k=18: the sink; k=20+3i: the appearing cuts;
    //                                     k=sheath: the return; k=sheath+5: the iai) --------

    private boolean tickPhantomCuts(ServerLevel level, LivingEntity target, int k) {
        // Three, four or five cuts by phase.
        int cuts = switch (getPhase()) {
            case DUELIST -> 3;
            case GENERAL -> 4;
            case DREAD -> 5;
        };
        // Timing with three cuts: tell until 18, sink at 18, cuts at 20, 23 and 26, sheath at 29,
        // every line strikes at 34 and the move ends at 47.
        int tell = 18;
        int first = tell + 2;
        int sheath = first + cuts * 3;
        if (k == 0) {
            faceTowards(target);
            anim("iai");
            cutLines.clear();
            // Every line crosses the target's position led by eight ticks.
            Vec3 c = target.position().add(targetVelocity.scale(8.0));
            // Lines share a random base angle and split 180° evenly, each jittered by up to ±10°,
            // running 5.5 blocks either side of the center.
            double base = random.nextDouble() * 180.0;
            for (int i = 0; i < cuts; i++) {
                Vec3 dir = facing(base + i * 180.0 / cuts + (random.nextDouble() - 0.5) * 20.0);
                Vec3 a = c.subtract(dir.scale(5.5));
                Vec3 b = c.add(dir.scale(5.5));
                // Alternate ends so each cut starts where the last one finished:
                if (i % 2 == 1) {
                    Vec3 swap = a;
                    a = b;
                    b = swap;
                }
                cutLines.add(new Vec3[]{new Vec3(a.x, groundY(level, a.x, a.z, c.y), a.z),
                        new Vec3(b.x, groundY(level, b.x, b.z, c.y), b.z)});
            }
            level.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.HOSTILE,
                    1.5f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.5f, 0.5f);
        }
        // During the tell each line is dotted at steps of 0.07 along its length, 15 dots per line.
        if (k < tell && k % 2 == 0) {
            for (Vec3[] line : cutLines) {
                Vec3 d = line[1].subtract(line[0]);
                for (double f = 0.0; f <= 1.0; f += 0.07) {
                    Vec3 p = line[0].add(d.scale(f));
                    tellParticles(level, VIOLET_SMALL, p.x, p.y + 0.15, p.z, 1, 0.03, 0.0, 0.03, 0.0);
                }
            }
        }
        if (k == tell)
            sink(level);
        for (int i = 0; i < cuts; i++) {
            if (k == first + i * 3) {
                Vec3[] line = cutLines.get(i);
                dfx().cut(line[0].add(0.0, 1.1, 0.0), line[1].add(0.0, 1.1, 0.0), 0.12f, 2);
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, line[1].x, line[1].y + 1.0, line[1].z, 6, 0.2, 0.4,
                        0.2, 0.02);
                level.playSound(null, BlockPos.containing(line[1]), SoundEvents.PLAYER_ATTACK_SWEEP,
                        SoundSource.HOSTILE, 1.5f, 1.3f + i * 0.1f);
                // He is sunk during these teleports, so he takes no ordinary damage while darting
                // along the lines.
                teleportTo(line[1].x, line[1].y, line[1].z);
            }
        }
        // At the sheath he blinks to the last line's end, surfaces and plays the draw.
        if (k == sheath) {
            Vec3[] last = cutLines.get(cuts - 1);
            blinkTo(level, last[1]);
            rise(level);
            faceTowards(target);
            anim("iai_cut");
            level.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.HOSTILE, 2.0f,
                    1.6f);
        }
        // Every line lands at once; each victim is hit at most once per move.
        if (k == sheath + 5) {
            pulse(2);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 2.0f, 0.6f);
            level.playSound(null, blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1.0f, 0.5f);
            for (Vec3[] line : cutLines) {
                Vec3 a = line[0].add(0.0, 1.1, 0.0);
                Vec3 b = line[1].add(0.0, 1.1, 0.0);
                dfx().cut(a, b, 0.55f, 4);
                dfx().sparks(a.add(b).scale(0.5), 6, 1.6, 6);
                for (LivingEntity v : victims(new AABB(a, b).inflate(1.5, 2.0, 1.5))) {
                    Vec3 at = v.position().add(0.0, 1.1, 0.0);
                    // A victim within 1.2 blocks of any line at chest height is hit; moveHits
                    // keeps crossing lines from hitting twice.
                    if (distanceToSegment(at, a, b) < 1.2 && moveHits.add(v)) {
                        strike(v, 1.3f);
                        v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1, false, false));
                    }
                }
            }
        }
        return k >= sheath + 18;
    }

    // ============ SOUL PEARL ============
    private boolean tickSoulPearl(ServerLevel level, LivingEntity target, int t) {
        // Throw at 0, pearl launched at 6 and landing at 20, when he appears 3.5 blocks above the
        // landing and plunges; impact at 26, end at 38.
        if (t == 0) {
            faceTowards(target);
            anim("throw");
        }
        if (t == 6) {
            // The landing leads by 14 ticks of target motion, the same as the pearl's 14-tick
            // flight.
            Vec3 aim = target.position().add(targetVelocity.scale(14));
            moveAnchor = new Vec3(aim.x, groundY(level, aim.x, aim.z, target.getY()), aim.z);
            Vec3 hand = position().add(0, 2.2, 0).add(right().scale(-0.4));
            effects.add(new PearlFlight(hand, moveAnchor.add(0, 0.4, 0), 14));
            dfx().staticRing(moveAnchor, 3.2F, 28, 0, 0.12F);
            level.playSound(null, blockPosition(), SoundEvents.ENDER_PEARL_THROW, SoundSource.HOSTILE, 1.5F, 0.6F);
        }
        if (t == 20) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 1, getZ(), 30, 0.3, 0.8, 0.3, 0.1);
            level.playSound(null, blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.5F, 0.6F);
            teleportTo(moveAnchor.x, moveAnchor.y + 3.5, moveAnchor.z);
            faceTowards(target);
            anim("plunge");
            setDeltaMovement(0, -0.4, 0);
            level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1, getZ(), 16, 0.3, 0.6, 0.3, 0.05);
        }
        // Falls one block per tick until the impact.
        if (t > 20 && t < 26) setDeltaMovement(0, -1.0, 0);
        if (t == 26) {
            Vec3 crater = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
            pulse(2);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.2F, 0.8F);
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0F, 0.5F);
            dfx().ring(crater, 0.5F, 4.5F, 7, 0, 0.4F);
            dfx().cracks(crater, 10, 1.5, 4.0, 30);
            dfx().soulFlames(crater, 8, 3.0, 14);
            groundBurst(level, crater, 20);
            for (LivingEntity victim : victims(new AABB(crater, crater).inflate(3.4, 2.5, 3.4))) {
                double dist = horizontal(victim.position().subtract(crater)).length();
                // Within 3.4 blocks: 1.8x inside 1.6 blocks and 1.3x beyond.
                if (dist <= 3.4 && strike(victim, dist < 1.6 ? 1.8F : 1.3F)) {
                    Vec3 push = horizontal(victim.position().subtract(crater));
                    knock(victim, push.lengthSqr() < 1.0E-4 ? forward() : push, 0.9, 0.6);
                }
            }
        }
        return t >= 38;
    }

    // ============ SOUL CHAINS ============
    private boolean tickSoulChains(ServerLevel level, LivingEntity target, int t) {
        // Lock-on rune for ticks 0..9, the bind at 10, a hold over 10..15, then the reel from 16
        // until the victim is close or dead or tick 34 comes; the pull ends by queuing a slash
        // combo.
        if (t == 0) {
            faceTowards(target);
            anim("pull");
            level.playSound(null, blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.HOSTILE, 2.0F, 0.5F);
        }
        if (t < 10) {
            // lock-on rune on the prey
            faceTowards(target);
            // Three flames spin around the victim, rising 0.08 per tick.
            double spin = t * 0.9;
            for (int i = 0; i < 3; i++) {
                double a = spin + i * Math.PI * 2 / 3;
                tellParticles(level, ParticleTypes.SOUL_FIRE_FLAME,
                        target.getX() + Math.cos(a) * 0.9, target.getY() + 0.1 + t * 0.08,
                        target.getZ() + Math.sin(a) * 0.9, 1, 0, 0, 0, 0);
            }
        }
        if (t == 10) {
            // No line of sight, or more than 20 blocks, at tick 10 snaps the chain and ends the
            // move.
            if (!hasLineOfSight(target) || distanceTo(target) > 20) {
                level.playSound(null, blockPosition(), SoundEvents.CHAIN_BREAK, SoundSource.HOSTILE, 1.5F, 0.7F);
                return true;
            }
            chained = target;
            chainAnchor = chainHand();
            // One display entity per chain link, about 0.75 blocks each.
            int links = Mth.clamp((int) (chainAnchor.distanceTo(chainEnd(target)) / 0.75), 2, 28);
            // Links spawn at chainAnchor with a zero-size pose and never expire on their own;
            // layChain sizes and places them. The count is distance / 0.75 clamped to 2..28, so a
            // 9-block gap makes 12 links.
            for (int i = 0; i < links; i++) {
                chainLinks.add(vfx().block(Blocks.CHAIN.defaultBlockState(), chainAnchor,
                        DisplayFx.Pose.box(new Vector3f(), new Quaternionf(), new Vector3f())).forever());
            }
            // Slowness V for one second while bound.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 4, false, false));
            level.playSound(null, target.blockPosition(), SoundEvents.CHAIN_HIT, SoundSource.HOSTILE, 2.0F, 0.6F);
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 1.5F, 0.6F);
        }
        // Before the bind nothing more happens this tick.
        if (chained == null) return false;
        // Links are re-laid every tick, following both ends.
        layChain();
        if (t >= 16) {
            // Reel the prey to a point in front of Naeus.
            Vec3 spot = position().add(forward().scale(1.6));
            Vec3 toSpot = spot.subtract(chained.position());
            // Reeling stops within 2.4 blocks horizontally of the spot in front of him, at tick
            // 34, or when the victim dies.
            boolean onTop = horizontal(toSpot).length() < 2.4 || t >= 34 || !chained.isAlive();
            if (onTop) {
                chained.setDeltaMovement(Vec3.ZERO);
                chained.hurtMarked = true;
                releaseChain();
                moveCooldowns.put(Move.SLASH_COMBO, 0);
                chainNext = Move.SLASH_COMBO; // the pull sets them up for the blades
                return true;
            }
            // Pulls at 1.05 blocks per tick with at least 0.12 upward, and zeroes fall distance so
            // the reel leaves none behind.
            Vec3 pull = toSpot.normalize().scale(1.05);
            chained.setDeltaMovement(pull.x, Math.max(0.12, pull.y), pull.z);
            chained.hurtMarked = true;
            chained.fallDistance = 0;
            if (t % 3 == 0) level.playSound(null, chained.blockPosition(), SoundEvents.CHAIN_STEP, SoundSource.HOSTILE, 1.5F, 0.6F);
        }
        return false; // still holding them (t in 10..15)
    }

    /** Where the chain starts: Naeus's left hand. */
    private Vec3 chainHand() {
        return position().add(0, 1.5, 0).add(forward().scale(0.6)).add(right().scale(-0.35));
    }

    /** Where the chain ends: a little above the middle of the victim's body. */
    private static Vec3 chainEnd(LivingEntity victim) {
        return victim.position().add(0, victim.getBbHeight() * 0.55, 0);
    }

    /**
     * Stretches the chain links along the line from the hand to the chained
     * victim, each link a CHAIN block scaled along its Y axis.
     */
    private void layChain() {
        // Nothing to lay without a victim, links or an anchor.
        if (chained == null || chainLinks.isEmpty() || chainAnchor == null) return;
        Vec3 from = chainHand();
        Vec3 to = chainEnd(chained);
        Vec3 d = to.subtract(from);
        double len = d.length();
        // Ends that coincide give no direction, so the links stay put.
        if (len < 1.0E-3) return;
        Vector3f y = DisplayFx.vec(d.normalize());
        // Orthonormal frame with the chain running along Y.
        Vector3f x = new Vector3f(y).cross(Math.abs(y.y) > 0.95F
                ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0)).normalize();
        // x is the chain axis crossed with world up, or with world X when the chain is nearly
        // vertical, so the cross product never degenerates; z then completes the frame.
        Vector3f z = new Vector3f(x).cross(y).normalize();
        Quaternionf rot = DisplayFx.basis(x, y, z);
        // Each link covers an equal share of the length and is stretched 5%, so neighbours
        // overlap.
        float link = (float) (len / chainLinks.size());
        for (int i = 0; i < chainLinks.size(); i++) {
            // Link centers sit at (i + 0.5)/n along the chain; the translation is relative to
            // chainAnchor because the displays were spawned there.
            Vec3 point = from.add(d.scale((i + 0.5) / chainLinks.size()));
            // Alternate the roll a quarter turn, so the rod reads as twisted steel.
            Quaternionf twist = new Quaternionf(rot).rotateY(i % 2 == 0 ? 0 : Mth.HALF_PI);
            chainLinks.get(i).moveNow(DisplayFx.Pose.box(
                    DisplayFx.vec(point.subtract(chainAnchor)),
                    twist, new Vector3f(1.0F, link * 1.05F, 1.0F)), 1);
        }
    }

    /**
     * Kills every link display, puffs souls on a still-chained victim and forgets victim and
     * anchor; finishMove calls it after every move.
     */
    private void releaseChain() {
        for (DisplayFx.Handle link : chainLinks) link.kill();
        chainLinks.clear();
        if (chained != null && level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL, chained.getX(), chained.getY() + 1, chained.getZ(), 8, 0.3, 0.4, 0.3, 0.03);
        }
        chained = null;
        chainAnchor = null;
    }

    // ============ SOUL CAVALRY CHARGE ============
    /**
     * Warns with two lanes of soul particles, then spawns three skeleton horses
     * abreast, each carrying a dread swordsman, and hands them to a Cavalry effect.
     */
    private boolean tickDeathCharge(ServerLevel level, LivingEntity target, int t) {
        // Tell lanes over ticks 0..21, horses at 22, move end at 26; the Cavalry effect keeps
        // charging for 40 ticks after that.
        if (t == 0) {
            faceTowards(target);
            anim("command");
            // The lane starts behind Naeus and runs toward the target.
            Vec3 to = horizontal(target.position().subtract(position()));
            Vec3 dir = to.lengthSqr() < 1.0E-4 ? forward() : to.normalize();
            // The charge starts 4 blocks behind him and runs toward the target.
            moveAnchor = position().subtract(dir.scale(4.0));
            cinemaYaw = (float) (Math.toDegrees(Math.atan2(dir.z, dir.x)) - 90.0);
            level.playSound(null, blockPosition(), SoundEvents.SKELETON_HORSE_AMBIENT, SoundSource.HOSTILE, 2.0F, 0.5F);
            for (ServerPlayer player : getBossBarPlayers()) {
                player.displayClientMessage(Component.translatable("message.legendarybosses.naeus.charge")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
            }
        }
        Vec3 dir = facing(cinemaYaw);
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // Warning lanes on both flanks of the charge.
        if (t < 22 && t % 2 == 0) {
            // Two warning lanes 3 blocks to each side, dotted every 2 blocks out to 32.
            for (int lane = -1; lane <= 1; lane += 2) {
                for (int along = 0; along < 34; along += 2) {
                    Vec3 p = moveAnchor.add(dir.scale(along)).add(side.scale(lane * 3.0));
                    tellParticles(level, ParticleTypes.SOUL, p.x,
                            groundY(level, p.x, p.z, moveAnchor.y) + 0.1, p.z, 1, 0.1, 0, 0.1, 0);
                }
            }
            if (t % 6 == 0) {
                level.playSound(null, BlockPos.containing(moveAnchor), SoundEvents.HORSE_GALLOP, SoundSource.HOSTILE, 2.0F, 0.5F);
            }
        }
        if (t == 22) {
            // Three horses abreast, the outer ones set slightly back.
            List<SkeletonHorse> horses = new ArrayList<>();
            List<DreadSkeletonEntity> riders = new ArrayList<>();
            for (double lane : new double[] { -1.8, 0.0, 1.8 }) {
                // Outer horses sit 1.8 blocks to the sides and 0.9 blocks back.
                Vec3 at = moveAnchor.add(side.scale(lane)).subtract(dir.scale(Math.abs(lane) * 0.5));
                SkeletonHorse horse = EntityType.SKELETON_HORSE.create(level);
                DreadSkeletonEntity rider = ModEntityTypes.DREAD_SKELETON.get().create(level);
                if (horse == null || rider == null) continue;
                double y = groundY(level, at.x, at.z, moveAnchor.y);
                horse.moveTo(at.x, y, at.z, cinemaYaw, 0);
                // Horse and rider have no AI and are invulnerable, and the fx tag keeps them out
                // of victims().
                horse.setNoAi(true);
                horse.setInvulnerable(true);
                horse.addTag("legendarybosses.fx");
                level.addFreshEntity(horse);
                rider.moveTo(at.x, y, at.z, cinemaYaw, 0);
                rider.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)), MobSpawnType.MOB_SUMMONED, null);
                rider.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
                rider.serve(this, DreadSkeletonEntity.Role.SWORDSMAN);
                rider.setNoAi(true);
                rider.setInvulnerable(true);
                rider.addTag("legendarybosses.fx");
                level.addFreshEntity(rider);
                // The second argument forces the mount.
                rider.startRiding(horse, true);
                horses.add(horse);
                riders.add(rider);
                level.sendParticles(ParticleTypes.SOUL, at.x, y + 1, at.z, 12, 0.4, 0.6, 0.4, 0.05);
            }
            // The effect owns both lists and removes them when it ends.
            effects.add(new Cavalry(horses, riders, dir, 40));
            level.playSound(null, BlockPos.containing(moveAnchor), SoundEvents.SKELETON_HORSE_DEATH, SoundSource.HOSTILE, 2.0F, 0.6F);
        }
        return t >= 26;
    }

    /**
     * Marks the bearer's spot 3 blocks behind him at tick 0, raises the banner bearer at 10 and
     * ends at 18; the Rally effect lasts 400 ticks.
     */
    private boolean tickRally(ServerLevel level, LivingEntity target, int t) {
        if (t == 0) {
            anim("command");
            Vec3 spot = position().subtract(forward().scale(3.0));
            moveAnchor = new Vec3(spot.x, groundY(level, spot.x, spot.z, getY()), spot.z);
            // A bone hand rises where the banner bearer will stand, and the horn sounds.
            dfx().boneHand(moveAnchor, getYRot(), 0, 14);
            level.playSound(null, blockPosition(), SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 2.5F, 0.7F);
        }
        if (t == 10) {
            DreadSkeletonEntity bearer = ModEntityTypes.DREAD_SKELETON.get().create(level);
            // Ends at once if the bearer cannot be created.
            if (bearer == null) return true;
            bearer.moveTo(moveAnchor.x, moveAnchor.y, moveAnchor.z, getYRot(), 0);
            bearer.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(moveAnchor)), MobSpawnType.MOB_SUMMONED, null);
            bearer.setCanPickUpLoot(false);
            bearer.serve(this, DreadSkeletonEntity.Role.BANNER);
            level.addFreshEntity(bearer);
            groundBurst(level, moveAnchor, 14);
            dfx().soulFlames(moveAnchor, 6, 1.5, 16);
            // Stored in rally as it is registered, so chooseMove sees a rally is running.
            rally = new Rally(bearer, 400);
            effects.add(rally);
            for (ServerPlayer player : getBossBarPlayers()) {
                player.sendSystemMessage(Component.translatable("message.legendarybosses.naeus.rally")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            }
        }
        return t >= 18;
    }

    /**
     * At tick 0 it links each boss-bar player outside creative and spectator within 14 blocks and
     * in sight; with none linked, the move ends at once.
     */
    private boolean tickSoulSiphon(ServerLevel level, LivingEntity target, int t) {
        if (t == 0) {
            anim("siphon");
            siphoned.clear();
            // Link every visible survival player within 14 blocks.
            for (ServerPlayer player : getBossBarPlayers()) {
                if (player.isCreative() || player.isSpectator()) continue;
                if (player.distanceTo(this) >= 14) continue;
                if (!hasLineOfSight(player)) continue;
                siphoned.add(player);
            }
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0F, 0.4F);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 1.5F, 0.5F);
            if (siphoned.isEmpty()) return true; // no one to drain
        }
        Vec3 heart = position().add(0, 1.4, 0);
        Iterator<ServerPlayer> links = siphoned.iterator();
        while (links.hasNext()) {
            ServerPlayer player = links.next();
            // A link holds while the player lives, stays in this level, within 18 blocks and in
            // sight; once broken it is removed for the rest of the move.
            boolean held = player.isAlive() && player.level() == level
                    && player.distanceTo(this) <= 18 && hasLineOfSight(player);
            if (!held) {
                // The link breaks.
                level.sendParticles(ParticleTypes.SOUL, player.getX(), player.getY() + 1, player.getZ(), 10, 0.3, 0.4, 0.3, 0.05);
                level.playSound(null, player.blockPosition(), SoundEvents.CHAIN_BREAK, SoundSource.HOSTILE, 1.5F, 1.2F);
                player.displayClientMessage(Component.translatable("message.legendarybosses.naeus.siphon_broken")
                        .withStyle(ChatFormatting.GRAY), true);
                links.remove();
                continue;
            }
            Vec3 from = player.position().add(0, 1.1, 0);
            if (t % 2 == 0) {
                // An arcing stream of motes flowing from the player to Naeus.
                Vec3 flow = heart.subtract(from);
                for (int i = 0; i < 12; i++) {
                    // Motes shift 0.35 of a slot per tick around 12 slots, so the stream seems to
                    // flow toward him, bowed up to 0.4 blocks.
                    double f = (i + t * 0.35) % 12 / 12.0;
                    Vec3 point = from.add(flow.scale(f)).add(0, Math.sin(f * Math.PI) * 0.4, 0);
                    level.sendParticles(i % 3 == 0 ? VIOLET_SMALL : ParticleTypes.SOUL_FIRE_FLAME,
                            point.x, point.y, point.z, 1, 0, 0, 0, 0);
                }
            }
            // Every 10 ticks each linked player takes 0.2x attack damage (3.8 at base), and each
            // landed hit heals him 0.2% of max health (10.1 at 5050).
            if (t > 0 && t % 10 == 0) {
                // Every 10 ticks the drain hurts the player and heals Naeus.
                if (player.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.2F)) {
                    heal(getMaxHealth() * 0.002F);
                    level.sendParticles(ParticleTypes.SOUL, heart.x, heart.y, heart.z, 4, 0.3, 0.3, 0.3, 0.02);
                }
            }
        }
        if (t % 12 == 0) level.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 1.5F, 0.7F);
        // Ends once every link has broken after tick 4, or at tick 70.
        return (t > 4 && siphoned.isEmpty()) || t >= 70;
    }

    /**
     * Places up to 8 graves, fires grave i at 22 + 4i and ends 6 ticks after the last: 60 ticks
     * with all eight.
     */
    private boolean tickGraveyard(ServerLevel level, LivingEntity target, int t) {
        final int tombstones = 8;
        final int warning = 22;
        if (t == 0) {
            anim("raise_dead");
            graves.clear();
            // Scattered around the target's predicted spot, at least 2.3 blocks apart.
            Vec3 center = target.position().add(targetVelocity.scale(10));
            // The first grave always sits on the target's spot led by 10 ticks of motion.
            graves.add(center);
            // 60 random tries at 2.5 to 9 blocks; a try is kept only if it is more than 2.3 blocks
            // from every grave so far, so fewer than 8 may result.
            for (int tries = 0; graves.size() < tombstones && tries < 60; tries++) {
                double a = random.nextDouble() * Math.PI * 2;
                double d = 2.5 + random.nextDouble() * 6.5;
                Vec3 spot = center.add(Math.cos(a) * d, 0, Math.sin(a) * d);
                if (graves.stream().allMatch(g -> horizontal(g.subtract(spot)).length() > 2.3)) graves.add(spot);
            }
            for (int i = 0; i < graves.size(); i++) {
                Vec3 spot = graves.get(i);
                Vec3 ground = new Vec3(spot.x, groundY(level, spot.x, spot.z, target.getY()), spot.z);
                // Each grave is replaced by its ground-snapped point, which later ticks use.
                graves.set(i, ground);
                // Each tombstone lasts until 14 ticks after its geyser.
                dfx().tombstone(ground, random.nextInt(360), i * 2, warning + i * 4 + 14);
            }
            level.playSound(null, target.blockPosition(), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 2.0F, 0.5F);
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0F, 0.4F);
        }
        // Soul particles over each grave until its geyser fires.
        for (int i = 0; i < graves.size(); i++) {
            Vec3 g = graves.get(i);
            // Grave i shows soul tells every third tick after tick 2i + 6 until its geyser fires.
            int fire = warning + i * 4;
            if (t < fire && t > i * 2 + 6 && t % 3 == 0) {
                tellParticles(level, ParticleTypes.SOUL, g.x, g.y + 0.2, g.z, 2, 0.6, 0.05, 0.6, 0.01);
            }
            if (t == fire) {
                dfx().geyser(g, 4.0F, 8);
                groundBurst(level, g, 12);
                level.playSound(null, BlockPos.containing(g), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0F, 0.7F);
                level.playSound(null, BlockPos.containing(g), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1.2F, 0.5F);
                // Within 1.9 blocks horizontally: 1.1x, soul burn and a 0.9 launch.
                for (LivingEntity victim : victims(new AABB(g, g).inflate(1.9, 3.0, 1.9))) {
                    if (horizontal(victim.position().subtract(g)).length() <= 1.9 && strike(victim, 1.1F)) {
                        soulBurn(victim);
                        victim.setDeltaMovement(victim.getDeltaMovement().x, 0.9, victim.getDeltaMovement().z);
                        victim.hurtMarked = true;
                    }
                }
                if (i == 0) pulse(1);
            }
        }
        return t >= warning + graves.size() * 4 + 6;
    }

    /**
     * A copy of the held blade, or a fresh one when the hand is empty, for display use.
     */
    private ItemStack bladeStack() {
        return getMainHandItem().isEmpty() ? new ItemStack(ModItems.DREAD_BLADE.get()) : getMainHandItem().copy();
    }

    /* ════════════════════════════════════════════════════════════════════
       REQUIEM — a giant blade falls on the marked spot.
       ════════════════════════════════════════════════════════════════════ */

    private boolean tickRequiem(ServerLevel level, LivingEntity target, int t) {
        // Blade height H, starting height TOP above the mark and mark radius RING, all in blocks.
        final float H = 14f, TOP = 22f, RING = 4.6f;
        if (t == 0) {
            faceTowards(target);
            anim("sky");
            cinemaYaw = getYRot();
            requiemOrigin = new Vec3(target.getX(),
                    groundY(level, target.getX(), target.getZ(), target.getY()), target.getZ());
            moveAnchor = requiemOrigin;
            // The giant blade spawns 22 blocks above the target's first position; later places are
            // offsets from requiemOrigin.
            requiemSword = dfx().giantBlade(bladeStack(), requiemOrigin, cinemaYaw,
                    new Vec3(0, TOP, 0), H, 16, 120);
            level.playSound(null, blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.HOSTILE, 2.5f, 0.5f);
            for (ServerPlayer p : getBossBarPlayers())
                p.sendSystemMessage(Component.translatable("message.legendarybosses.naeus.requiem")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        }
        // The mark follows its target through the windup; from tick 18 the blade tracks it overhead.
        if (t < 40) {
            faceTowards(target);
            if (t % 3 == 0) {
                // Every third tick before 40 the mark moves to the target, and from 18 the blade
                // follows; the last update is tick 39, after which the mark is fixed.
                moveAnchor = new Vec3(target.getX(),
                        groundY(level, target.getX(), target.getZ(), target.getY()), target.getZ());
                if (t >= 18)
                    requiemSword.place(moveAnchor.subtract(requiemOrigin).add(0, TOP, 0), H, 3);
                for (int i = 0; i < 24; i++) {
                    double a = i * Math.PI / 12;
                    tellParticles(level, VIOLET_SMALL, moveAnchor.x + Math.cos(a) * RING, moveAnchor.y + 0.15,
                            moveAnchor.z + Math.sin(a) * RING, 1, 0, 0, 0, 0);
                }
            }
        }
        if (t == 40) {
            dfx().staticRing(moveAnchor, RING, 26, 0, 0.18f);
            dfx().staticRing(moveAnchor, RING * 0.45f, 26, 1, 0.12f);
            level.playSound(null, BlockPos.containing(moveAnchor), SoundEvents.BELL_BLOCK, SoundSource.HOSTILE, 3f, 0.5f);
        }
        // soul fire streaks descend onto the mark as the blade falls
        if (t > 54 && t < 60) {
            for (int i = 0; i < 6; i++) {
                double y = moveAnchor.y + (60 - t) * 3.6 + random.nextDouble() * 10;
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, moveAnchor.x, y, moveAnchor.z, 3, 0.6, 0.8, 0.6, 0.02);
            }
        }
        // the blade drops onto the mark
        if (t == 54) {
            // At 54 the blade drops to 1.4 below the mark over 6 ticks, reaching the ground at the
            // impact tick 60.
            anim("execute");
            requiemSword.place(moveAnchor.subtract(requiemOrigin).add(0, -1.4, 0), H, 6);
        }
        if (t == 60) { // impact
            pulse(3);
            lightning(level, moveAnchor, true);
            level.playSound(null, BlockPos.containing(moveAnchor), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 2.5f, 0.5f);
            level.playSound(null, BlockPos.containing(moveAnchor), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2f, 0.5f);
            dfx().ring(moveAnchor, 0.5f, 10f, 10, 0, 0.6f);
            dfx().cracks(moveAnchor, 16, 3, 8, 60);
            dfx().soulFlames(moveAnchor, 14, 5, 30);
            groundBurst(level, moveAnchor, 40);
            // Within 4.6 blocks: 2.4x inside 2 blocks and 1.6x beyond (45.6 and 30.4 at base),
            // then a 1.4 knockback.
            for (LivingEntity v : victims(new AABB(moveAnchor, moveAnchor).inflate(RING, 4, RING))) {
                Vec3 out = horizontal(v.position().subtract(moveAnchor));
                double d = out.length();
                if (d > RING)
                    continue;
                if (!strike(v, d < 2.0 ? 2.4f : 1.6f))
                    continue;
                knock(v, out.lengthSqr() < 1e-4 ? forward() : out, 1.4, 0.7);
            }
        }
        // the blade shrinks away
        if (t == 72 && requiemSword != null)
            requiemSword.place(moveAnchor.subtract(requiemOrigin).add(0, -1.4, 0), 0, 12);
        // At 72 the blade shrinks away over 12 ticks as the move ends.
        return t >= 72;
    }

    /* ════════════════════════════════════════════════════════════════════
       MARCH — three lanes through the target, then a plunge around the boss.
       ════════════════════════════════════════════════════════════════════ */

    private boolean tickMarch(ServerLevel level, LivingEntity target, int t) {
        // The lane phase ends at 78; the last lane opens at 36 and its gallop ends at 60, leaving
        // a pause before the plunge.
        final int LANE_TICKS = 78; // lane phase; the plunge follows
        if (t == 0) {
            faceTowards(target);
            anim("command");
            cinema(true);
            pulse(1);
            // Bearing in radians from him to the target, used by the first lane.
            marchAngle = Math.atan2(target.getZ() - getZ(), target.getX() - getX());
            marchLanes.clear();
            level.playSound(null, blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.HOSTILE, 2.5f, 0.6f);
            level.playSound(null, blockPosition(), SoundEvents.SKELETON_HORSE_AMBIENT, SoundSource.HOSTILE, 2f, 0.5f);
            for (ServerPlayer p : getBossBarPlayers())
                p.sendSystemMessage(Component.translatable("message.legendarybosses.naeus.march")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        }
        if (t < LANE_TICKS) {
            setDeltaMovement(0, getDeltaMovement().y, 0);
            faceTowards(target);
            // A lane opens at ticks 0, 18 and 36.
            if (t % MARCH_LANE_GAP == 0 && t / MARCH_LANE_GAP < MARCH_LANES) {
                // Lane 1 turns the bearing 55..80° one way and lane 2 turns it 55..80° the other,
                // each lane passing through the target's current ground point.
                int lane = t / MARCH_LANE_GAP;
                // alternating flank: each later lane turns the bearing the other way
                if (lane > 0)
                    marchAngle += Math.toRadians(55 + random.nextDouble() * 25) * (lane % 2 == 0 ? 1 : -1);
                Vec3 fwd = new Vec3(Math.cos(marchAngle), 0, Math.sin(marchAngle));
                double gY0 = groundY(level, target.getX(), target.getZ(), target.getY());
                Vec3 throughPoint = new Vec3(target.getX(), gY0, target.getZ());
                Vec3 from = throughPoint.subtract(fwd.scale(13));
                Vec3 to = throughPoint.add(fwd.scale(13));
                // The third vector carries the lane's opening tick in x.
                marchLanes.add(new Vec3[] { from, to, new Vec3(t, 0, 0) });
                Vec3 side = new Vec3(-fwd.z, 0, fwd.x).scale(MARCH_HALF_WIDTH);
                // Two long cuts mark the lane's edges 1.5 blocks either side for 28 ticks.
                dfx().cut(from.add(side).add(0, 0.05, 0), to.add(side).add(0, 0.05, 0), 0.18f, 28);
                dfx().cut(from.subtract(side).add(0, 0.05, 0), to.subtract(side).add(0, 0.05, 0), 0.18f, 28);
                level.playSound(null, BlockPos.containing(from), SoundEvents.SOUL_ESCAPE.value(),
                        SoundSource.HOSTILE, 2f, 0.6f + lane * 0.15f);
            }
            // each lane: a tell for 12 ticks, then a gallop sweeps it over the next 12 ticks
            for (Vec3[] ln : marchLanes) {
                // Tick within this lane: tells for lt 0..11, gallop for 12..23.
                int lt = t - (int) ln[2].x;
                Vec3 from = ln[0], to = ln[1];
                Vec3 dir = to.subtract(from).normalize();
                if (lt >= 0 && lt < MARCH_WARN && lt % 3 == 0)
                    for (double d = 0; d <= MARCH_LENGTH; d += 2)
                        tellParticles(level, ParticleTypes.SOUL_FIRE_FLAME, from.x + dir.x * d,
                                groundY(level, from.x + dir.x * d, from.z + dir.z * d, from.y) + 0.15,
                                from.z + dir.z * d, 1, 0.4, 0, 0.4, 0);
                if (lt == MARCH_WARN) {
                    level.playSound(null, BlockPos.containing(from), SoundEvents.SKELETON_HORSE_DEATH, SoundSource.HOSTILE, 2.5f,
                            0.6f);
                    level.playSound(null, BlockPos.containing(from), SoundEvents.HORSE_GALLOP, SoundSource.HOSTILE, 3f, 0.6f);
                    pulse(1);
                }
                if (lt < MARCH_WARN || lt >= 24)
                    continue; // outside the gallop
                // The gallop covers 26 blocks in 12 ticks, about 2.17 per tick: at lt 12 it spans
                // 0 to 2.17 blocks from the lane start, at lt 23 from 23.8 to 26.
                double d0 = MARCH_LENGTH * (lt - MARCH_WARN) / MARCH_CHARGE, d1 = MARCH_LENGTH * (lt - MARCH_WARN + 1) / MARCH_CHARGE;
                Vec3 s0 = from.add(dir.scale(d0)), s1 = from.add(dir.scale(d1));
                Vec3 g1 = new Vec3(s1.x, groundY(level, s1.x, s1.z, s1.y), s1.z);
                dfx().geyser(g1, 3.2f, 10);
                dfx().boneBurst(g1.add(0, 1.2, 0), 3, 0.8, 10);
                level.sendParticles(ParticleTypes.SOUL, g1.x, g1.y + 1, g1.z, 6, 0.8, 0.6, 0.8, 0.04);
                if ((lt - MARCH_WARN) % 3 == 0) // hooves alongside
                    level.playSound(null, BlockPos.containing(g1), SoundEvents.HORSE_GALLOP, SoundSource.HOSTILE, 2f, 0.5f);
                // anyone under this tick's stretch of the lane is hit once per lane
                for (LivingEntity v : victims(new AABB(s0, s1).inflate(2.5, 3, 2.5))) {
                    // Key id · 8 + lane index; with three lanes, keys never collide between lanes.
                    if (marchHits.contains(v.getId() * 8 + marchLanes.indexOf(ln)))
                        continue;
                    Vec3 rel = v.position().subtract(from);
                    // along projects the victim onto the lane; side is its perpendicular distance.
                    double along = rel.x * dir.x + rel.z * dir.z;
                    double side = Math.abs(rel.x * -dir.z + rel.z * dir.x);
                    // Hit when within 1.5 plus half the victim's width of the lane's center line
                    // and between 1.5 behind and 1.0 ahead of this tick's stretch.
                    if (side > MARCH_HALF_WIDTH + v.getBbWidth() * 0.5 || along < d0 - 1.5 || along > d1 + 1.0)
                        continue;
                    marchHits.add(v.getId() * 8 + marchLanes.indexOf(ln));
                    if (strike(v, 1.0f)) {
                        soulBurn(v);
                        knock(v, dir, 1.1, 0.5);
                    }
                }
            }
            return false;
        }
        // the plunge
        final float R = 7f, TAKEOFF = MARCH_PLUNGE;
        // f counts plunge ticks: ring tell until 15, impact at 16, which is tick 94 of the move.
        int f = t - LANE_TICKS;
        if (f == 0) {
            anim("plunge");
            Vec3 at = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
            moveAnchor = at;
            dfx().staticRing(at, R, 20, 0, 0.22f);
            dfx().staticRing(at, 2f, 26, 1, 0.2f);
            level.playSound(null, blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.HOSTILE, 3f, 0.5f);
        }
        // tell: a turning violet ring around the boss
        Vec3 at = moveAnchor;
        if (f < TAKEOFF) {
            setDeltaMovement(0, getDeltaMovement().y, 0);
            if (f % 2 == 0)
                for (int i = 0; i < 30; i++) {
                    double a = i * Math.PI / 15 + f * 0.1;
                    tellParticles(level, VIOLET_SMALL, at.x + Math.cos(a) * R, at.y + 0.15,
                            at.z + Math.sin(a) * R, 1, 0, 0, 0, 0);
                }
            return false;
        }
        if (f == TAKEOFF) { // impact
            cinema(false);
            pulse(3);
            lightning(level, at, true);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.5f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 3f, 0.5f);
            dfx().ring(at, 2f, 9f, 9, 1, 0.7f);
            dfx().soulFlames(at, 18, 7, 30);
            dfx().cracks(at, 14, 2.5, 7, 70);
            groundBurst(level, at, 40);
            // The plunge hits 1.7x between 2 and 7 blocks from the anchor, adding soul burn and an
            // outward push.
            for (LivingEntity v : victims(new AABB(at, at).inflate(R, 4, R))) {
                Vec3 out = horizontal(v.position().subtract(at));
                double d = out.length();
                if (d <= MARCH_SAFE_RADIUS || d > R)
                    continue; // the inner circle is safe
                if (!strike(v, 1.7f))
                    continue;
                soulBurn(v);
                knock(v, out.lengthSqr() < 1e-4 ? forward() : out, 1.3, 0.7);
            }
            // BROKEN is queued, so the execution window opens right after the march when
            // finishMove finds a living target.
            chainNext = Move.BROKEN;
            return true;
        }
        return false;
    }

    /* ════════════════════════════════════════════════════════════════════
       BROKEN — the execution window is open; EXECUTED — the finisher plays out.
       ════════════════════════════════════════════════════════════════════ */

    private boolean tickBroken(ServerLevel level, int t) {
        // Tick 0 opens the execution window for execution.tier.window ticks; hits during it take
        // 1.5x, and a finishing blow in hurt switches to EXECUTED.
        if (t == 0) {
            anim("broken");
            execution.open();
            pulse(2);
            Vec3 p = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
            dfx().staticRing(p, 1.6f, execution.tier.window, 0, 0.12f);
            level.playSound(null, blockPosition(), SoundEvents.CHAIN_BREAK, SoundSource.HOSTILE, 1.5f, 0.5f);
        }
        // He stays planted, keeping only vertical motion.
        setDeltaMovement(0, getDeltaMovement().y, 0);
        if (t % 4 == 0) { // embers along the broken chains
            level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.4, getZ(), 2, 0.4, 0.2, 0.4, 0.02);
            level.sendParticles(VIOLET_SMALL, getX(), getY() + 1.0, getZ(), 2, 0.3, 0.5, 0.3, 0);
        }
        // Every 15 ticks, starting at 7, a chain snap with rising pitch.
        if (t % 15 == 7) {
            level.playSound(null, blockPosition(), SoundEvents.CHAIN_BREAK, SoundSource.HOSTILE, 1f, 0.4f + t * 0.004f);
            dfx().sparks(position().add(forward().scale(0.9)).add(0, 0.2, 0), 6, 0.4, 8);
        }
        // The window length comes from the execution tier; BROKEN ends when it passes unless a
        // finisher lands first.
        return t >= execution.tier.window;
    }

    private boolean tickExecuted(ServerLevel level, int t) {
        // execution.tick reports the stage of the throw, used below for the landing burst and the
        // smoke while down.
        LegendExecution.Step step = execution.tick(level, t);
        Vec3 me = position().add(0, 1.3, 0);
        if (t == 0) {
            anim("executed");
            cinema(true);
            pulse(3);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.6f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.HOSTILE, 2f, 1.4f);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_HURT, SoundSource.HOSTILE, 2f, 0.5f);
            Vec3 away = execution.away(); // the slash faces the direction of the throw
            // Yaw of the throw direction for the slash arc.
            float aim = (float) Math.toDegrees(Math.atan2(-away.x, away.z));
            dfx().slashArc(me, aim, 35, 2.6f, -110, 110, 2, 10, 1.1f);
            dfx().sparks(me, 30, 1.2, 12);
            dfx().boneBurst(me, 14, 1.6, 16);
            level.sendParticles(ParticleTypes.FLASH, me.x, me.y, me.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.SOUL, me.x, me.y, me.z, 30, 0.6, 0.6, 0.6, 0.08);
        }
        if (step == LegendExecution.Step.LANDED) { // the body lands
            Vec3 at = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
            pulse(2);
            dfx().ring(at, 0.4f, 6.5f, 8, 0, 0.5f);
            dfx().cracks(at, 9, 2, 5.5, 34);
            dfx().soulFlames(at, 8, 2.5, 24);
            groundBurst(level, at, 24);
        }
        // Cinema ends at 28 while the move runs on to 46.
        if (t == 28)
            cinema(false);
        if (step == LegendExecution.Step.DOWN && t % 3 == 0) // smoke while down
            level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.5, getZ(), 2, 0.4, 0.2, 0.4, 0.03);
        return t >= 46;
    }

    /**
     * Projects p onto ab, clamps the parameter into the segment and measures to that point: a =
     * (0,0,0), b = (10,0,0), p = (12,0,1) clamps to b and gives √5.
     */
    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double t = Mth.clamp(p.subtract(a).dot(ab) / Math.max(1e-6, ab.lengthSqr()), 0, 1);
        return p.distanceTo(a.add(ab.scale(t)));
    }

    /* ════════════════════════════════════════════════════════════════════
       INTRO — the boss rises from the ground, then releases a shockwave and the title.
       ════════════════════════════════════════════════════════════════════ */

    private boolean tickIntro(ServerLevel level, int t) {
        // Faces the target, or the nearest player within 48 blocks, at tick 0, then locks that yaw
        // and stands still for 140 ticks: ground bursts until 48, heartbeats at 24 and 48, eyes at
        // 72, release at 88, cinema off at 120.
        if (t == 0) {
            LivingEntity look = getTarget() != null ? getTarget() : level.getNearestPlayer(this, 48);
            if (look != null)
                faceTowards(look);
            cinemaYaw = getYRot();
            moveAnchor = position();
            anim("intro");
            cinema(true);
            dfx().cracks(position(), 12, 1.5, 4.5, 120);
            level.playSound(null, blockPosition(), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 2f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2f, 0.4f);
        }
        lockYaw(cinemaYaw);
        getNavigation().stop();
        if (t < 48) {
            if (t % 3 == 0) {
                groundBurst(level, position(), 4);
                level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.3, getZ(), 2, 0.4, 0.1, 0.4, 0.03);
            }
            if (t % 12 == 0) {
                level.playSound(null, blockPosition(), SoundEvents.GRAVEL_BREAK, SoundSource.HOSTILE, 1.5f, 0.5f);
                dfx().soulFlames(position(), 3, 2.5, 14);
            }
        }
        if (t == 24 || t == 48) // heartbeats
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2f, 0.5f);
        // eyes light
        if (t == 72) {
            Vec3 eye = getEyePosition().add(forward().scale(0.3));
            level.sendParticles(VIOLET, eye.x, eye.y, eye.z, 10, 0.15, 0.05, 0.15, 0);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 2f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 1f, 0.6f);
            pulse(1);
        }
        if (t == 88) // release
            introRelease(level);
        if (t == 120)
            cinema(false);
        return t >= 140;
    }

    /**
     * Knocks everything within 6 blocks outward without damage and sends the title and subtitle to
     * players within 48 blocks.
     */
    private void introRelease(ServerLevel level) {
        pulse(3);
        lightning(level, position(), true);
        level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 3f, 0.5f);
        level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_AMBIENT, SoundSource.HOSTILE, 2f, 0.5f);
        dfx().ring(position(), 0.5f, 14f, 10, 0, 0.6f);
        dfx().ring(position(), 0.5f, 10f, 14, 1, 0.3f);
        dfx().soulFlames(position(), 16, 6, 30);
        for (LivingEntity v : victims(getBoundingBox().inflate(6))) {
            Vec3 out = horizontal(v.position().subtract(position()));
            knock(v, out.lengthSqr() < 1e-4 ? forward() : out, 1.2, 0.4);
        }
        Component title = Component.literal("NAEUS").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);
        Component sub = Component.translatable("title.legendarybosses.naeus.subtitle")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC);
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(48))) {
            // Fade-in 2 ticks, stay 50, fade-out 16; the timing packet goes out before the text.
            p.connection.send(new ClientboundSetTitlesAnimationPacket(2, 50, 16));
            p.connection.send(new ClientboundSetSubtitleTextPacket(sub));
            p.connection.send(new ClientboundSetTitleTextPacket(title));
        }
    }

    // ---------- phases ----------

    private void checkPhaseThresholds() {
        if (currentMove != null && currentMove.cinematic()) return; // a cinematic move is playing
        if (pendingPhase != null) return; // a transition is already in progress
        // Example at 5050 max health: 3300 health gives 0.653, under 0.66, so a DUELIST boss
        // shifts to GENERAL. Only one shift starts at a time; a boss dropped straight below 0.33
        // shifts to GENERAL first and to DREAD right after that cinematic ends.
        float f = getHealth() / getMaxHealth();
        Phase p = getPhase();
        if (p == Phase.DUELIST && f <= GENERAL_HEALTH_FRACTION) beginPhaseShift(Phase.GENERAL);
        else if (p == Phase.GENERAL && f <= DREAD_HEALTH_FRACTION) beginPhaseShift(Phase.DREAD);
    }

    /** Aborts the running move and starts the phase-shift cinematic toward {@code to}. */
    private void beginPhaseShift(Phase to) {
        // Abort the running move so the shift can start.
        if (currentMove != null && level() instanceof ServerLevel sl) { chainNext = null; finishMove(sl); }
        chainNext = null;
        // Set before startMove so tickPhaseShift knows where to go.
        pendingPhase = to;
        startMove(Move.PHASE_SHIFT, getTarget());
    }

    private boolean tickPhaseShift(ServerLevel level, int k) {
        // After phaseBurst clears pendingPhase mid-shift, the already-written phase keeps the same
        // branch running.
        Phase to = pendingPhase != null ? pendingPhase : getPhase();
        if (k == 0) {
            moveAnchor = position();
            cinemaYaw = getYRot();
            cinema(true);
            anim(to == Phase.DREAD ? "phase_dread" : "phase_general");
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0f, 0.4f);
        }
        // Locks facing and pathing every tick for the whole shift.
        lockYaw(cinemaYaw);
        getNavigation().stop();
        // GENERAL branch: cracks at 8, twelve bone hands at 12, rattling bursts every 6 ticks, and
        // at 50 the phase applies and up to six minions rise; it ends at 90.
        if (to == Phase.GENERAL) {
            // The ground cracks, then bone hands rise around him.
            if (k == 8) {
                pulse(2);
                Vec3 axis = moveAnchor.add(facing(cinemaYaw).scale(1.0));
                Vec3 ba = new Vec3(axis.x, groundY(level, axis.x, axis.z, axis.y), axis.z);
                dfx().cracks(ba, 16, 3.0, 9.0, 70);
                dfx().ring(ba, 0.5f, 10.0f, 12, 0, 0.4f);
                level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.0f, 0.5f);
                level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.0f, 0.6f);
            }
            if (k == 12) for (int i = 0; i < 12; i++) {
                double a = (i + random.nextDouble() * 0.7) * Math.PI / 6;
                double r = 4.0 + random.nextDouble() * 4.5;
                Vec3 bp = moveAnchor.add(Math.cos(a) * r, 0, Math.sin(a) * r);
                dfx().boneHand(new Vec3(bp.x, groundY(level, bp.x, bp.z, moveAnchor.y), bp.z),
                        (float) Math.toDegrees(a) + 90f, random.nextInt(18), 26 + random.nextInt(14));
            }
            // Rattling ground bursts, then minions rise on the burst frame.
            if (k > 12 && k < 50 && k % 6 == 0) {
                level.playSound(null, blockPosition(), SoundEvents.SKELETON_AMBIENT, SoundSource.HOSTILE, 2.0f, 0.4f + k / 100f);
                groundBurst(level, moveAnchor.add((random.nextDouble() - 0.5) * 12, 0, (random.nextDouble() - 0.5) * 12), 6);
            }
            if (k == 50) {
                // Keeps summon moves off for 70 seconds after these minions rise, the same length
                // as SUMMON_COOLDOWN.
                summonCooldown = 70 * 20;
                phaseBurst(level, to);
                // Up to six, fewer if the cap would be passed: with four alive, four rise.
                int hands = Math.min(6, MINION_CAP - minionCount());
                for (int i = 0; i < hands; i++) {
                    Vec3 at = minionSpot(level, i, hands, 5, 7);
                    raiseMinion(level, at, i % 2 == 0 ? DreadSkeletonEntity.Role.ARCHER : DreadSkeletonEntity.Role.SWORDSMAN);
                }
            }
            return k >= 90;
        }
        // DREAD branch: Darkness at 4, heartbeats every 10 ticks until 50, violet eyes at 41,
        // lightning and the phase at 60, a shockwave at 76, end at 100.
        if (k == 4) {
            for (ServerPlayer p : getBossBarPlayers()) {
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 110, 0, false, false));
            }
            level.playSound(null, blockPosition(), SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 1.5f, 0.5f);
        }
        if (k < 52 && k % 10 == 0) {
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2.5f, 0.5f + k / 120f);
            dfx().soulFlames(moveAnchor, 3, 4.0, 14);
        }
        // The eyes flare violet.
        if (k == 41) {
            Vec3 ey = getEyePosition().add(forward().scale(0.3));
            level.sendParticles(VIOLET, ey.x, ey.y, ey.z, 14, 0.15, 0.05, 0.15, 0);
        }
        if (k == 60) {
            // Lightning marks the shift into the dread phase.
            lightning(level, position().add(0, 4, 0), false);
            lightning(level, position(), true);
            phaseBurst(level, to);
        }
        // Shockwave: strikes and knocks back everyone nearby.
        if (k == 76) {
            pulse(2);
            Vec3 ga = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
            dfx().ring(ga, 0.5f, 9.0f, 10, 1, 0.5f);
            dfx().cracks(ga, 14, 3.0, 8.0, 60);
            // The shockwave strikes everything within 8 blocks at 0.4x and knocks it 2.0 outward
            // whether or not the strike lands.
            for (LivingEntity e : victims(getBoundingBox().inflate(8))) {
                Vec3 kb = horizontal(e.position().subtract(position()));
                strike(e, 0.4f);
                knock(e, kb.lengthSqr() < 1.0e-4 ? forward() : kb, 2.0, 0.5);
            }
        }

        return k >= 100;
    }

    private void phaseBurst(ServerLevel level, Phase to) {
        pendingPhase = null;
        setPhase(to);
        pulse(3);
        level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 3.0f, 0.5f);
        level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_AMBIENT, SoundSource.HOSTILE, 2.5f, 0.4f);
        level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1, getZ(), 2, 0.2, 0.2, 0.2, 0);
        level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1, getZ(), 60, 0.4, 0.8, 0.4, 0.15);
        Vec3 ga = moveAnchor != null ? moveAnchor : position();
        // Double ring and dense soul flames.
        dfx().ring(ga, 0.5f, 16.0f, 12, 0, 0.6f);
        dfx().ring(ga, 0.5f, 11.0f, 16, 1, 0.3f);
        dfx().soulFlames(ga, 14, 7.0, 30);
        // Chat line, translated for each recipient.
        String key = to == Phase.GENERAL ? "message.legendarybosses.naeus.phase_general"
                : "message.legendarybosses.naeus.phase_dread";
        for (ServerPlayer p : getBossBarPlayers()) p.sendSystemMessage(Component.translatable(key));
        if (to == Phase.GENERAL) {
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, Integer.MAX_VALUE, 0, false, false)); // Phase 2: harder blows.
        } else if (to == Phase.DREAD) {
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, Integer.MAX_VALUE, 1, false, false)); // Phase 3: harder and faster.
            addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, Integer.MAX_VALUE, 0, false, false));
        }
    }
    /**
     * On the server Naeus does not die at once: health is held at 1 and the death cinematic starts.
     * Only while {@code finishingDeath} is set, or for an unstoppable source, does he really die.
     */
    @Override
    public void die(DamageSource source) {
        // Only on the server, and unless the real death is underway or the source is unstoppable:
        // health returns to 1 and, the first time, the death cinematic starts with source and
        // killer remembered.
        if (level() instanceof ServerLevel level && (!finishingDeath && !isUnstoppable(source))) {
            setHealth(1.0f);
            if (currentMove != Move.DEATH) {
                deathSource = source;
                // The killer is the player behind the source, else the last player who hurt him.
                deathKiller = source.getEntity() instanceof Player p ? p : lastHurtByPlayer;
                beginDeathCinematic(level);
            }
            return;
        }
        super.die(source);
    }

    /**
     * Clears the queue before finishMove so the aborted move cannot start its follow-up, drops any
     * pending phase, discards all effects and visuals, then starts DEATH.
     */
    private void beginDeathCinematic(ServerLevel level) {
        // Cancel the running move, queued moves and pending effects.
        chainNext = null;
        if (currentMove != null) finishMove(level);
        chainNext = null;
        pendingPhase = null;
        for (Effect e : effects) e.discard();
        effects.clear();
        vfx().clear();
        dfx().cancel(position());
        startMove(Move.DEATH, getTarget());
    }

    /**
     * Never returns true: the move ends only through the real death in deathClimax at tick 200.
     */
    private boolean tickDeathCinematic(ServerLevel level, int k) {
        if (k == 0) {
            moveAnchor = position();
            cinemaYaw = getYRot();
            anim("death");
            cinema(true);
            releaseGrasps();
            graspsOut = 0;
            nextBeat = 30;
            level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_DEATH, SoundSource.HOSTILE, 2.0f, 0.5f);
            // His raised minions (not followers) crumble with him.
            for (DreadSkeletonEntity s : level.getEntitiesOfClass(DreadSkeletonEntity.class,
                    getBoundingBox().inflate(96), s -> getUUID().equals(s.master())
                            && s.role() != DreadSkeletonEntity.Role.FOLLOWER)) {
                dfx().boneBurst(s.position().add(0, 1, 0), 10, 1.5, 16);
                // Every non-follower minion he mastered within a 96-block box crumbles at tick 0.
                s.crumble();
            }
            for (ServerPlayer p : getBossBarPlayers()) {
                p.sendSystemMessage(Component.translatable("message.legendarybosses.naeus.death_line_0").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            }
        }
        lockYaw(cinemaYaw);
        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);

        if (k == 20) {
            // The blade leaves his hand and is planted in the ground before him.
            boolean hadBlade = !getMainHandItem().isEmpty();
            // At tick 20 the hand empties; the planted display, lasting 200 ticks, appears only if
            // he held something.
            ItemStack loot = bladeStack();
            setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            if (hadBlade) {
                Vec3 bp = moveAnchor.add(facing(cinemaYaw).scale(1.6));
                Vec3 ga = new Vec3(bp.x, groundY(level, bp.x, bp.z, bp.y), bp.z);
                dfx().plantedSword(loot, ga, cinemaYaw, 6, 200);
                level.playSound(null, BlockPos.containing(ga), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.8f, 0.6f);
            }
        }
        // Souls stream out of the body.
        if (k > 20 && k % 4 == 0) {
            // Soul count grows with time: 2 at tick 24, 6 at tick 148.
            level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.8, getZ(), 2 + k / 30,
                    0.3, 0.6, 0.3, 0.03);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, getX(), getY() + 0.2, getZ(), 2, 0.6, 0.1, 0.6, 0.01);
        }
        // Bones flake off as he crumbles.
        if (k > 40 && k % 15 == 0) {
            // Bones every 15 ticks after 40, numbering 3 + k/30: 4 at tick 45, 9 at tick 195.
            dfx().boneBurst(position().add(0, 1, 0), 3 + k / 30, 1.2, 14);
            level.playSound(null, blockPosition(), SoundEvents.SKELETON_HURT, SoundSource.HOSTILE, 1.0f, 0.5f);
        }

        // The throes run over ticks 30..199.
        if (k >= 30 && k < DEATH_CLIMAX_TICK) tickThroes(level, k);

        if (k == 150) {
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0f, 0.4f);
            for (ServerPlayer p : getBossBarPlayers()) {
                p.sendSystemMessage(Component.translatable("message.legendarybosses.naeus.death_line_1").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            }
        }
        if (k == DEATH_CLIMAX_TICK) {
            throesBlast(level);
            deathClimax(level);
        }
        return false;
    }

    /**
     * The death throes (k 30..200): spectral hands reach out and grip players, the heartbeat quickens
     * and violet soul pours out of the body.
     */
    private void tickThroes(ServerLevel level, int k) {
        // left counts ticks to the climax, 170 at the start.
        Vec3 ga = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
        int left = DEATH_CLIMAX_TICK - k;
        if (k == 30) {
            cinema(false);
            pulse(2);
            // Ring and cracks last exactly until the climax.
            dfx().staticRing(ga, 10.0f, left, 0, 0.35f);
            dfx().cracks(ga, 10, 1.5, 4.0, left);
            level.playSound(null, blockPosition(), SoundEvents.BONE_BLOCK_BREAK, SoundSource.HOSTILE, 2.0f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_AMBIENT, SoundSource.HOSTILE, 2.5f, 0.4f);
            for (ServerPlayer p : getBossBarPlayers()) {
                p.sendSystemMessage(Component.translatable("message.legendarybosses.naeus.death_line_throes").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            }
        }
        // Heartbeat: the gap shrinks as the end nears, down to 4 ticks.
        if (k >= nextBeat) {
            // The gap is left / 8 with a 4-tick floor: 21 ticks at the start, 4 from tick 168 on.
            nextBeat = k + Math.max(4, left / 8);
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2.5f, 0.6f + (k - 30) / 300f);
        }
        // A growing stream of violet soul.
        if (k % 2 == 0) {
            // The violet count rises by one every 40 ticks: 1 at tick 30, 5 from tick 190.
            int n = 1 + (k - 30) / 40;
            level.sendParticles(VIOLET_SMALL, getX(), getY() + 1, getZ(), n, 0.3, 0.4, 0.3, 0);
        }
        // A new hand every 8 ticks, up to 10.
        if (graspsOut < THROES_HAND_COUNT && (k - THROES_HANDS_AT) % THROES_HAND_EVERY == 0) spawnGrasp(level);
        // Hands spawn at 30, 38, ... 102 until ten are out.
        tickGrasps(level);
        // Last 40 ticks: a closing ring and soul pulses.
        if (left == 40) dfx().ring(ga, 10.0f, 0.5f, 40, 0, 0.5f);
        // During the last 40 ticks: one closing ring and a pulse every 10 ticks, at 160, 170, 180
        // and 190.
        if (left <= 40 && left % 10 == 0) {
            pulse(1);
            level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1, getZ(), 12, 0.3, 0.5, 0.3, 0.08);
        }
    }

    /** Spawns one spectral hand emerging from the boss's body. */
    private void spawnGrasp(ServerLevel level) {
        // graspsOut counts hands that later die too, so no more than ten spawn per cinematic.
        NaeusGraspEntity h = ModEntityTypes.NAEUS_GRASP.get().create(level);
        if (h == null) return;
        graspsOut++;
        h.setOwner(this);
        // Birth tick; tickGrasps keeps the hand slow for its first 8 ticks.
        h.born = tickCount;
        // Start at the hand's root in the body.
        Vec3 spawn = graspRoot(h);
        // Entity y is its feet, so half the height is subtracted to center the hand on the root.
        h.moveTo(spawn.x, spawn.y - h.getBbHeight() * 0.5, spawn.z, 0, 0);
        level.addFreshEntity(h);
        grasps.add(h);
        level.sendParticles(VIOLET, spawn.x, spawn.y, spawn.z, 6, 0.1, 0.1, 0.1, 0);
        level.playSound(null, BlockPos.containing(spawn), SoundEvents.SKELETON_AMBIENT, SoundSource.HOSTILE,
                1.5f, 0.4f + random.nextFloat() * 0.2f);
        level.playSound(null, BlockPos.containing(spawn), SoundEvents.BONE_BLOCK_HIT, SoundSource.HOSTILE, 1.5f, 0.6f);
    }

    /** Where a hand emerges from the body, spread by its entity id. */
    private Vec3 graspRoot(NaeusGraspEntity g) {
        double ang = g.getId() * 2.3999632; // golden angle
        int h = g.getId() * -1640531535;
        // Height 0.75 up to about 1.39, picked from bits of the id mixed by the multiplier, on a
        // 0.32-block circle.
        double y = 0.75 + Math.floorMod(h >>> 8, 100) / 100.0 * 0.65;
        return position().add(Math.cos(ang) * 0.32, y, Math.sin(ang) * 0.32);
    }

    /** Idle hover point around the boss for a hand without a victim; drifts slowly over time. */
    private Vec3 graspRest(NaeusGraspEntity g) {
        // Same angle as the root; the radius drifts between 1.6 and 2.2 and the height between
        // 0.95 and 1.65, phase-shifted per id.
        double ang = g.getId() * 2.3999632;
        double t = tickCount + g.getId() * 7.0;
        double r = 1.9 + 0.3 * Math.sin(t * 0.12);
        return position().add(Math.cos(ang) * r, 1.3 + 0.35 * Math.sin(t * 0.1 + ang), Math.sin(ang) * r);
    }

    /** Point at the player's chest, on the side facing the boss, where a hand grips. */
    private Vec3 holdPoint(ServerPlayer p) {
        // 0.8 blocks from the player toward the boss at chest height; when the two overlap
        // horizontally it uses the player's own center.
        Vec3 dir = horizontal(position().subtract(p.position()));
        dir = dir.lengthSqr() < 1.0e-4 ? Vec3.ZERO : dir.normalize();
        return p.position().add(dir.scale(0.8)).add(0, 0.95, 0);
    }

    /**
     * A player qualifies while alive, present, neither spectating nor in creative, in this level,
     * within range and without a halo.
     */
    private boolean canGrasp(ServerPlayer p, double range) {
        return p.isAlive() && !p.isRemoved() && !p.isSpectator() && !p.isCreative()
                && p.level() == level() && p.distanceToSqr(this) <= range * range
                && !Counters.halo(p); // players under a halo can't be grasped
    }

    /**
     * Drops dead hands, finds victims for free hands, moves the hands, and pulls gripped players
     * toward the boss with slow bleed damage.
     */
    private void tickGrasps(ServerLevel level) {
        // Per tick: forget dead hands, count claims, release victims past 20 blocks, give roaming
        // hands the nearest unclaimed player, move or hold each hand, then bleed and pull every
        // held player.
        grasps.removeIf(g -> !g.isAlive() || g.isRemoved());
        java.util.Map<ServerPlayer, Integer> taken = new java.util.HashMap<>();
        // taken counts claims per player, so no player gets more than two hands.
        for (NaeusGraspEntity g : grasps) if (g.victim != null) taken.merge(g.victim, 1, Integer::sum);
        java.util.Map<ServerPlayer, Integer> holders = new java.util.HashMap<>();
        for (NaeusGraspEntity g : grasps) {
            ServerPlayer v = g.victim;
            if (v != null && !canGrasp(v, GRASP_LET_GO)) { taken.merge(v, -1, Integer::sum); g.setVictim(null, false); v = null; }
            // Hands roam after 8 ticks; younger ones only drift out at 0.25.
            boolean roaming = tickCount - g.born >= 8;
            if (v == null && roaming) {
                v = nearestGraspable(level, g, taken);
                if (v != null) { taken.merge(v, 1, Integer::sum); g.setVictim(v, false); }
            }
            Vec3 pos = g.position().add(0, g.getBbHeight() * 0.5, 0);
            if (v != null && g.gripping()) {
                // Gripping: hold at the player's chest and keep them slowed.
                pos = holdPoint(v);
                holders.merge(v, 1, Integer::sum);
                MobEffectInstance slow = v.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
                if (slow == null || slow.getDuration() < 30) {
                    v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, GRASP_SLOW_TICKS, 0, false, true));
                }
            } else {
                Vec3 goal = v != null ? holdPoint(v) : graspRest(g);
                double spd = roaming ? GRASP_SPEED : 0.25; // slow while still emerging
                Vec3 d = goal.subtract(pos);
                double len = d.length();
                // Moves by at most spd per tick, snapping onto the goal when closer.
                pos = len <= spd ? goal : pos.add(d.scale(spd / len));
                // Within 0.6 blocks of the hold point the hand switches to gripping.
                if (v != null && pos.distanceToSqr(goal) < 0.36) {
                    g.setVictim(v, true);
                    level.playSound(null, v.blockPosition(), SoundEvents.SKELETON_HURT, SoundSource.HOSTILE, 1.5f, 0.5f);
                    level.playSound(null, v.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.HOSTILE, 1.5f, 0.6f);
                    level.sendParticles(VIOLET, goal.x, goal.y, goal.z, 8, 0.2, 0.2, 0.2, 0);
                }
            }
            // drive takes a feet position, hence the half-height shift back down.
            g.drive(pos.subtract(0, g.getBbHeight() * 0.5, 0));
        }
        graspBleed.keySet().retainAll(holders.keySet()); // players no longer held start over
        for (Map.Entry<ServerPlayer, Integer> e : holders.entrySet()) {
            ServerPlayer p = e.getKey();
            // Bleed: 1 grasp damage every 30 held ticks.
            if (graspBleed.merge(p, 1, Integer::sum) >= GRASP_BLEED_EVERY) {
                // At 30 held ticks the count resets and 1.0 grasp damage lands with the hurt
                // cooldown cleared.
                graspBleed.put(p, 0);
                p.invulnerableTime = 0;
                p.hurt(new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                        .getHolderOrThrow(GRASP_DAMAGE), this), GRASP_BLEED);
            }
            // Pull toward the boss; faster when held by two or more hands.
            Vec3 to = horizontal(position().subtract(p.position()));
            // Pull per tick is the smaller of the gap past 1.4 and 0.2, or 0.3 with two hands: at
            // 5 blocks with two hands it pulls 0.3, at 1.5 only 0.1. Vertical speed is kept but
            // capped at 0.42 upward.
            double len = to.length();
            Vec3 v = p.getDeltaMovement();
            double yv = Math.min(v.y, 0.42);
            if (len > GRASP_HELD_AT) {
                double sp = Math.min(len - GRASP_HELD_AT, e.getValue() >= 2 ? GRASP_PULL_TWO : GRASP_PULL_ONE);
                p.setDeltaMovement(to.scale(sp / len).x, yv, to.scale(sp / len).z);
            } else {
                p.setDeltaMovement(0, yv, 0);
            }
            p.hurtMarked = true;
        }
    }

    /** The player nearest to the hand that can be grasped within 16 blocks and holds
     * fewer than two hands. */
    private ServerPlayer nearestGraspable(ServerLevel level, NaeusGraspEntity hand,
                                          Map<ServerPlayer, Integer> taken) {
        // Scans every player in the level; on a tie the first found is kept.
        ServerPlayer best = null;
        double bestDist = Double.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            if (!canGrasp(player, GRASP_REACH)
                    || taken.getOrDefault(player, 0) >= GRASPS_PER_PLAYER) continue;
            double d = player.distanceToSqr(hand);
            if (d < bestDist) {
                bestDist = d;
                best = player;
            }
        }
        return best;
    }

    /**
     * Resets bleed counters and crumbles every live hand; called at the cinematic start, by the
     * blast and on removal.
     */
    private void releaseGrasps() {
        graspBleed.clear();
        for (NaeusGraspEntity hand : grasps) {
            if (hand.isAlive()) hand.crumble();
        }
        grasps.clear();
    }

    /** Releases every grasp and blasts everything within 10 blocks, at full damage inside 3. */
    private void throesBlast(ServerLevel level) {
        // Damage falls from full at 3 blocks to nothing at 10, measured from the victim's center
        // to his core: at 6.5 blocks, near = 1 - 3.5 / 7 = 0.5. The hurt cooldown is cleared
        // first, so recent hits do not block it.
        releaseGrasps();
        Vec3 core = position().add(0, 1.0, 0);
        float full = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * BLAST_DAMAGE;
        for (LivingEntity victim : victims(getBoundingBox().inflate(11.0))) {
            double d = victim.position().add(0, victim.getBbHeight() * 0.5, 0).distanceTo(core);
            if (d > BLAST_RADIUS) continue;
            float near = d <= BLAST_CORE ? 1f : (float) (1 - (d - BLAST_CORE) / 7);
            victim.invulnerableTime = 0;
            victim.hurt(damageSources().explosion(this, this), full * near);
            Vec3 away = horizontal(victim.position().subtract(position()));
            knock(victim, away.lengthSqr() < 1.0e-4 ? forward() : away, 0.8 + 1.4 * near, 0.35 + 0.35 * near);
        }
        Vec3 ground = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, core.x, core.y, core.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, core.x, core.y, core.z, 80, 1.2, 0.8, 1.2, 0.25);
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 3f, 0.6f);
        level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.HOSTILE, 3f, 0.5f);
        dfx().ring(ground, 0.5f, 12f, 10, 0, 0.8f);
        dfx().ring(ground, 0.5f, 10f, 14, 1, 0.5f);
        dfx().cracks(ground, 18, 3.0, 10, 60);
    }

    // --- the death choreography -----------------------------------------------------------------

    /** Final beat of the staged death: clears the players' effects, awards the slayer
     * advancement, then runs the real death. */
    private void deathClimax(ServerLevel level) {
        // Clears Darkness and Soul Burn from boss-bar players, awards the slayer advancement
        // criterion, turns invisible, then dies for real.
        pulse(3);
        cinema(false);
        level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.HOSTILE, 3f, 0.3f);
        level.playSound(null, blockPosition(), SoundEvents.SKELETON_DEATH,
                SoundSource.HOSTILE, 2f, 0.4f);
        level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1, getZ(),
                80, 0.3, 0.6, 0.3, 0.2);
        dfx().boneBurst(position().add(0, 1, 0), 40, 2.6, 22);
        dfx().ring(position(), 0.5f, 14f, 14, 0, 0.4f);
        dfx().soulFlames(position(), 10, 3.0, 30);
        AdvancementHolder slayer = level.getServer().getAdvancements().get(SLAYER_ADVANCEMENT);
        for (ServerPlayer player : getBossBarPlayers()) {
            player.removeEffect(MobEffects.DARKNESS);
            player.removeEffect(ModEffects.SOUL_BURN);
            player.sendSystemMessage(Component.translatable("message.legendarybosses.naeus.defeated")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
            if (slayer != null) player.getAdvancements().award(slayer, "slay_naeus");
        }
        setInvisible(true);
        // Set before die so the override passes the call through.
        finishingDeath = true;
        DamageSource source;
        // With a remembered player the death is credited as that player's attack, with
        // lastHurtByPlayer refreshed for 100 ticks; otherwise it uses the first lethal source or a
        // generic one.
        if (deathKiller != null) {
            lastHurtByPlayer = deathKiller;
            lastHurtByPlayerTime = 100;
            source = damageSources().playerAttack(deathKiller);
        } else {
            source = deathSource != null ? deathSource : damageSources().generic();
        }
        setHealth(0f);
        die(source);  // real death flow, with drops
    }

    // --- the shadow -------------------------------------------------------------------------------

    /** Cannot be picked while sunk into the shadow. */
    @Override
    public boolean isPickable() {
        return super.isPickable() && !isShadowed();
    }

    /**
     * Marks him shadowed on both sides and stops pathing; particles mark the spot.
     */
    private void sink(ServerLevel level) {
        shadowed = true;
        entityData.set(DATA_SHADOW, true);
        getNavigation().stop();
        level.sendParticles(SHADOW, getX(), getY() + 0.2, getZ(), 20, 0.4, 0.1, 0.4, 0);
    }

    /**
     * Clears the shadow on both sides with particles and a sound; called when a move ends and when
     * he is idle while still sunk.
     */
    private void rise(ServerLevel level) {
        shadowed = false;
        entityData.set(DATA_SHADOW, false);
        level.sendParticles(SHADOW, getX(), getY() + 0.2, getZ(), 20, 0.4, 0.1, 0.4, 0);
        level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.5, getZ(), 8, 0.3, 0.4, 0.3, 0.05);
        level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.HOSTILE, 1.5f, 0.8f);
    }

    /**
     * A visual-only bolt; when loud is false, a trident thunder sound plays as well.
     */
    private void lightning(ServerLevel level, Vec3 at, boolean loud) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(at.x, at.y, at.z);
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        if (!loud) {
            level.playSound(null, BlockPos.containing(at), SoundEvents.TRIDENT_THUNDER.value(),
                    SoundSource.HOSTILE, 2f, 0.8f);
        }
    }

    private void groundBurst(ServerLevel level, Vec3 at, int count) {
        // Debris uses the block containing the point half a block below; air shows nothing.
        BlockPos below = BlockPos.containing(at.x, at.y - 0.5, at.z);
        BlockState state = level.getBlockState(below);
        if (!state.isAir()) {
            level.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, state),
                    at.x, at.y + 0.1, at.z, count, 0.4, 0.1, 0.4, 0.15);
        }
    }

    /**
     * Sets current and previous rotations alike, so clients show no turning interpolation, and
     * levels the pitch.
     */
    private void lockYaw(float yaw) {
        setYRot(yaw);
        yRotO = yaw;
        yBodyRot = yaw;
        yBodyRotO = yaw;
        yHeadRot = yaw;
        yHeadRotO = yaw;
        setXRot(0);
    }

    private static Vec3 behind(LivingEntity target, double dist) {
        // The spot dist blocks behind where the target looks horizontally; looking straight up or
        // down falls back to +Z as the look.
        Vec3 look = horizontal(target.getViewVector(1));
        look = look.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : look.normalize();
        return target.position().subtract(look.scale(dist));
    }

    /** Teleports to {@code dest}, trying heights within ±3 blocks for a free spot on solid
     * ground. Returns false when none fits. */
    private boolean blinkTo(ServerLevel level, Vec3 dest) {
        // Tries floor(dest.y), then +1, -1, +2, -2, +3, -3, taking the first height where his box
        // is free and the block under his feet has a collision shape.
        for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3}) {
            Vec3 candidate = new Vec3(dest.x, Math.floor(dest.y) + dy, dest.z);
            AABB box = getDimensions(getPose()).makeBoundingBox(candidate);
            BlockPos below = BlockPos.containing(candidate.x, candidate.y - 0.5, candidate.z);
            if (level.noCollision(this, box)
                    && !level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                teleportTo(candidate.x, candidate.y, candidate.z);
                getNavigation().stop();
                return true;
            }
        }
        return false;
    }

    /** Clears grasps, running effects and displays on the server before removal. */
    @Override
    public void remove(RemovalReason reason) {
        // Server cleanup only: hands, effects through discard, and displays.
        if (level() instanceof ServerLevel) {
            releaseGrasps();
            for (Effect effect : effects) effect.discard();
            effects.clear();
            if (fx != null) fx.clear();
        }
        super.remove(reason);
    }

    /** Ticks every effect on a snapshot and discards the finished ones. */
    private void tickEffects(ServerLevel level) {
        // The snapshot lets finished effects be removed from the live list during the loop; age
        // rises after each tick.
        if (effects.isEmpty()) return;
        List<Effect> snapshot = new ArrayList<>(effects);
        for (Effect effect : snapshot) {
            boolean done = effect.tick(level);
            effect.age++;
            if (done) {
                effect.discard();
                effects.remove(effect);
            }
        }
    }

    /** A homing soul-fire bolt. */
    private final class SoulBolt extends Effect {
        /**
         * 0.85 blocks per tick in two half steps, for up to 40 ticks.
         */
        private static final double SPEED = 0.85;
        private static final int LIFE = 40;
        private Vec3 pos;
        private Vec3 dir;
        private final LivingEntity homing;

        SoulBolt(Vec3 from, Vec3 dir, LivingEntity homing) {
            pos = from;
            this.dir = dir.normalize();
            this.homing = homing;
        }

        @Override
        boolean tick(ServerLevel level) {
            // Steer gradually toward the target.
            if (homing != null && homing.isAlive() && age > 4) {
                // After tick 4 a homing bolt turns 8% of the way toward the target's middle each
                // tick.
                Vec3 want = homing.position().add(0, homing.getBbHeight() * 0.5, 0)
                        .subtract(pos).normalize();
                dir = dir.add(want.subtract(dir).scale(0.08)).normalize();
            }
            // Collision is checked after each half step.
            for (int step = 0; step < 2; step++) {
                pos = pos.add(dir.scale(SPEED / 2));
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, pos.x, pos.y, pos.z, 2, 0.06, 0.06, 0.06, 0.0);
                level.sendParticles(VIOLET_SMALL, pos.x, pos.y, pos.z, 1, 0.08, 0.08, 0.08, 0.0);

                BlockPos block = BlockPos.containing(pos);
                // A solid block ends the bolt with a burst.
                if (!level.getBlockState(block).getCollisionShape(level, block).isEmpty()) {
                    burst(level);
                    return true;
                }
                // The first victim within 0.7 ends the bolt whether or not the strike landed; a
                // landed hit adds soul burn and a small push.
                for (LivingEntity victim : victims(new AABB(pos, pos).inflate(0.7))) {
                    if (strike(victim, 0.9f)) {
                        soulBurn(victim);
                        knock(victim, dir, 0.6, 0.25);
                    }
                    burst(level);
                    return true;
                }
            }
            if (age % 5 == 0) {
                level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.SOUL_ESCAPE.value(),
                        SoundSource.HOSTILE, 0.5f, 1.4f);
            }
            // Expires after 40 ticks, about 34 blocks of travel.
            return age >= LIFE;
        }

        private void burst(ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL, pos.x, pos.y, pos.z, 8, 0.2, 0.2, 0.2, 0.05);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, pos.x, pos.y, pos.z, 10, 0.2, 0.2, 0.2, 0.05);
            level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 0.8f, 0.6f);
        }
    }

    /** An ender pearl display arcing from one point to another. */
    private final class PearlFlight extends Effect {
        private final Vec3 from;
        private final Vec3 to;
        private final int flight;
        private final DisplayFx.Handle pearl;

        PearlFlight(Vec3 from, Vec3 to, int flight) {
            this.from = from;
            this.to = to;
            this.flight = flight;
            // The pearl display lives two ticks past the flight.
            this.pearl = vfx().item(new ItemStack(Items.ENDER_PEARL), from,
                    DisplayFx.Pose.at(new Vector3f(), new Quaternionf(), 0.7f)).life(flight + 2);
        }

        @Override
        boolean tick(ServerLevel level) {
            // f runs from 1/flight to 1; height is a quadratic Bezier with a control point 5 above
            // the higher end: with both ends at 64 and f = 0.5, y = 0.25·64 + 0.5·69 + 0.25·64 =
            // 66.5.
            double f = Math.min(1, (age + 1) / (double) flight);
            double top = Math.max(from.y, to.y) + 5;
            double y = (1 - f) * (1 - f) * from.y + 2 * (1 - f) * f * top + f * f * to.y;
            Vec3 p = new Vec3(Mth.lerp(f, from.x, to.x), y, Mth.lerp(f, from.z, to.z));
            // Display translations are relative to the spawn point from; the pearl spins 0.6
            // radians per tick.
            pearl.moveNow(DisplayFx.Pose.at(DisplayFx.vec(p.subtract(from)),
                    new Quaternionf().rotateY(age * 0.6f), 0.7f), 1);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y, p.z, 2, 0.05, 0.05, 0.05, 0.01);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, p.x, p.y, p.z, 2, 0.1, 0.1, 0.1, 0.02);
            return age >= flight;
        }

        @Override
        void discard() {
            pearl.kill();
        }
    }

    /** Skeleton horses with riders charging in a straight line, trampling what they hit. */
    private final class Cavalry extends Effect {
        /**
         * Horses move 0.95 blocks per tick, 38 blocks over the 40-tick life.
         */
        private static final double SPEED = 0.95;
        private final List<SkeletonHorse> horses;
        private final List<DreadSkeletonEntity> riders;
        private final Vec3 dir;
        private final int life;
        private final Set<LivingEntity> trampled = new HashSet<>();

        Cavalry(List<SkeletonHorse> horses, List<DreadSkeletonEntity> riders, Vec3 dir, int life) {
            this.horses = horses;
            this.riders = riders;
            this.dir = dir;
            this.life = life;
        }

        @Override
        boolean tick(ServerLevel level) {
            float yaw = (float) (Math.toDegrees(Math.atan2(dir.z, dir.x)) - 90);
            for (SkeletonHorse horse : horses) {
                if (horse.isRemoved()) continue;
                // Positions are set directly each tick and ground-snapped from a block above,
                // since the horses have no AI.
                Vec3 next = horse.position().add(dir.scale(SPEED));
                double y = groundY(level, next.x, next.z, horse.getY() + 1);
                horse.setPos(next.x, y, next.z);
                horse.setDeltaMovement(dir.scale(SPEED));
                horse.setYRot(yaw);
                horse.yBodyRot = yaw;
                horse.yHeadRot = yaw;
                if (age % 2 == 0) {
                    level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, next.x, y + 0.2, next.z, 3, 0.3, 0.1, 0.3, 0.01);
                    groundBurst(level, new Vec3(next.x, y, next.z), 3);
                }
                for (LivingEntity victim : victims(horse.getBoundingBox().inflate(0.6, 0.3, 0.6))) {
                    if (victim.getVehicle() == horse) continue;   // skip the horse's own rider
                    // trampled gives each victim at most one strike attempt from the whole charge.
                    if (trampled.add(victim) && strike(victim, 1.2f)) {
                        knock(victim, dir, 1.4, 0.55);
                        level.playSound(null, victim.blockPosition(), SoundEvents.SKELETON_HORSE_HURT,
                                SoundSource.HOSTILE, 1.5f, 0.6f);
                    }
                }
            }
            if (age % 5 == 0 && !horses.isEmpty()) {
                // The middle horse carries the gallop sound.
                SkeletonHorse lead = horses.get(horses.size() / 2);
                level.playSound(null, lead.blockPosition(), SoundEvents.HORSE_GALLOP,
                        SoundSource.HOSTILE, 2f, 0.6f);
            }
            return age >= life;
        }

        @Override
        void discard() {
            // Dismounts and removes each rider, then each horse, with soul and bone bursts.
            for (DreadSkeletonEntity rider : riders) {
                rider.stopRiding();
                if (rider.level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.SOUL, rider.getX(), rider.getY() + 1, rider.getZ(),
                            10, 0.3, 0.6, 0.3, 0.04);
                }
                rider.discard();
            }
            for (SkeletonHorse horse : horses) {
                if (horse.level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.SOUL, horse.getX(), horse.getY() + 1, horse.getZ(),
                            12, 0.5, 0.6, 0.5, 0.04);
                    dfx().boneBurst(horse.position().add(0, 1, 0), 8, 1.4, 14);
                }
                horse.discard();
            }
        }
    }

    /** Buffs the boss and his skeletons while the banner bearer lives; breaks when it falls. */
    private final class Rally extends Effect {
        /**
         * The rally lasts until its life runs out or the bearer falls, whichever comes first.
         */
        private final DreadSkeletonEntity bearer;
        private final int life;

        Rally(DreadSkeletonEntity bearer, int life) {
            this.bearer = bearer;
            this.life = life;
        }

        @Override
        boolean tick(ServerLevel level) {
            // A fallen bearer breaks the rally, removes his Resistance and ends the effect.
            if (!bearer.isAlive() || bearer.isRemoved()) {
                for (ServerPlayer player : getBossBarPlayers()) {
                    player.sendSystemMessage(Component.translatable("message.legendarybosses.naeus.rally_broken")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
                removeEffect(MobEffects.DAMAGE_RESISTANCE);
                level.playSound(null, bearer.blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                        SoundSource.HOSTILE, 2f, 1.2f);
                return true;
            }
            // Refresh the buffs every second.
            if (age % 20 == 0) {
                addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 0, false, false));
                for (DreadSkeletonEntity s : level.getEntitiesOfClass(DreadSkeletonEntity.class,
                        getBoundingBox().inflate(48),
                        s -> s.isAlive() && NaeusEntity.this.getUUID().equals(s.master())
                                && s.role() != DreadSkeletonEntity.Role.BANNER)) {
                    s.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 0, false, false));
                    s.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 40, 0, false, false));
                }
            }
            // A violet line from the banner top to his chest every 4 ticks.
            if (age % 4 == 0) {
                Vec3 from = bearer.position().add(0, 2.4, 0);
                Vec3 d = NaeusEntity.this.position().add(0, 1.4, 0).subtract(from);
                for (int i = 0; i <= 10; i++) {
                    Vec3 p = from.add(d.scale(i / 10.0));
                    level.sendParticles(VIOLET_SMALL, p.x, p.y, p.z, 1, 0, 0, 0, 0);
                }
            }
            // When time runs out the bearer crumbles.
            if (age >= life) {
                bearer.crumble();
                return true;
            }
            return false;
        }

        @Override
        void discard() {
            // Clears the field only if it still points to this rally.
            if (rally == this) rally = null;
        }
    }

    // --- Facing helpers ------------------------------------------------------------------

    private static Vec3 facing(double yawDegrees) {
        // Yaw in degrees to a horizontal unit vector: yaw 0 gives +Z and 90 gives -X. It inverts
        // the atan2(dz, dx) - 90 formula used for yaws elsewhere.
        double rad = Math.toRadians(yawDegrees);
        return new Vec3(-Math.sin(rad), 0, Math.cos(rad));
    }

    private Vec3 forward() {
        return facing(getYRot());
    }

    /**
     * For yaw 0, forward (0,0,1) gives (-1,0,0).
     */
    private Vec3 right() {
        Vec3 f = forward();
        return new Vec3(-f.z, 0, f.x); // perpendicular to forward in the XZ plane
    }

    private static Vec3 horizontal(Vec3 v) {
        return new Vec3(v.x, 0, v.z);
    }

    /** Snaps yaw, body and head to face the target. */
    private void faceTowards(LivingEntity target) {
        // Sets yaw, body and head at once and points the look control at the target.
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
        getLookControl().setLookAt(target, 30, 30);
    }

    /**
     * Replaces current motion with a push along facing and a 0.1 hop.
     */
    private void lunge(double speed) {
        Vec3 f = forward();
        setDeltaMovement(f.x * speed, 0.1, f.z * speed);
        hasImpulse = true;
    }

    /** Smoothed per-tick movement of the target; jumps of more than 2 blocks count as none. */
    private void trackTargetVelocity(LivingEntity target) {
        // Exponential smoothing, 60% old and 40% new: a target moving 0.2 blocks per tick reads
        // 0.08 after one tick and 0.128 after two; steps over 2 blocks count as 0.
        Vec3 now = target.position();
        if (lastTargetPos != null) {
            Vec3 d = now.subtract(lastTargetPos);
            if (d.lengthSqr() > 4.0) {
                d = Vec3.ZERO;
            }
            targetVelocity = targetVelocity.scale(0.6).add(d.scale(0.4));
        }
        lastTargetPos = now;
    }

    // --- Combat plumbing ----------------------------------------------------------------

    /** Living opponents within the box, excluding Naeus, FX entities and his own non-follower skeletons. */
    private List<LivingEntity> victims(AABB area) {
        // Any NaeusEntity is spared, not only this one.
        return level().getEntitiesOfClass(LivingEntity.class, area, e ->
                e != this && e.isAlive() && !e.isSpectator()
                        && !(e instanceof NaeusEntity)
                        && !e.getTags().contains("legendarybosses.fx")
                        // Dread skeletons are spared unless they are followers.
                        && !(e instanceof DreadSkeletonEntity dread
                        && dread.role() != DreadSkeletonEntity.Role.FOLLOWER));
    }

    /** Weapon-style strike: Naeus's attack damage × multiplier. */
    private boolean strike(LivingEntity victim, float multiplier) {
        // A multiplier of 0 or less never strikes, which lets visual-only sweeps reuse coneStrike.
        if (multiplier <= 0F) {
            return false;
        }
        // Damage is attack × multiplier: 1.3x at the base 19 is 24.7.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier;
        boolean hit = victim.hurt(damageSources().mobAttack(this), damage);
        if (hit) {
            flow.hit(victim);
        }
        // Soul Eater: outside the Duelist phase, every 4th landed hit on a player heals Naeus
        // 1% max HP (with a cooldown) and draws a trail of souls toward him.
        if (hit && getPhase() != Phase.DUELIST && victim instanceof Player
                && level() instanceof ServerLevel sl && ++landedHits % SOUL_EATER_HITS == 0
                && soulEaterCooldown <= 0) {
            // Example: the fourth landed hit on players, counted outside the first phase, heals
            // 50.5 at 5050 max health; if the 80-tick cooldown still runs then, the heal waits for
            // the eighth.
            soulEaterCooldown = SOUL_EATER_COOLDOWN;
            heal(getMaxHealth() * SOUL_EATER_HEAL);
            Vec3 from = victim.position().add(0, victim.getBbHeight() * 0.6, 0);
            Vec3 to = position().add(0, 1.2, 0);
            for (int i = 0; i <= 8; i++) {
                Vec3 p = from.add(to.subtract(from).scale(i / 8.0));
                sl.sendParticles(ParticleTypes.SOUL, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0);
            }
            sl.sendParticles(VIOLET, to.x, to.y, to.z, 10, 0.3, 0.5, 0.3, 0);
            sl.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                    SoundSource.HOSTILE, 1.2F, 1.4F);
        }
        // Dread phase: strikes inflict darkness.
        if (hit && getPhase() == Phase.DREAD) {
            victim.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 50, 0, false, false));
        }
        return hit;
    }

    /** Soul fire: players get Soul Burn; others are set on fire for 3s. */
    private void soulBurn(LivingEntity victim) {
        // Players go through SoulBurn.add; other mobs just burn for 3 seconds.
        if (victim instanceof Player) {
            SoulBurn.add(victim);
        } else {
            victim.igniteForSeconds(3.0F);
        }
    }

    /** Horizontal knockback along {@code direction} plus a fixed lift. */
    private void knock(LivingEntity victim, Vec3 direction, double strength, double lift) {
        // Overwrites the victim's motion instead of adding to it and marks it for sync; a
        // near-zero direction still applies the lift.
        Vec3 push = horizontal(direction);
        push = push.lengthSqr() < 1.0E-4 ? Vec3.ZERO : push.normalize().scale(strength);
        victim.setDeltaMovement(push.x, lift, push.z);
        victim.hurtMarked = true;
    }

    /** Shared cone strike for the sweeps; returns who was hit (for follow-ups). */
    private List<LivingEntity> coneStrike(double range, double halfAngleDeg, float multiplier,
                                          double knockback, double lift) {
        // Hits victims within range plus half their width; past 0.8 blocks they must also lie
        // within halfAngleDeg of facing, so 75° means a dot threshold of about 0.26. Only landed
        // hits are knocked back and returned.
        Vec3 f = forward();
        double minDot = Math.cos(Math.toRadians(halfAngleDeg));
        List<LivingEntity> hurt = new ArrayList<>();
        for (LivingEntity e : victims(getBoundingBox().inflate(range, 1.5, range))) {
            Vec3 to = horizontal(e.position().subtract(position()));
            double dist = to.length();
            if (dist > range + e.getBbWidth() * 0.5) {
                continue;
            }
            if (dist > 0.8 && to.normalize().dot(f) < minDot) {
                continue;
            }
            if (strike(e, multiplier)) {
                knock(e, dist > 1.0E-3 ? to : f, knockback, lift);
                hurt.add(e);
            }
        }
        return hurt;
    }

    /** Sends a telegraph particle to every player within 64 blocks, with long-distance rendering. */
    private static void tellParticles(ServerLevel level, ParticleOptions particle, double x,
                                      double y, double z, int count, double dx, double dy,
                                      double dz, double speed) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(x, y, z) < 64 * 64) {
                level.sendParticles(player, particle, true, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    /** Top of the first solid block with open space above, scanning down from refY+3 over 11 blocks; refY if none. */
    private double groundY(ServerLevel level, double x, double z, double refY) {
        // Example: refY 64.2 starts at 67 and scans down to 57; if 63 is solid and 64 open it
        // returns 64.0. The block above the top is not checked, so a solid block at 67 counts.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int top = Mth.floor(refY) + 3;
        boolean aboveOpen = true;
        for (int y = top; y >= top - 10; y--) {
            pos.set(Mth.floor(x), y, Mth.floor(z));
            boolean solid = !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
            if (solid && aboveOpen) {
                return y + 1.0;
            }
            aboveOpen = !solid;
        }
        return refY;
    }

    /**
     * Checks run in order: self and minion damage, cinematic immunity, shadow, parry, guard, then
     * the execution rules; only after these does the base hurt apply.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Ignore self-damage and hits from dread skeletons that are not followers.
        if (source.getEntity() == this || (source.getEntity() instanceof DreadSkeletonEntity dre
                && dre.role() != DreadSkeletonEntity.Role.FOLLOWER)) {
            return false;
        }

        // Cinematic moves ignore damage unless the source is unstoppable.
        boolean overkill = isUnstoppable(source);
        if (currentMove != null && currentMove.cinematic() && !overkill) {
            return false;
        }

        // Shadowed: immune unless the source is unstoppable.
        if (shadowed && !overkill) {
            return false;
        }

        // A parried hit or deflected projectile deals nothing.
        if (parry(source)) {
            return false;
        }

        if (guardBlocks(source)) {
            return false;
        }

        // Execution: a finishing blow gets execution damage; otherwise hits while broken or
        // executed deal 50% more.
        Player executor =
                overkill ? null : execution.finisher(source, currentMove == Move.BROKEN, moveTick);
        // Example: a 20-point ordinary hit while broken becomes 30.
        if (executor != null) {
            amount = execution.finishingDamage(amount);
        } else if (currentMove == Move.BROKEN || currentMove == Move.EXECUTED) {
            amount *= 1.5F;
        }

        boolean hit = super.hurt(source, amount);
        if (hit && executor != null && currentMove == Move.BROKEN && !isDeadOrDying()
                && level() instanceof ServerLevel sl) {
            // A finishing blow that did not kill ends the broken state and starts the execution.
            finishMove(sl);
            execution.begin(executor);
            startMove(Move.EXECUTED, getTarget());
        }
        return hit;
    }

    /** Blade blocks: the ward lights, violet and crit sparks, and optionally the shield-block sound. */
    @Override
    protected void playGuardFx(ServerLevel level, Vec3 at, boolean extras) {
        // Each blocked hit restarts the 20-tick ward.
        ward();
        level.sendParticles(VIOLET_SMALL, at.x, at.y, at.z, 6, 0.12, 0.12, 0.12, 0);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 6, 0.15, 0.15, 0.15, 0.3);
        if (extras) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.SHIELD_BLOCK,
                    SoundSource.HOSTILE, 1.0F, 0.8F + random.nextFloat() * 0.3F);
        }
    }

    // --- Progression ---------------------------------------------------------------------

    @Override
    protected boolean isDisplacingPlayers() {
        // While one of these moves runs, tickFlightWatch treats an airborne target as displaced,
        // not flying.
        return currentMove == Move.OVERHEAD || currentMove == Move.SHADOW_STEP
                || currentMove == Move.SOUL_PRISON
                || currentMove == Move.EXECUTION
                || currentMove == Move.SOUL_CHAINS
                || currentMove == Move.SOUL_PEARL
                || currentMove == Move.GRAVEYARD
                || currentMove == Move.REQUIEM
                || currentMove == Move.DEATH_CHARGE
                || currentMove == Move.PHANTOM_CUTS;
    }

    /** Flight check: sustained airborne time without falling for 30 ticks triggers the punishment. */
    private void tickFlightWatch(ServerPlayer target) {
        // Suspect means airborne outside water, lava, climbables and vehicles, without Slow
        // Falling or Levitation; any fall already under way clears suspicion.
        boolean suspect = !target.onGround() && !target.isInWater() && !target.isInLava()
                && !target.onClimbable() && target.getVehicle() == null
                && !target.hasEffect(MobEffects.SLOW_FALLING)
                && !target.hasEffect(MobEffects.LEVITATION);
        // An active displacement move lifts players legitimately — not flight.
        if (!suspect || isDisplacingPlayers() || target.fallDistance > 0.05F) {
            flightSuspicionTicks = 0;
        } else {
            flightSuspicionTicks++;
        }
        // Thirty straight hovering ticks trigger the punishment, then a 200-tick cooldown; the
        // count keeps growing during the cooldown and fires as soon as it ends.
        if (flightSuspicionTicks >= FLIGHT_SUSPICION_THRESHOLD && flightAbilityCooldown <= 0) {
            flightSuspicionTicks = 0;
            flightAbilityCooldown = FLIGHT_ABILITY_COOLDOWN; // 10s
            punishFlight(target);
        }
    }

    /** Punishes a target wielding Infinity gear, on a cooldown. */
    private void tickGearWatch(ServerPlayer target) {
        // Checked every tick against the current player target; a match starts a 220-tick
        // cooldown.
        if (gearAbilityCooldown <= 0
                && AvaritiaCompat.isWieldingInfinityGear(target)) {
            gearAbilityCooldown = GEAR_ABILITY_COOLDOWN; // 11s
            punishInfinityGear(target);
        }
    }

    /** Taunts, stops flying, slams the target down, grounds it and weakens it. */
    private void punishFlight(ServerPlayer target) {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        anim("taunt");
        sl.playSound(null, target.blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.HOSTILE, 1.5F, 0.5F);
        sl.sendParticles(ParticleTypes.SOUL, target.getX(), target.getY() + 1, target.getZ(),
                20, 0.4, 0.6, 0.4, 0.05);
        target.sendSystemMessage(Component.translatable(
                "message.legendarybosses.naeus.no_fly." + random.nextInt(TAUNT_LINE_COUNT)));
        // Turns off ability flight and syncs the abilities, then slams the player down at 1.4
        // blocks per tick with fall distance cleared.
        if (target.getAbilities().flying) {
            target.getAbilities().flying = false;
            target.onUpdateAbilities();
        }
        target.setDeltaMovement(target.getDeltaMovement().x * 0.3, -1.4,
                target.getDeltaMovement().z * 0.3);
        target.hurtMarked = true;
        target.fallDistance = 0F;
        // Grounded lasts until removed when the fight ends.
        target.addEffect(new MobEffectInstance(
                ModEffects.GROUNDED,
                Integer.MAX_VALUE, 0));
        // Weakness II for 5 seconds.
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1));
    }

    /** Taunts the target and binds it for 8s. */
    private void punishInfinityGear(ServerPlayer target) {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        anim("taunt");
        sl.playSound(null, blockPosition(), SoundEvents.CONDUIT_DEACTIVATE,
                SoundSource.HOSTILE, 0.8F, 0.7F);
        sl.sendParticles(ParticleTypes.SOUL, target.getX(), target.getY() + 1, target.getZ(),
                25, 0.4, 0.6, 0.4, 0.01);
        target.sendSystemMessage(Component.translatable(
                "message.legendarybosses.naeus.gear." + random.nextInt(TAUNT_LINE_COUNT)));
        target.addEffect(new MobEffectInstance(
                ModEffects.BOUND, BOUND_DURATION, 0));
    }

    /**
     * Removes only the two debuffs this boss applies with no end of their own.
     */
    @Override
    protected void onFightEndedFor(ServerPlayer player) {
        // The fight's debuffs end with the fight.
        player.removeEffect(ModEffects.GROUNDED);
        player.removeEffect(ModEffects.BOUND);
    }

    /**
     * Shows tells every 4 ticks until its delay, then drops five arrows and ends 50 ticks later,
     * discarding the arrows it spawned.
     */
    private final class ArrowRain extends Effect {
        private static final int ARROWS = 5;
        private final Vec3 ground;
        private final int delay;
        private final List<Arrow> arrows = new ArrayList<>();

        ArrowRain(Vec3 ground, int delay) {
            this.ground = ground;
            this.delay = delay;
        }

        @Override
        boolean tick(ServerLevel level) {
            if (age < delay && age % 4 == 0) {
                tellParticles(level, ParticleTypes.SOUL, ground.x, ground.y + 0.2, ground.z,
                        3, 0.8, 0.05, 0.8, 0.01);
            }
            if (age == delay) {
                for (int i = 0; i < ARROWS; i++) {
                    // Spawned 14 to 16 blocks up within ±1.5 blocks and shot straight down at
                    // speed 2.4 with inaccuracy 6.
                    Vec3 at = ground.add((random.nextDouble() - 0.5) * 3.0,
                            14.0 + random.nextDouble() * 2.0, (random.nextDouble() - 0.5) * 3.0);
                    Arrow arrow = new Arrow(level, NaeusEntity.this, new ItemStack(Items.ARROW), null);
                    arrow.setPos(at.x, at.y, at.z);
                    arrow.shoot(0, -1, 0, 2.4F, 6.0F);
                    // Base damage is 0.18 × attack damage, 3.42 at base.
                    arrow.setBaseDamage(getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.18);
                    arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
                    level.addFreshEntity(arrow);
                    arrows.add(arrow);
                }
                level.playSound(null, BlockPos.containing(ground), SoundEvents.ARROW_SHOOT,
                        SoundSource.HOSTILE, 1.5F, 0.6F);
            }
            return age >= delay + 50;
        }

        @Override
        void discard() {
            for (Arrow a : arrows) {
                a.discard();
            }
        }
    }

    /**
     * Burns anything in a band from 0.8 inside to 1.2 outside the ring, at most once per 10 ticks
     * per victim, and pushes it inward; active from tick 7 until its life ends.
     */
    private final class SoulPrison extends Effect {
        private final Vec3 center;
        private final float radius;
        private final int life;
        private final Map<LivingEntity, Integer> lastBurn = new HashMap<>();

        SoulPrison(Vec3 center, float radius, int life) {
            this.center = center;
            this.radius = radius;
            this.life = life;
        }

        @Override
        boolean tick(ServerLevel level) {
            if (age % 3 == 0) {
                for (int i = 0; i < 6; i++) {
                    double a = random.nextDouble() * Math.PI * 2;
                    level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                            center.x + Math.cos(a) * radius, center.y + 0.3 + random.nextDouble() * 1.5,
                            center.z + Math.sin(a) * radius, 1, 0.05, 0.1, 0.05, 0.01);
                }
            }
            if (age > 6) {
                for (LivingEntity victim : victims(new AABB(center, center).inflate(radius + 2, 4, radius + 2))) {
                    Vec3 off = horizontal(victim.position().subtract(center));
                    double d = off.length();
                    if (d < radius - 0.8 || d > radius + 1.2) {
                        continue;
                    }
                    Integer last = lastBurn.get(victim);
                    if (last != null && age - last < 10) {
                        continue;
                    }
                    lastBurn.put(victim, age);
                    strike(victim, 0.5F);
                    soulBurn(victim);
                    // Off center the push points toward the center; exactly on it, along his
                    // facing.
                    knock(victim, off.lengthSqr() < 1.0E-4 ? forward() : off.scale(-1), 1.0, 0.35);
                    level.sendParticles(ParticleTypes.SOUL, victim.getX(), victim.getY() + 1,
                            victim.getZ(), 8, 0.3, 0.4, 0.3, 0.04);
                    level.playSound(null, victim.blockPosition(), SoundEvents.FIRECHARGE_USE,
                            SoundSource.HOSTILE, 1.0F, 0.6F);
                }
            }
            return age >= life;
        }
    }

    /** A line of soul fire tearing forward from the origin; the last step strikes lightning. */
    private final class TearLine extends Effect {
        private static final int STEP = 2; // blocks per advance
        private final Vec3 origin;
        private final Vec3 dir;
        private final int length;

        TearLine(Vec3 origin, Vec3 dir, int length) {
            this.origin = origin;
            this.dir = dir.normalize();
            this.length = length;
        }

        @Override
        boolean tick(ServerLevel level) {
            // Steps land at 2, 4, ... 22 over ages 0..10, and age 11 ends the line for length 22;
            // the step with no room for another strikes lightning.
            int dist = 2 + age * 2; // 2 blocks per tick
            if (dist > length) {
                return true;
            }
            Vec3 p = origin.add(dir.scale(dist));
            Vec3 ground = new Vec3(p.x, groundY(level, p.x, p.z, origin.y), p.z);
            dfx().soulFlame(ground, 1.3F, 0, 10);
            dfx().cracks(ground, 3, 0.6, 1.4, 24);
            groundBurst(level, ground, 8);
            level.sendParticles(VIOLET, ground.x, ground.y + 1, ground.z, 6, 0.3, 0.8, 0.3, 0);
            // With length 22 that is the 22-block step at age 10, an even age, so the bolt gets
            // loud = true and adds no extra thunder sound.
            if (dist + STEP > length) {
                NaeusEntity.this.lightning(level, ground, age % 2 == 0);
            } else if (age % 2 == 0) {
                level.playSound(null, BlockPos.containing(ground), SoundEvents.SOUL_ESCAPE.value(),
                        SoundSource.HOSTILE, 1.5F, 0.6F);
            }
            for (LivingEntity victim : victims(
                    new AABB(ground, ground).inflate(1.5, 2.5, 1.5))) {
                // Victims within 1.6 blocks of each step take 1.2x, soul burn and a mostly upward
                // knock.
                if (horizontal(victim.position().subtract(ground)).length() <= 1.6
                        && strike(victim, 1.2F)) {
                    soulBurn(victim);
                    knock(victim, dir, 0.5, 0.8);
                }
            }
            return false;
        }
    }

}
