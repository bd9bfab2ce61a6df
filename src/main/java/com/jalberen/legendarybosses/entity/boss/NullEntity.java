/*
 * Runs a three-phase boss fight (BASE, VOID, ABSENT) on the server through one move state machine.
 * aiStep counts down recovery, chooseMove rolls a weighted move filtered by range, and startMove
 * resets the per-move scratch fields. tickCurrentMove then hands each tick to that move's handler
 * with a tick counter, and finishMove tears down leftover state and may start a queued follow-up.
 * Falling health interrupts with the PHASE_SHIFT cinematic, and lethal damage is held at 1 health
 * while the DEATH cinematic plays, the real death coming at its climax. Timed Effect objects and a
 * map of temporarily erased blocks are advanced every tick beside the moves, and only phase, a
 * burst counter and a cinematic flag are synced to clients.
 */
package com.jalberen.legendarybosses.entity.boss;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.FxCleanup;
import com.jalberen.legendarybosses.entity.fx.NullFx;
import com.jalberen.legendarybosses.event.ForcedDeath;
import com.jalberen.legendarybosses.event.NullStash;
import com.jalberen.legendarybosses.rank.Counters;
import com.jalberen.legendarybosses.rank.LegendRank;
import com.jalberen.legendarybosses.registry.ModEffects;
import com.jalberen.legendarybosses.util.AvaritiaCompat;
import com.jalberen.legendarybosses.util.TotemCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.RenderShape;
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
 * Server-side fight state lives in plain fields. Only the phase, the pulse counter and the
 * cinematic flag reach clients, through the three synced accessors below.
 */
public class NullEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Ordinal order matters. The phase is synced and saved as its ordinal, compared against
     * Move.minPhase, and used as a multiplier in several moves: orb count, orb speed and COLLAPSE
     * pull strength.
     */
    public enum Phase {BASE, VOID, ABSENT}

    // --- synced state ---------------------------------------------------

    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(NullEntity.class, EntityDataSerializers.INT);
    /**
     * Written only by pulse() as pulseSeq * 4 + kind. The low two bits carry the burst kind 0 to
     * 3, and the rest changes on every call.
     */
    private static final EntityDataAccessor<Integer> DATA_PULSE =
            SynchedEntityData.defineId(NullEntity.class, EntityDataSerializers.INT);
    /**
     * True while a scripted sequence runs in cinematic mode; set and cleared only through
     * cinema().
     */
    private static final EntityDataAccessor<Boolean> DATA_CINEMA =
            SynchedEntityData.defineId(NullEntity.class, EntityDataSerializers.BOOLEAN);

    // --- tuning ----------------------------------------------------------

    private static final ResourceLocation SLAYER_ADVANCEMENT =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "null_slayer");

    /** Health fractions at which the boss shifts into VOID and ABSENT. */
    private static final float VOID_HEALTH_FRACTION = 0.66f;
    /**
     * Both fractions are compared with <= in checkPhaseThresholds. At the default 3850 max health,
     * VOID starts at 2541 health or less and ABSENT at 1270.5 or less.
     */
    private static final float ABSENT_HEALTH_FRACTION = 0.33f;
    /** Chance that a projectile passes through without effect. */
    private static final float PROJECTILE_PASS_CHANCE = 0.30f;
    /** How long a held item deleted by a palm hit stays gone. */
    private static final int HAND_DELETE_TICKS = 50;
    /** The same, for the heavy (double palm) hit. */
    private static final int HAND_DELETE_TICKS_HEAVY = 80;
    /** Minimum gap between two held-item deletions. */
    private static final int HAND_DELETE_COOLDOWN = 400;
    /**
     * Ticks one armor piece removed by FORMAT stays gone; passed to NullStash.delete.
     */
    private static final int ARMOR_DELETE_TICKS = 100;
    /**
     * Duration of the ERASED effect a palm hit applies in ABSENT.
     */
    private static final int PALM_ERASE_TICKS = 50;
    /**
     * Duration of the ERASED effect FORMAT's burst applies to every nearby survival player.
     */
    private static final int FORMAT_ERASE_TICKS = 120;
    /** How often ABSENT Null drops a pointer cube on every nearby player. */
    private static final int SEGFAULT_INTERVAL = 140;
    /**
     * Move tick on which SIGKILL fires; every hostage's first shatter is scheduled for this tick.
     */
    private static final int SIGKILL_FIRE = 24;
    /** SIGKILL only sentences totem carriers within this range. */
    private static final double SIGKILL_RANGE = 48.0;
    /** SIGKILL ends at this tick at the latest. */
    private static final int SIGKILL_MAX_TICKS = 20 * 60;
    /**
     * Consecutive hovering ticks on the target before punishFlight runs; 30 ticks is a second and
     * a half.
     */
    private static final int FLIGHT_SUSPICION_THRESHOLD = 30;
    /**
     * Ticks after a flight punishment before another may fire, counted down in aiStep.
     */
    private static final int FLIGHT_ABILITY_COOLDOWN = 200;
    /**
     * Ticks between two infinity-gear bindings, counted down in aiStep.
     */
    private static final int GEAR_ABILITY_COOLDOWN = 220;
    /** How long an infinity-gear wielder is bound: 8 seconds. */
    private static final int BOUND_DURATION = 160;
    /**
     * Number of taunt keys per punishment; the key suffix is a random 0, 1 or 2.
     */
    private static final int TAUNT_LINE_COUNT = 3;
    /**
     * Cap on pending erasures. Once the map holds this many, eraseBlock refuses new blocks, so big
     * waves erase fewer blocks rather than failing.
     */
    private static final int MAX_ERASED_BLOCKS = 1200;
    /** UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE. */
    private static final int ERASE_FLAGS = 18;

    /**
     * Dust options: near-black for the ambient shadow and ink trails, and two white sizes for
     * telegraphs and specks.
     */
    private static final DustParticleOptions BLACK =
            new DustParticleOptions(new Vector3f(0.02f, 0.02f, 0.02f), 1.6f);
    private static final DustParticleOptions WHITE =
            new DustParticleOptions(new Vector3f(1f, 1f, 1f), 1.2f);
    private static final DustParticleOptions WHITE_SMALL =
            new DustParticleOptions(new Vector3f(1f, 1f, 1f), 0.7f);

    // --- animations ------------------------------------------------------

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.null.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.null.walk");
    private static final RawAnimation HOVER = RawAnimation.begin().thenLoop("animation.null.hover");
    private static final RawAnimation ORBIT = RawAnimation.begin().thenLoop("animation.null.orbit");
    private static final RawAnimation HALO_IDLE = RawAnimation.begin().thenLoop("animation.null.halo_idle");
    private static final RawAnimation HALO_FAST = RawAnimation.begin().thenLoop("animation.null.halo_fast");
    /**
     * Looped by its own controller for as long as isGuarding() is true.
     */
    private static final RawAnimation GUARD = RawAnimation.begin().thenLoop("animation.null.guard");
    /** Halo position relative to the feet: up and behind the head. */
    private static final double HALO_UP = 1.8125;
    /**
     * The halo sits half a block back along the boss's facing, as computed in haloCenter.
     */
    private static final double HALO_BACK = 0.5;
    /**
     * Base halo size. FX calls multiply it by the same scale they pass to haloCenter, so a bigger
     * halo also sits higher.
     */
    private static final float HALO_RADIUS = 0.8125f;
    /**
     * Each name is registered as a one-shot triggerable animation "animation.null.<name>" on the
     * action controller. anim() can only start names listed here.
     */
    private static final String[] ACTION_ANIMS = {
            "palm_right", "palm_left", "double_palm", "swipe", "point", "raise", "clap",
            "channel", "twitch", "vanish", "appear", "phase", "death", "intro",
            "halo_cast", "broken", "executed"
    };
    /** Held poses, stopped by name whenever a move ends. */
    private static final String[] HELD_ANIMS = {
            "raise", "channel", "vanish", "broken", "executed"
    };

    // --- the move set ----------------------------------------------------

    private enum Move {
        // base
        PALM_COMBO  (0,  0,  4.5, 24, 10, null),
        /**
         * Columns are minPhase, minRange, maxRange, cooldown, weight and nameKey. For example
         * NOT_THERE can be rolled in any phase against a target 10 to 64 blocks away, and then
         * stays unavailable for 50 ticks.
         */
        NOT_THERE   (0, 10, 64.0, 50, 12, null),
        NONEXISTENT (0,  3, 16.0, 200, 6, "nonexistent"),
        ERASE_LINE  (0,  4, 24.0, 140, 6, "erase_line"),
        NULL_POINTER(0,  0, 30.0, 150, 6, "null_pointer"),
        VOID_ORB    (0,  6, 30.0, 180, 5, "void_orb"),
        // void
        COLLAPSE    (1,  0, 16.0, 220, 5, "collapse"),
        FORMAT      (1,  0, 24.0, 380, 4, "format"),
        UNDO        (1,  0, 32.0, 300, 4, "undo"),
        COPY_PASTE  (1,  3, 30.0, 200, 5, "copy_paste"),
        // absent (plus the halo, available from the start)
        GRASP       (2,  0, 28.0, 200, 5, "grasp"),
        RETURN_NULL (2,  0, 40.0, 700, 3, "return_null"),
        VOID_HALO   (0,  5, 28.0, 240, 6, "void_halo"),
        RM_RF       (2,  0, 30.0, 760, 3, "rm_rf"),
        /**
         * Weight 0, so chooseMove never rolls it. aiStep starts it at most once per fight on
         * reaching ABSENT. Its nameKey still lists it in the showcase and announces it.
         */
        SIGKILL     (2,  0,  0,    0,   0, "sigkill"),
        // cinematics (scripted, not rolled)
        INTRO       (0,  0,  0,    0, 0, null),
        PHASE_SHIFT (0,  0,  0,    0, 0, null),
        DEATH       (0,  0,  0,    0, 0, null),
        // the finisher loop (scripted: BROKEN opens it, EXECUTED follows a
        // finishing blow)
        BROKEN      (0,  0,  0,    0, 0, null),
        EXECUTED    (0,  0,  0,    0, 0, null);

        /**
         * minPhase is compared with the phase ordinal. minRange and maxRange bound the distance to
         * the target in blocks, both inclusive.
         */
        final int minPhase;
        final double minRange;
        final double maxRange;
        /**
         * Ticks written into moveCooldowns by startMove, whether the move was rolled, chained or
         * forced by the director.
         */
        final int cooldown;
        /** Zero = scripted and never rolled. */
        final int weight;
        /** Translation key suffix announced on cast; null = no announcement. */
        final String nameKey;

        Move(int minPhase, double minRange, double maxRange, int cooldown, int weight, String nameKey) {
            this.minPhase = minPhase;
            this.minRange = minRange;
            this.maxRange = maxRange;
            this.cooldown = cooldown;
            this.weight = weight;
            this.nameKey = nameKey;
        }

        /** Moves that keep running without a live target. */
        boolean targetless() {
            // tickCurrentMove ends any move not listed here as soon as its target dies or is
            // removed. The listed moves keep running and may receive a null or dead target, so
            // their handlers read moveTarget defensively or not at all.
            return cinematic() || this == RETURN_NULL || this == FORMAT
                    || this == UNDO || this == RM_RF
                    || this == BROKEN || this == EXECUTED;
        }

        /** Scripted sequences started by phases, the boss lifecycle, or the
         * SIGKILL verdict. */
        boolean cinematic() {
            // Cinematic moves block non-unstoppable damage, phase threshold checks, segfault drops
            // and the NOT_THERE follow-up. SIGKILL counts here too, which makes its hostage scene
            // uninterruptible.
            return this == INTRO || this == PHASE_SHIFT || this == DEATH || this == SIGKILL;
        }

        /** Standoff attacks; after these, later phases may close the gap with NOT_THERE. */
        boolean ranged() {
            // Read only by finishMove, to decide the 45% chance of a NOT_THERE gap closer in VOID
            // and ABSENT.
            return this == ERASE_LINE || this == NULL_POINTER || this == VOID_ORB
                    || this == COPY_PASTE || this == VOID_HALO;
        }
    }

    // Remaining cooldown per move, counted down each tick.
    private final EnumMap<Move, Integer> moveCooldowns = new EnumMap<>(Move.class);
    /**
     * Null while idle. When set, tickCurrentMove drives the boss, StalkGoal stands down and no new
     * roll happens.
     */
    private Move currentMove;
    /**
     * chooseMove drops this move from the candidates whenever anything else is eligible.
     */
    private Move lastMove;
    /** A move queued to start the instant the current one ends: punish chains,
     * finisher openers. */
    private Move chainNext;
    /** Combat pacing: weighs move choices and sets recovery between moves. */
    private final CombatFlow flow = new CombatFlow();

    /**
     * Maps each move to the pacing category CombatFlow uses both to weigh rolls and to size the
     * recovery after a move. Null, cinematic and finisher moves map to NONE.
     */
    private static CombatFlow.Role role(Move move) {
        if (move == null) return CombatFlow.Role.NONE;
        return switch (move) {
            case PALM_COMBO -> CombatFlow.Role.COMBO;
            case NOT_THERE -> CombatFlow.Role.CLOSER;
            case NONEXISTENT, COLLAPSE -> CombatFlow.Role.STRIKE;
            case ERASE_LINE, NULL_POINTER, VOID_ORB, COPY_PASTE, GRASP, VOID_HALO ->
                    CombatFlow.Role.RANGED;
            case FORMAT, UNDO, RETURN_NULL, RM_RF -> CombatFlow.Role.HEAVY;
            default -> CombatFlow.Role.NONE;
        };
    }

    // ---- rm -rf ---------------------------------------------------------

    /** The BROKEN -> EXECUTED finisher loop. */
    private final LegendExecution execution =
            new LegendExecution(this, LegendExecution.Tier.NULL);
    /** rm -rf's tile cells for the current wave, kept so the strike tick can
     * check who is standing on them. */
    private final List<Vec3> rmrfTiles = new ArrayList<>();
    /**
     * RM_RF timing: 16 ticks of rise, then three 24-tick tile waves that each strike 12 ticks in,
     * then an 18-tick pull before the slam. With these values the waves end at tick 88, the slam
     * lands at 106 and the move ends at 112.
     */
    private static final int RMRF_RISE    = 16;
    private static final int RMRF_WAVES   = 3;
    private static final int RMRF_WAVE_TICKS = 24;
    private static final int RMRF_WARN    = 12;
    /**
     * Tiles fill a disc of this radius on a 2-block grid. RMRF_BURST_RADIUS is the slam's hit
     * radius.
     */
    private static final double RMRF_RADIUS = 10.5;
    private static final double RMRF_TILE   = 2.0;
    private static final int RMRF_ENTER = 18;
    private static final double RMRF_BURST_RADIUS = 6.0;

    // --- per-move scratch -------------------------------------------------

    private int moveTick;
    /**
     * Captured by startMove and used for the whole move, even if getTarget() changes while it
     * runs.
     */
    private LivingEntity moveTarget;
    /**
     * Per-move reference point, cleared by startMove. Held moves pin the boss to it each tick, and
     * raiseHeldAnchor lifts it when a restored block pushes the boss up.
     */
    private Vec3 moveAnchor;
    /**
     * Idle ticks left before the next roll. It only counts down while a live target exists and no
     * move runs, and finishMove resets it from CombatFlow.
     */
    private int recoveryTicks = 40;
    /**
     * Phase queued by beginPhaseShift and applied by phaseBurst. While it is set, threshold checks
     * are skipped and the boss counts as busy.
     */
    private Phase pendingPhase;
    /**
     * True while the boss is deliberately invisible. It makes the boss immune to non-unstoppable
     * damage, and is cleared by reappear, finishMove or aiStep's cleanup.
     */
    private boolean vanished;
    /**
     * Ticks until the next ABSENT pointer drop; reset to the full interval after each drop and on
     * entering ABSENT.
     */
    private int segfaultTimer = SEGFAULT_INTERVAL;

    // Rewind snapshots for the current UNDO cast: cleared whenever a move finishes.
    private record UndoMark(ServerPlayer player, Vec3 pos, float yRot, float xRot) {
    }

    /**
     * Filled at UNDO's first tick and read at the rewind tick.
     */
    private final List<UndoMark> undoMarks = new ArrayList<>();
    /** Aimed halo rays (from, end) waiting to fire. */
    private final List<Vec3[]> haloRays = new ArrayList<>();
    /** Yaw held fixed during cinematics. */
    private float cinemaYaw;
    /** Monotonic burst counter so identical bursts still trigger (flags only flip). */
    private int pulseSeq;
    /**
     * Running timed effects, ticked in insertion order by tickEffects. All are discarded when the
     * death cinematic starts or the entity is removed.
     */
    private final List<Effect> effects = new ArrayList<>();
    /**
     * Both FX helpers are created lazily on first use. nfx builds on fx, and both need the server
     * level.
     */
    private DisplayFx fx;
    private NullFx nfx;

    /** A block we removed, with the tick it comes back on. */
    private record Erasure(BlockState state, int restoreTick, boolean visible) {
    }

    /** Erased blocks awaiting restore; stays empty while NULL_ERASES_BLOCKS is off. */
    private final Map<BlockPos, Erasure> erased = new LinkedHashMap<>();
    /** The entrance plays once; saved, so a reloaded boss skips it. */
    private boolean playedEntrance;
    /** Director freeze: while set, no new move is rolled. */
    private boolean directorHold;

    /**
     * Consecutive ticks the survival target has hovered. Reset when they land or fall, or when the
     * target is not a survival player.
     */
    private int flightSuspicionTicks;
    private int flightAbilityCooldown;
    private int gearAbilityCooldown;
    /** Ticks until a palm hit may delete a held item again. */
    private int handDeleteCooldown;

    /** SIGKILL hostages and the positions they are pinned at. */
    private final Map<ServerPlayer, Vec3> sigkillPinned = new LinkedHashMap<>();
    /** The tick each hostage's next totem shatters on. */
    private final Map<ServerPlayer, Integer> sigkillNext = new LinkedHashMap<>();
    /** At most one SIGKILL per fight. */
    private boolean sigkillDone;

    /** Last-seen target position and its smoothed per-tick drift, used to
     * lead aimed attacks. */
    private Vec3 lastTargetPos;
    /**
     * Starts at zero, so the first aimed attacks after spawn aim at the target's current position.
     */
    private Vec3 targetVelocity = Vec3.ZERO;

    /**
     * Tick of the DEATH cinematic on which deathClimax runs and the real death happens.
     */
    private static final int DEATH_CLIMAX_TICK = 100;
    /**
     * Set just before deathClimax calls die again, so that second call takes the normal death path
     * instead of restarting the cinematic.
     */
    private boolean finishingDeath;
    /** What killed us and who swung it, carried through the cinematic so the
     * death message and the attribution survive until the climax. */
    private DamageSource deathSource;
    /**
     * Stored at the first lethal hit. Null when neither the source's entity nor lastHurtByPlayer
     * was a player.
     */
    private Player deathKiller;

    /**
     * Starts with a white bar; applyPhaseLook recolors and renames it per phase.
     */
    public NullEntity(EntityType<? extends NullEntity> type, Level level) {
        super(type, level);
        this.setBossBarColor(BossEvent.BossBarColor.WHITE);
    }

    /**
     * ATTACK_DAMAGE 22 is the base every strike() multiplies. A 1.7 COLLAPSE blast requests 37.4
     * damage before the victim's armor and any Strength modifiers.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return AbstractLegendBoss.createBaseAttributes()
                .add(Attributes.MAX_HEALTH, 3850.0D)
                .add(Attributes.ATTACK_DAMAGE, 22.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.36D)
                .add(Attributes.ARMOR, 60.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, 64.0D);
    }

    // --- synced data -------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // A freshly spawned boss is BASE, with pulse 0 and no cinematic.
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE, Phase.BASE.ordinal());
        builder.define(DATA_PULSE, 0);
        builder.define(DATA_CINEMA, false);
    }

    // --- goals ----------------------------------------------------------

    @Override
    protected void registerGoals() {
        // StalkGoal outranks the random stroll, which is also limited to moments without a target.
        // Both stand down while a move runs, because StalkGoal's canUse checks currentMove.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new StalkGoal());
        goalSelector.addGoal(2, new WaterAvoidingRandomStrollGoal(this, 0.7D) {
            @Override
            public boolean canUse() {
                return getTarget() == null && super.canUse();
            }
        });
        goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 16.0F));

        // Retaliation first, then the nearest player that can be seen.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // --- director control ----------------------------------------------

    /** Director freeze: holds the boss still and marks the entrance as played. */
    @Override
    public void directorHold(boolean hold) {
        // Also stops navigation, so a boss frozen mid-stride does not keep walking its old path.
        directorHold = hold;
        if (hold) {
            playedEntrance = true;
            getNavigation().stop();
        }
    }

    /** Starts the named move right away, ending any running one first. */
    @Override
    public void directorMove(String moveName) {
        // finishMove first tears down the running move's leftovers: invisibility, no-gravity and
        // SIGKILL pins. Any follow-up it starts is replaced at once by startMove below.
        // Move.valueOf throws IllegalArgumentException for an unknown name.
        if (currentMove != null && level() instanceof ServerLevel serverLevel) {
            finishMove(serverLevel);
        }
        startMove(Move.valueOf(moveName), getTarget());
    }

    /** Sets the phase directly, without the transition cinematic. */
    public void directorPhase(Phase phase) {
        // Skips PHASE_SHIFT entirely, so no burst, buffs, messages or segfault reset are applied,
        // and pendingPhase is left as it was.
        setPhase(phase);
    }

    /**
     * Reports only a running move; a queued phase alone does not count here, unlike
     * isPerformingMove.
     */
    public boolean directorBusy() {
        return currentMove != null;
    }

    /** Every rolled or named move, built once from the enum. */
    private static final List<ShowcaseMove> SHOWCASE_MOVES = Arrays.stream(Move.values())
            .filter(m -> m.weight > 0 || m.nameKey != null)
            .map(m -> new ShowcaseMove(m.name(),
                    m.nameKey != null ? m.nameKey : m.name().toLowerCase(Locale.ROOT),
                    m.minPhase))
            .toList();

    /**
     * The list holds every move with a roll weight or an announcement key. SIGKILL is listed,
     * while INTRO, PHASE_SHIFT, DEATH, BROKEN and EXECUTED are not. Moves without a key use their
     * lowercase enum name instead.
     */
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

    @Override
    protected float showcaseNextPhaseHealth() {
        // ABSENT returns 0 because no further phase follows.
        return switch (getPhase()) {
            case BASE -> VOID_HEALTH_FRACTION;
            case VOID -> ABSENT_HEALTH_FRACTION;
            case ABSENT -> 0;
        };
    }

    @Override
    protected boolean isPerformingMove() {
        // A queued phase shift counts as busy, covering the moment between setting pendingPhase
        // and the shift move starting.
        return currentMove != null || pendingPhase != null;
    }

    @Override
    public boolean showcaseLocked() {
        // Locked during cinematic moves, including SIGKILL, and while a phase shift is pending.
        return (currentMove != null && currentMove.cinematic()) || pendingPhase != null;
    }

    @Override
    protected boolean inDeathCinematic() {
        return currentMove == Move.DEATH;
    }

    @Override
    protected String victoryAnim() {
        return "point";
    }

    /** Departure: vanish, then footprints walking away from the victory focus. */
    @Override
    protected void tickDeparture(ServerLevel level, int k) {
        // k counts departure ticks. The boss vanishes at 6, then leaves a footprint every 5 ticks.
        // Integer division happens before the 1.2 scale: k=10 places it at 0 blocks, k=15 at 1.2
        // and k=20 at 2.4.
        if (k == 0) {
            anim("vanish");
            level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1.2f, 0.8f);
        }
        if (k == 6) vanish(level);
        if (k > 6 && k % 5 == 0) {
            // One footprint every five ticks, each a step further away.
            Vec3 p = departurePoint((k - 6) / 5 * 1.2);
            footprint(level, p);
            level.playSound(null, p.x, p.y, p.z, SoundEvents.STONE_STEP, SoundSource.HOSTILE, 1.0f, 0.5f);
        }
    }

    @Override
    protected void playVanishFx(ServerLevel level) {
        Vec3 p = departurePoint(12);
        level.playSound(null, p.x, p.y, p.z, SoundEvents.SCULK_CLICKING, SoundSource.HOSTILE, 1.4f, 0.5f);
    }

    /** A point {@code distance} blocks straight out from the victory focus,
     * or behind us if we stand on it. */
    private Vec3 departurePoint(double distance) {
        // The offset from the victory focus is flattened to horizontal. If the boss stands within
        // 0.01 blocks of the focus, the reversed look direction is used instead. It is normalized,
        // so distance is measured in blocks.
        Vec3 away = position().subtract(victoryFocus()).multiply(1, 0, 1);
        if (away.lengthSqr() < 1.0E-4) away = getLookAngle().multiply(-1, 0, -1);
        return position().add(away.normalize().scale(distance));
    }

    @Override
    public int barPhase() {
        return getPhase().ordinal();
    }

    public Phase getPhase() {
        // The clamp guards against out-of-range synced or loaded values: 7 reads as ABSENT and -1
        // as BASE.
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
    public boolean invertsImpactFrames() {
        return true;
    }

    private void pulse(int kind) {
        // kind must stay in 0 to 3 to fit the low two bits. The fifth call with kind 2 writes 5 *
        // 4 + 2 = 22, and the rising sequence means two equal bursts in a row still change the
        // synced value.
        pulseSeq++;
        entityData.set(DATA_PULSE, pulseSeq * 4 + kind);
    }

    private void cinema(boolean on) {
        entityData.set(DATA_CINEMA, on);
    }

    private void setPhase(Phase phase) {
        // Syncs the ordinal, then updates the boss bar to match.
        entityData.set(DATA_PHASE, phase.ordinal());
        applyPhaseLook(phase);
    }

    /** Boss bar color and name for a phase. */
    private void applyPhaseLook(Phase phase) {
        setBossBarColor(phase == Phase.VOID ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.WHITE);
        if (phase == Phase.ABSENT) setBossBarName(Component.literal("N")
                .append(Component.literal("ul").withStyle(ChatFormatting.OBFUSCATED))
                .append("l"));
        else setBossBarName(getDisplayName());
    }

    // --- persistence -------------------------------------------------------

    @Override
    protected LBConfig.Boss bossConfig() {
        return LBConfig.NULL;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only the position and state of each erased block are saved, not its restore tick or
        // visibility. Loading treats every entry as already due.
        super.addAdditionalSaveData(tag);
        tag.putInt("NullPhase", getPhase().ordinal());
        tag.putBoolean("NullSigkillDone", sigkillDone);
        tag.putBoolean("PlayedEntrance", playedEntrance);
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, Erasure> entry : erased.entrySet()) {
            CompoundTag e = new CompoundTag();
            e.put("Pos", NbtUtils.writeBlockPos(entry.getKey()));
            e.put("State", NbtUtils.writeBlockState(entry.getValue().state()));
            list.add(e);
        }
        tag.put("ErasedBlocks", list);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // setPhase also reapplies the bar look, which is not saved separately. An entry without a
        // readable position throws from orElseThrow.
        sigkillDone = tag.getBoolean("NullSigkillDone");
        if (tag.contains("NullPhase")) setPhase(Phase.values()[Mth.clamp(tag.getInt("NullPhase"), 0, Phase.values().length - 1)]);
        playedEntrance = tag.getBoolean("PlayedEntrance");
        ListTag list = tag.getList("ErasedBlocks", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            BlockState state = NbtUtils.readBlockState(
                    level().holderLookup(Registries.BLOCK), e.getCompound("State"));
            // A restore tick of 0 is never later than tickCount, so tickErasures puts these blocks
            // back on the first server tick after loading. visible false skips the restore flash.
            erased.put(NbtUtils.readBlockPos(e, "Pos").orElseThrow(),
                    new Erasure(state, 0, false)); // due at once: restored on the next tick
        }
    }

    // --- animation ---------------------------------------------------------

    /** No fall damage. */
    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource source) {
        return false;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    @Override
    public double getTick(Object animatable) {
        // Animation time follows the entity's own tick count.
        return this.tickCount;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // movement blends over 5 ticks between hover, walk and idle. fragments loops its orbit
        // forever, and halo switches to the fast loop in ABSENT with a 20-tick blend.
        controllers.add(new AnimationController<>(this, "movement", 5, this::movementPredicate));
        controllers.add(new AnimationController<>(this, "fragments", 0, state -> state.setAndContinue(ORBIT)));
        controllers.add(new AnimationController<>(this, "halo", 20,
                state -> state.setAndContinue(getPhase() == Phase.ABSENT ? HALO_FAST : HALO_IDLE)));

        // Every one-shot shares the "action" controller, so triggering one replaces whatever
        // action is still playing. anim() and stopTriggeredAnim address it by that name.
        ActionController<NullEntity> action = new ActionController<>(this);
        for (String name : ACTION_ANIMS) {
            action.triggerableAnim(name, RawAnimation.begin().thenPlay("animation.null." + name));
        }
        controllers.add(action);
        // Guard is a separate looping controller, so it can layer over an action animation.
        controllers.add(ActionController.loopWhile(this, "guard", GUARD, this::isGuarding));
    }

    private PlayState movementPredicate(AnimationState<NullEntity> state) {
        // HOVER plays whenever gravity is off and the boss is off the ground, which covers the
        // lifted cinematics and RM_RF.
        if (this.isNoGravity() && !this.onGround()) {
            return state.setAndContinue(HOVER);
        }
        return state.setAndContinue(state.isMoving() ? WALK : IDLE);
    }

    private void anim(String name) {
        triggerAnim("action", name);
    }

    // --- ticking -----------------------------------------------------------

    /** Unused: the move system below drives the fight. */
    @Override
    protected int getAbilityInterval() { return 100; }
    @Override
    protected void performSpecialAbility() { /* handled by the move system */ }

    private DisplayFx vfx() {
        // Casts level() to ServerLevel, so it must only be reached on the server. aiStep returns
        // on the client before anything calls it.
        if (fx == null) fx = new DisplayFx((ServerLevel) level());
        return fx;
    }

    private NullFx nfx() {
        if (nfx == null) nfx = new NullFx(vfx(), random);
        return nfx;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Client ticks and the vanilla death animation skip everything below.
        if (!(level() instanceof ServerLevel serverLevel) || isDeadOrDying()) {
            return;
        }

        // The entrance plays once, whatever phase we are in.
        if (!playedEntrance) {
            // The flag is set before the move starts, so a save taken during the intro does not
            // replay it.
            playedEntrance = true;
            startMove(Move.INTRO, getTarget());
        }

        LivingEntity target = getTarget();
        // Tracked every tick, not only during aimed moves, so the smoothed drift already has
        // history when a move needs it.
        if (target != null) trackTargetVelocity(target);

        // Airborne moves toggle gravity themselves; a cancelled move must not
        // leave the entity floating.
        if (currentMove == null && !isDeparting()) {
            // Runs only while idle and not departing, so it never fights a move that deliberately
            // floats.
            if (isNoGravity()) setNoGravity(false);
            // Likewise a leftover vanish, unless a real invisibility effect owns it.
            if (isInvisible() && !hasEffect(MobEffects.INVISIBILITY)) {
                setInvisible(false);
                vanished = false;
            }
        }

        // Effects tick before the move does, so an effect a move creates this tick starts ticking
        // on the next one.
        vfx().tick();
        tickEffects(serverLevel);
        tickErasures(serverLevel);
        // Only moves that have been started have an entry; each is lowered by one and floored at
        // 0.
        moveCooldowns.replaceAll((m, t) -> Math.max(0, t - 1));
        if (flightAbilityCooldown > 0) flightAbilityCooldown--;
        if (gearAbilityCooldown > 0) gearAbilityCooldown--;
        if (handDeleteCooldown > 0) handDeleteCooldown--;

        // The unstick scan runs every 5 ticks.
        if (tickCount % 5 == 0) unstick();
        // May finish the running move and start PHASE_SHIFT, so currentMove can change before the
        // checks below read it.
        checkPhaseThresholds();
        tickSegfault(serverLevel);
        // Once per fight, on reaching ABSENT with no move running.
        if (currentMove == null && !directorHold && getPhase() == Phase.ABSENT && !sigkillDone) {
            // Set even when nobody carries a totem, so the check happens once, on the first idle
            // ABSENT tick. The flag is saved, so a reload does not retry.
            sigkillDone = true;
            // Only if someone nearby actually carries a totem.
            if (!totemCarriers().isEmpty()) startMove(Move.SIGKILL, null);
        }

        // An idle boss without a live target keeps its recovery; the roll happens once it reaches
        // 0 or less.
        if (currentMove != null) {
            tickCurrentMove(serverLevel);
        } else if (!directorHold && target != null && target.isAlive()) {
            if (--recoveryTicks <= 0) {
                chooseMove(target);
            }
        }

        // Ambient Null: the absence has a shadow.
        if (!vanished && tickCount % 4 == 0) {
            // Every fourth tick while visible, one black speck drifts around the body. ABSENT adds
            // a white one.
            serverLevel.sendParticles(BLACK, getX(), getY() + 1.0 + random.nextDouble() * 0.8,
                    getZ(), 1, 0.3, 0.3, 0.3, 0);
            if (getPhase() == Phase.ABSENT) {
                serverLevel.sendParticles(WHITE_SMALL, getX(), getY() + 1.0, getZ(),
                        1, 0.4, 0.7, 0.4, 0);
            }
        }

        // Flight and infinity-gear checks apply only to a survival-mode target.
        if (getTarget() instanceof ServerPlayer player && !player.isCreative() && !player.isSpectator()) {
            // Any other target (creative, spectator or a mob) clears suspicion and skips the gear
            // check.
            tickFlightWatch(player);
            tickGearWatch(player);
        } else {
            flightSuspicionTicks = 0;
        }
    }

    /** In ABSENT, every {@value #SEGFAULT_INTERVAL} ticks, drops a pointer cube
     * on every nearby survival player. Paused during cinematics and RETURN_NULL. */
    private void tickSegfault(ServerLevel level) {
        // The timer counts down only while active, so time in cinematics or RETURN_NULL delays the
        // next drop. 140 ticks is 7 seconds between drops, and phaseBurst restarts the timer on
        // entering ABSENT.
        if (getPhase() != Phase.ABSENT || (currentMove != null && currentMove.cinematic())
                || currentMove == Move.RETURN_NULL) {
            return;
        }
        if (--segfaultTimer > 0) return;
        segfaultTimer = SEGFAULT_INTERVAL;
        for (ServerPlayer player : getBossBarPlayers()) {
            // Players 32 blocks or more away are spared. Each cube lands 22 ticks after its mark.
            if (player.isCreative() || player.isSpectator() || player.distanceTo(this) >= 32) continue;
            markPointer(level, player.position(), 22);
        }
    }

    // --- stalking ----------------------------------------------------------

    private final class StalkGoal extends Goal {
        /**
         * Ticks until the next idle twitch animation; the first comes 80 ticks after the goal
         * first runs.
         */
        private int twitchTimer = 80;

        {
            // Claiming MOVE and LOOK keeps the lower-priority stroll and look-at goals from
            // running alongside it.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = getTarget();
            // Stands down the moment a move starts or the director freezes the boss;
            // canContinueToUse repeats this check.
            return target != null && target.isAlive() && currentMove == null && !directorHold;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity target = getTarget();
            if (target == null) return;
            getLookControl().setLookAt(target, 30f, 30f);

            double dist = distanceTo(target);
            // Holds still within 2.5 blocks, inside palm reach, instead of pushing into the
            // target.
            if (dist < 2.5D) {
                getNavigation().stop();
            } else {
                // Closes in faster while the target isn't looking.
                double speed = isWatchedBy(target) ? 1.0D : 1.75D;
                // The speed modifier is 1.0 while watched and 1.75 otherwise, re-evaluated every
                // tick.
                getNavigation().moveTo(target, speed);
            }

            if (--twitchTimer <= 0) {
                // The next twitch comes after 60 to 159 ticks.
                twitchTimer = 60 + random.nextInt(100);
                anim("twitch");
            }
        }
    }

    private boolean isWatchedBy(LivingEntity viewer) {
        // Compares the viewer's look direction with the direction from their eyes to the boss's
        // eyes. The 0.6 threshold is about the cosine of 53 degrees. Walls are ignored: a target
        // looking through a wall counts as watching.
        Vec3 look = viewer.getViewVector(1.0F).normalize();
        Vec3 to = getEyePosition().subtract(viewer.getEyePosition()).normalize();
        return look.dot(to) > 0.6D; // within roughly 53 degrees of the view direction
    }

    // --- choosing and starting ---------------------------------------------

    private void chooseMove(LivingEntity target) {
        // Four steps: filter the eligible moves, drop the last one, reweigh the rest with
        // CombatFlow, then take a cumulative random pick.
        double dist = distanceTo(target);
        Phase phase = getPhase();

        List<Move> candidates = new ArrayList<>();
        int totalWeight = 0;
        for (Move move : Move.values()) {
            // Distance limits are inclusive. At 3 blocks in BASE, PALM_COMBO (0 to 4.5),
            // NONEXISTENT (3 to 16) and NULL_POINTER (0 to 30) pass, while ERASE_LINE (from 4) and
            // VOID_ORB (from 6) do not.
            if (move.weight <= 0 || phase.ordinal() < move.minPhase || cooldown(move) > 0) continue;
            if (dist < move.minRange || dist > move.maxRange) continue;
            // Can't cast through walls.
            if (move == Move.VOID_ORB && !hasLineOfSight(target)) continue;
            candidates.add(move);
            totalWeight += move.weight;
        }
        // remove returns false when the last move was not a candidate or is null, so the weight is
        // only subtracted when something was actually dropped.
        if (candidates.size() > 1 && candidates.remove(lastMove)) {
            totalWeight -= lastMove.weight; // no two of the same in a row
        }

        if (candidates.isEmpty()) {
            // Nothing is eligible: try again in 5 ticks instead of waiting a full recovery.
            recoveryTicks = 5;
            return;
        }
        int[] weights = new int[candidates.size()];
        int sum = 0;
        for (int i = 0; i < weights.length; i++) {
            Move move = candidates.get(i);
            // CombatFlow turns each static weight into a live one from the move's role and the
            // current distance, with PALM_COMBO's 4.5-block reach as its reference distance.
            weights[i] = flow.weigh(move.weight, role(move), dist,
                    Move.PALM_COMBO.maxRange);
            sum += weights[i];
        }
        // The weights must sum to more than 0, since nextInt rejects a zero bound. With weights
        // 10, 6 and 6 and a roll of 12, subtracting leaves 2 and then -4, so the second candidate
        // is picked.
        int roll = random.nextInt(sum);
        Move picked = null;
        for (int i = 0; i < weights.length; i++) {
            roll -= weights[i];
            if (roll < 0) {
                picked = candidates.get(i);
                break;
            }
        }
        if (picked != null) startMove(picked, target);
    }

    private int cooldown(Move move) {
        return moveCooldowns.getOrDefault(move, 0);
    }

    /**
     * The cooldown is armed at start, so an interrupted move still cannot be rolled again until it
     * runs out. chainNext, undoMarks and haloRays are left alone; finishMove clears them.
     */
    private void startMove(Move move, LivingEntity target) {
        currentMove = move;
        lastMove = move;
        moveTick = 0;
        moveTarget = target;
        moveAnchor = null;
        moveCooldowns.put(move, move.cooldown);
        flow.start(target);
        getNavigation().stop();
        // Announced only for moves with a key, and only when the config enables move names.
        if (move.nameKey != null && LBConfig.SHOW_MOVE_NAMES.get()) announce(move.nameKey);
    }

    /** Shows the move name on the action bar, colored by phase. */
    private void announce(String nameKey) {
        ChatFormatting color = getPhase() == Phase.VOID ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.WHITE;
        Component text = Component.literal("« ")
                .append(Component.translatable("move.legendarybosses.null." + nameKey))
                .append(" »")
                .withStyle(color, ChatFormatting.BOLD);
        for (ServerPlayer player : getBossBarPlayers()) {
            player.displayClientMessage(text, true);
        }
    }

    private void tickCurrentMove(ServerLevel level) {
        LivingEntity target = moveTarget;
        // A move that needs its target ends the tick that target dies or is removed. The teardown
        // runs, but no handler does.
        if (!currentMove.targetless() && (target == null || !target.isAlive() || target.isRemoved())) {
            finishMove(level);
            return;
        }

        Move running = currentMove;
        int k = moveTick;
        // The switch covers every Move. Each handler gets k, the ticks since its move started, and
        // returns true when the move is over.
        boolean done = switch (currentMove) {
            case PALM_COMBO -> tickPalmCombo(level, target, k);
            case NOT_THERE -> tickNotThere(level, target, k);
            case NONEXISTENT -> tickNonexistent(level, target, k);
            case ERASE_LINE -> tickEraseLine(level, target, k);
            case NULL_POINTER -> tickNullPointer(level, target, k);
            case VOID_ORB -> tickVoidOrb(level, target, k);
            case COLLAPSE -> tickCollapse(level, k);
            case FORMAT -> tickFormat(level, k);
            case UNDO -> tickUndo(level, k);
            case COPY_PASTE -> tickCopyPaste(level, target, k);
            case GRASP -> tickGrasp(level, target, k);
            case RETURN_NULL -> tickReturnNull(level, k);
            case VOID_HALO -> tickVoidHalo(level, target, k);
            case RM_RF -> tickRmRf(level, k);
            case SIGKILL -> tickSigkill(level, k);
            case INTRO -> tickIntro(level, k);
            case PHASE_SHIFT -> tickPhaseShift(level, k);
            case DEATH -> tickDeathCinematic(level, k);
            case BROKEN -> tickBroken(level, k);
            case EXECUTED -> tickExecuted(level, k);
        };
        // A tick handler may have swapped moves mid-script; the new move
        // keeps its own tick counter.
        if (currentMove != running) return;
        // Incremented after the handler, so the first call sees k=0. A handler returning k >= N
        // therefore runs N + 1 times.
        moveTick++;
        if (done) {
            finishMove(level);
        }
    }

    /** Tears down whatever state a move leaves behind, so a move interrupted at
     * tick 3 doesn't leave its caller permanently invisible and hovering. */
    private void finishMove(ServerLevel level) {
        // currentMove is cleared first, so anything the teardown triggers sees an idle boss.
        Move finished = currentMove;
        currentMove = null;
        // Held poses would otherwise freeze on their last keyframe.
        for (String anim : HELD_ANIMS) stopTriggeredAnim("action", anim);
        // Reappears with the usual effects if a move ended while the boss was invisible.
        if (vanished) reappear(level);
        // Gravity and fall distance are reset for every finished move; aiStep also covers moves
        // ended outside this method.
        setNoGravity(false);
        fallDistance = 0;
        // Per-move lists, SIGKILL pins and the cinematic flag are cleared for every move, not only
        // for the moves that set them.
        undoMarks.clear();
        haloRays.clear();
        releaseSigkill();
        cinema(false);
        rmrfTiles.clear();
        // The execution is closed only when EXECUTED ends, not when BROKEN's window runs out.
        if (finished == Move.EXECUTED) execution.end();

        LivingEntity target = getTarget();
        // Base recovery shrinks with phase: 16, 10 or 6 ticks, which CombatFlow adjusts for the
        // finished role and the distance. Without a target, the distance counts as
        // Double.MAX_VALUE.
        recoveryTicks = flow.finish(role(finished),
                switch (getPhase()) {
                    case BASE -> 16;
                    case VOID -> 10;
                    case ABSENT -> 6;
                },
                target != null ? distanceTo(target) : Double.MAX_VALUE,
                Move.PALM_COMBO.maxRange);

        // The queued move is consumed here whatever happens next, so it cannot leak into a later
        // finish.
        Move next = chainNext;
        chainNext = null;
        // A queued chain starts even under director hold; only the gap closer is skipped.
        if (finished != null && !finished.cinematic() && target != null && target.isAlive()) {
            // A gap closer needs no queued chain, no director hold, a ranged move just finished,
            // VOID or ABSENT, a target more than 10 blocks away and a roll under 0.45.
            if (next == null && !directorHold
                    && finished.ranged() && getPhase() != Phase.BASE
                    && distanceTo(target) > 10 && random.nextFloat() < 0.45F) {
                next = Move.NOT_THERE; // close the gap after a standoff move
            }
            // Follow-ups start only after a non-cinematic move with a live target. startMove sets
            // lastMove, so the chained move is left out of the next roll.
            if (next != null) startMove(next, target);
        }
    }

    // --- moves -------------------------------------------------------------

    /** Melee combo: two alternating palms on BASE; three in later phases, the
     * last a heavy double palm. ABSENT hits faster. */
    private boolean tickPalmCombo(ServerLevel level, LivingEntity target, int k) {
        // k splits into a strike index k / stride and an offset k % stride. In VOID the stride is
        // 13 with 3 strikes: windups at k=0, 13 and 26, the third a heavy double palm landing at
        // 34, and the move ends at k >= 43.
        Phase phase = getPhase();
        int stride = phase == Phase.ABSENT ? 11 : 13;
        int strikes = phase == Phase.BASE ? 2 : 3;
        int strike = k / stride;
        int within = k % stride;
        if (strike >= strikes) {
            return k >= strikes * stride + 4;
        }
        // Only the last strike of VOID and ABSENT is the heavy finisher; BASE's two strikes are
        // both light.
        boolean finisher = phase != Phase.BASE && strike == strikes - 1;

        if (within == 0) {
            turnToward(target, 45f);
            anim(finisher ? "double_palm" : (strike % 2 == 0 ? "palm_right" : "palm_left"));
            // Lunges only when more than 2.2 blocks away, harder for the finisher.
            if (distanceTo(target) > 2.2F) lungeToward(target, finisher ? 0.85D : 0.6D);
        } else if (within < (finisher ? 8 : 5)) {
            turnToward(target, 20f);
        }

        // Light palms land 5 ticks after their windup and the heavy one after 8; between the
        // windup and the hit the boss keeps turning toward the target.
        if (within == (finisher ? 8 : 5)) {
            palmImpact(level, finisher, finisher ? 1.5f : 1.0f, finisher ? 1.8D : 0.6D);
        }
        return false;
    }

    /**
     * Visuals are centered 1.3 blocks ahead at palm height. The cone reaches 3.2 blocks within 60
     * degrees of facing, or 3.4 blocks within 70 for the finisher. Only victims actually hurt lose
     * their held item or gain ERASED.
     */
    private void palmImpact(ServerLevel level, boolean finisher, float multiplier, double knockback) {
        Vec3 palm = position().add(forward().scale(1.3D)).add(0, 1.35D, 0);
        nfx().pixels(palm, finisher ? 16 : 7, finisher ? 2.2D : 1.3D, finisher ? 9 : 6);
        nfx().shockPanel(palm, forward(), finisher ? 2.6f : 1.4f, finisher ? 9 : 7);
        level.sendParticles(ParticleTypes.SQUID_INK, palm.x, palm.y, palm.z,
                finisher ? 14 : 6, 0.15, 0.15, 0.15, 0.08);
        level.playSound(null, blockPosition(), finisher
                        ? SoundEvents.WARDEN_ATTACK_IMPACT : SoundEvents.PLAYER_ATTACK_STRONG,
                SoundSource.HOSTILE, 1.2f, finisher ? 0.6f : 0.5f);

        if (finisher) nfx().ring(position(), 0.5f, 3.5f, 5, NullFx.WHITE, 0.25f);
        List<LivingEntity> hit = coneStrike(finisher ? 3.4D : 3.2D, finisher ? 70D : 60D,
                multiplier, knockback, finisher ? 0.5D : 0.2D);
        for (LivingEntity victim : hit) {
            erasePalmTouch(victim, finisher);
        }
        // The finisher pulses kind 2 on a hit and kind 1 on a whiff.
        if (finisher) pulse(hit.isEmpty() ? 1 : 2);
    }

    /** A palm hit deletes a player's held item for a while (longer for the
     * heavy hit, on cooldown); in ABSENT it also applies ERASED. */
    private void erasePalmTouch(LivingEntity victim, boolean heavy) {
        // The cooldown is armed only when NullStash reports a deletion, so an empty-handed hit
        // leaves the next one free. 400 ticks is 20 seconds between deletions.
        if (victim instanceof ServerPlayer player) {
            if (handDeleteCooldown <= 0
                    && LBConfig.NULL_DELETES_ITEMS.get()
                    && NullStash.delete(player, EquipmentSlot.MAINHAND,
                    heavy ? HAND_DELETE_TICKS_HEAVY : HAND_DELETE_TICKS)) {
                handDeleteCooldown = HAND_DELETE_COOLDOWN;
            }
        }
        // Applied to any victim the palm hurt, players and mobs alike.
        if (getPhase() == Phase.ABSENT) {
            victim.addEffect(new MobEffectInstance(ModEffects.ERASED, PALM_ERASE_TICKS, 0, false, false, true));
        }
    }

    /** Vanish, reappear behind the player, chain a palm combo if close. */
    private boolean tickNotThere(ServerLevel level, LivingEntity target, int k) {
        // Timeline: vanish animation at 0, invisible at 5, footprints on even ticks 6 to 14, blink
        // and reappear at 15, end at 22.
        if (k == 0) {
            anim("vanish");
            moveAnchor = position();
            level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 0.8f, 1.6f);
        }
        if (k == 5) vanish(level);
        if (k > 5 && k < 15 && k % 2 == 0) {
            // Footprints from where we vanished to where we're about to be.
            Vec3 dest = behind(target, 2.2D);
            // The footprint sits (k - 5) / 10 of the way from the start: 0.1 at k=6 and 0.9 at
            // k=14. The destination is recomputed for each footprint, so the trail bends as the
            // target turns.
            Vec3 p = moveAnchor.add(dest.subtract(moveAnchor).scale((k - 5) / 10.0D));
            footprint(level, p);
        }
        if (k == 15) {
            // blinkTo fails when no standable spot exists within 3 blocks vertically. Then 2
            // blocks to the boss's right of the target is tried, and if that fails too the boss
            // reappears where it vanished.
            if (!blinkTo(level, behind(target, 2.2D))) {
                blinkTo(level, target.position().add(right().scale(2.0D))); // behind is blocked: try beside
            }
            nfx().streak(moveAnchor.add(0, 1.0D, 0), position().add(0, 1.0D, 0), 7);
            nfx().slit(position(), 2.6f, 8);
            reappear(level);
            faceTowards(target);
            // The palm combo is queued only within 4 blocks and off cooldown; finishMove starts it
            // when this move ends at 22.
            if (distanceTo(target) < 4.0D && cooldown(Move.PALM_COMBO) == 0) {
                chainNext = Move.PALM_COMBO;
            }
        }
        return k >= 22;
    }

    /** Vanish, circle the player as footsteps, then reappear behind them with
     * a heavy palm and a palm combo. */
    private boolean tickNonexistent(ServerLevel level, LivingEntity target, int k) {
        if (k == 0) {
            anim("vanish");
            level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1.2f, 0.8f);
        }
        if (k == 5) vanish(level);
        // Footprints spiralling in around the player.
        if (k > 5 && k < 46 && k % 6 == 0) {
            // Footprints fall at k=6, 12, ... 42, with a radius shrinking linearly: 6.0 at k=6 and
            // 6.0 - 0.9 * 3.5 = 2.85 at k=42.
            double radius = 6.0D - ((k - 6) / 40.0D) * 3.5D; // 6.0 down to ~2.5 blocks
            // The angle advances 0.35 rad per tick of k, 2.1 rad between footprints. The target's
            // id offsets the start, so different targets get differently placed spirals.
            double angle = k * 0.35D + target.getId();
            Vec3 p = target.position().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            footprint(level, p);
            level.playSound(null, p.x, p.y, p.z, SoundEvents.STONE_STEP, SoundSource.HOSTILE, 1.2f, 0.5f);
        }
        // The landing spot is fixed at 46 and telegraphed for 8 ticks with particles forced to
        // every player in range.
        if (k == 46) {
            moveAnchor = behind(target, 1.8D);
            tellParticles(level, ParticleTypes.END_ROD, moveAnchor.x, moveAnchor.y + 1.6D, moveAnchor.z,
                    8, 0.1, 0.1, 0.1, 0.01);
            tellParticles(level, WHITE, moveAnchor.x, moveAnchor.y + 1.6D, moveAnchor.z,
                    6, 0.15, 0.10, 0.15, 0);
            level.playSound(null, moveAnchor.x, moveAnchor.y, moveAnchor.z,
                    SoundEvents.SCULK_CLICKING, SoundSource.HOSTILE, 1.6f, 0.5f);
        }
        if (k == 54) {
            // If the marked spot has become unusable, a fresh point behind the target's current
            // facing is tried.
            if (!blinkTo(level, moveAnchor)) blinkTo(level, behind(target, 1.8D));
            nfx().slit(position(), 2.8f, 10);
            nfx().haloForm(haloCenter(1.0D), getYRot(), HALO_RADIUS, 12, 2.5D, 3);
            reappear(level);
        }
        if (k == 57) {
            faceTowards(target);
            anim("double_palm");
        }
        // A 1.7x heavy palm, then PALM_COMBO is queued to start as soon as this move ends at 74.
        if (k == 65) {
            palmImpact(level, true, 1.7f, 2.0D);
            chainNext = Move.PALM_COMBO;
            moveCooldowns.put(Move.PALM_COMBO, 0);
        }
        return k >= 74;
    }

    /** Erases the ground in a sweeping line: one line on BASE, two in VOID,
     * three in ABSENT. After BASE the lines curve toward the target. */
    private boolean tickEraseLine(ServerLevel level, LivingEntity target, int k) {
        if (k == 0) {
            faceTowards(target);
            anim("swipe");
            level.playSound(null, blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 0.8f, 0.6f);
        }
        Phase phase = getPhase();
        // Yaw offsets of the lines, in degrees.
        double[] spreads = phase == Phase.BASE ? new double[]{0} : (phase == Phase.VOID ? new double[]{-20, 20} : new double[]{-30, 0, 30});
        // Telegraph on even ticks 0 to 10: dots 2 to 22 blocks along each line at ground height,
        // forced to players within 64 blocks.
        if (k < 11 && k % 2 == 0) {
            for (double spread : spreads) {
                Vec3 dir = facing(getYRot() + spread);
                for (int i = 2; i < 24; i += 2) {
                    Vec3 p = position().add(dir.scale(i));
                    tellParticles(level, WHITE_SMALL, p.x, groundY(level, p.x, p.z, getY()) + 0.15D,
                            p.z, 1, 0.3, 0, 0.3, 0);
                }
            }
        }
        // At 11 each line becomes a 24-step EraseLine effect. Only after BASE is it given the
        // target to curve toward.
        if (k == 11) {
            for (double spread : spreads) {
                effects.add(new EraseLine(position(), facing(getYRot() + spread), 24,
                        phase == Phase.BASE ? null : target));
            }
            nfx().cracks(position(), 6, 1.5D, 3.0D, 30);
            level.playSound(null, blockPosition(), SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 1.5f, 0.5f);
        }
        return k >= 22;
    }

    /** Marks where the player is heading with falling pointer cubes: 3 on BASE,
     * 5 in VOID, 7 in ABSENT. Marks after the third are scattered. */
    private boolean tickNullPointer(ServerLevel level, LivingEntity target, int k) {
        // Marks fall on k = 0, every, 2 * every, ... until count marks exist. BASE marks at k=0,
        // 10 and 20 and ends at 36; ABSENT marks seven times from 0 to 42 and ends at 55.
        int count = switch (getPhase()) {
            case BASE -> 3;
            case VOID -> 5;
            case ABSENT -> 7;
        };
        int every = getPhase() == Phase.BASE ? 10 : 7;
        if (k % every == 0 && k / every < count) {
            faceTowards(target);
            anim("point");
            // Leads by 14 ticks of smoothed drift: a target drifting 0.2 blocks per tick along X
            // is marked 2.8 blocks ahead.
            Vec3 lead = target.position().add(targetVelocity.x * 14.0D, 0D, targetVelocity.z * 14.0D);
            // From the fourth mark on, up to 3 blocks of random scatter on each axis.
            if (k / every >= 3) {
                lead = lead.add((random.nextDouble() - 0.5) * 6.0D, 0D, (random.nextDouble() - 0.5) * 6.0D);
            }
            markPointer(level, lead, 22);
        }
        return k >= count * every + 6;
    }

    /** Drops a pointer cube on the ground at the given spot after {@code delay} ticks. */
    private void markPointer(ServerLevel level, Vec3 at, int delay) {
        // The ground is scanned near the given height, so a mark on a player in the air lands on
        // the surface under them if it lies within the scan range.
        Vec3 ground = new Vec3(at.x, groundY(level, at.x, at.z, at.y), at.z);
        // A 2-block cube with its warning ring and a 1.2 damage multiplier. Its constructor starts
        // the falling-cube visual.
        effects.add(new CubeDrop(ground, 2.0f, delay, 1.2f, true));
        level.playSound(null, ground.x, ground.y, ground.z,
                SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.HOSTILE, 1.5f, 0.5f);
    }

    /** Launches homing black orbs: one per phase level (1 on BASE, 3 in ABSENT). */
    private boolean tickVoidOrb(ServerLevel level, LivingEntity target, int k) {
        // ordinal + 1 orbs leave at k=12, 20 and 28 in ABSENT. The move ends at 12 + count * 8 +
        // 6, which is 42 in ABSENT and 26 in BASE.
        int count = getPhase().ordinal() + 1;
        if (k == 0) {
            faceTowards(target);
            anim("raise");
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 1.5f, 0.5f);
        }
        Vec3 hand = position().add(0, 3.4D, 0);
        if (k < 12) {
            if (k % 3 == 0) nfx().implodePixels(hand, 6, 2.0D, 6);
            level.sendParticles(ParticleTypes.SQUID_INK, hand.x, hand.y, hand.z,
                    3, 0.3, 0.3, 0.3, 0);
        }
        // One orb per launch slot, offset sideways so the barrage fans out.
        if (k >= 12 && (k - 12) % 8 == 0 && (k - 12) / 8 < count) {
            int index = (k - 12) / 8;
            // Sideways offset is (index - (count - 1) / 2) * 1.5: three orbs start at -1.5, 0 and
            // +1.5 blocks along the boss's right axis.
            Vec3 from = hand.add(right().scale((index - (count - 1) / 2.0D) * 1.5D));
            Display.BlockDisplay display = spawnBlockDisplay(level,
                    Blocks.BLACK_CONCRETE.defaultBlockState(), from, 1.0f);
            // If the display entity cannot be created that orb is skipped, though its launch sound
            // still plays.
            if (display != null) effects.add(new VoidOrb(display, from, target));
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 1f, 1.4f);
        }
        return k >= 12 + count * 8 + 6;
    }

    // ---- Void phase -------------------------------------------------------

    /** Pulls everything within 18 blocks inward, then claps: erases the ground
     * around itself and blasts everyone within 5.5 blocks away. The pull grows
     * stronger with each phase. */
    private boolean tickCollapse(ServerLevel level, int k) {
        double range = 18.0D;
        if (k == 0) {
            anim("raise");
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2f, 0.5f);
            // The ring marks the blast radius.
            nfx().staticRing(position(), 5.5f, 50, NullFx.WHITE, 0.15f);
        }
        // The pull lasts from tick 0 to 43; the clap animation follows at 44 and the blast at 48.
        if (k < 44) {
            if (k % 14 == 0) nfx().ring(position(), (float) range, 1f, 14, NullFx.BLACK, 0.4f);
            if (k % 3 == 0) nfx().implodePixels(position().add(0, 1.2D, 0), 4, 5.0D, 8);
            for (LivingEntity victim : victims(getBoundingBox().inflate(range, 6.0D, range))) {
                Vec3 in = horizontal(position().subtract(victim.position()));
                double dist = in.length();
                // Victims within 1 block are left alone, which keeps the normalize below off a
                // near-zero vector. Box corners beyond 18 blocks are skipped too.
                if (dist < 1.0D || dist > range) continue;
                // The pull per tick is 0.08 + 0.025 * ordinal: 0.105 in VOID and 0.13 in ABSENT.
                // It is added to existing velocity, so it builds up across ticks.
                Vec3 pull = in.normalize().scale(0.08D + 0.025D * getPhase().ordinal());
                victim.setDeltaMovement(victim.getDeltaMovement().add(pull));
                victim.hurtMarked = true;
            }
            if (k % 10 == 0) {
                level.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2f,
                        0.5f + k / 60f);
            }
        }
        if (k == 44) anim("clap");
        if (k == 48) {
            pulse(2);
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2f, 0.6f);
            level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1.4D, getZ(), 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.SQUID_INK, getX(), getY() + 1.0D, getZ(),
                    80, 0.3, 0.3, 0.3, 0.45);
            nfx().ring(position(), 0.5f, 7.0f, 6, NullFx.WHITE, 0.45f);
            nfx().ring(position(), 0.5f, 5.0f, 8, NullFx.BLACK, 0.3f);
            nfx().cracks(position(), 12, 2.5D, 6.0D, 40);
            nfx().pixels(position().add(0, 1.3D, 0), 30, 4.0D, 12);
            deletionWave(level, position(), 1.5D, 5.5D, 30, 50);
            for (LivingEntity victim : victims(getBoundingBox().inflate(5.5D, 3.0D, 5.5D))) {
                Vec3 away = horizontal(victim.position().subtract(position()));
                // Only victims actually hurt are knocked back. A victim at the exact center is
                // pushed along the boss's facing.
                if (away.length() <= 5.5D && strike(victim, 1.7f)) {
                    knock(victim, away.lengthSqr() < 1.0E-4 ? forward() : away, 2.2D, 0.65D);
                }
            }
        }
        return k >= 60;
    }

    /** Channels, then erases nearby players (ERASED), deletes one random armor
     * piece each, and drops three rounds of pointer cubes on them. */
    private boolean tickFormat(ServerLevel level, int k) {
        if (k == 0) {
            anim("channel");
            level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2f, 0.5f);
            for (ServerPlayer player : getBossBarPlayers()) {
                player.sendSystemMessage(Component.translatable("message.legendarybosses.null.format")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
        }
        // For the first 30 ticks a spiral of end rods rises around each boss-bar player, climbing
        // from 0.2 to about 2 blocks.
        if (k < 30 && k % 3 == 0) {
            for (ServerPlayer player : getBossBarPlayers()) {
                double angle = k * 0.5D;
                tellParticles(level, ParticleTypes.END_ROD, player.getX() + Math.cos(angle) * 1.2D,
                        player.getY() + 0.2D + k / 15.0D, player.getZ() + Math.sin(angle) * 1.2D,
                        1, 0, 0, 0, 0);
            }
        }
        if (k == 30) {
            pulse(2);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2.5f, 0.5f);
            nfx().ring(position(), 0.5f, 24f, 12, NullFx.WHITE, 0.3f);
            nfx().haloShatter(haloCenter(1.7D), getYRot(), HALO_RADIUS * 2.0f, 12,
                    5.0D, 10);
            for (ServerPlayer player : getBossBarPlayers()) {
                // Only survival players within 40 blocks are erased and lose armor.
                if (player.distanceTo(this) < 40 && !player.isCreative() && !player.isSpectator()) {
                    player.addEffect(new MobEffectInstance(ModEffects.ERASED, FORMAT_ERASE_TICKS, 0, false, false, true));
                    deleteRandomArmor(player);
                    nfx().pixels(player.position().add(0, 1.0D, 0), 14, 2.0D, 8);
                }
            }
        }
        // Three rounds of cubes marked at 34, 44 and 54, each landing 20 ticks later. The last
        // lands after the move ends at 60, since effects outlive their move.
        if (k == 34 || k == 44 || k == 54) {
            for (ServerPlayer player : getBossBarPlayers()) {
                if (player.distanceTo(this) < 40 && !player.isSpectator() && !player.isCreative()) {
                    markPointer(level, player.position(), 20);
                }
            }
        }
        return k >= 60;
    }

    /** RM -RF: rises over the target's position, lays three waves of deletion
     * tiles (each wave strikes whoever stands on a tile), pulls everyone in,
     * slams, prints the segfault line and chains into BROKEN. */
    private boolean tickRmRf(ServerLevel level, int k) {
        LivingEntity target = moveTarget;
        // 16 + 3 * 24 = 88: the tick the tile waves end and the slam wind-up begins.
        int wavesEnd = RMRF_RISE + RMRF_WAVES * RMRF_WAVE_TICKS;
        if (k == 0) {
            anim("raise");
            cinema(true);
            pulse(1);
            setNoGravity(true);
            // Centered on the target's feet (or our own if there is none).
            Vec3 at = target != null ? target.position() : position();
            // The center is fixed at the ground under the target at cast time. Later waves do not
            // follow the target.
            moveAnchor = new Vec3(at.x, groundY(level, at.x, at.z, at.y), at.z);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2f, 0.6f);
            // The glyph lasts 88 + 18 + 6 = 112 ticks, the whole cast.
            nfx().glyph(moveAnchor, (float) RMRF_RADIUS, getYRot(), wavesEnd + RMRF_ENTER + 6);
            terminalLine(Component.literal("$ sudo rm -rf /").withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD),
                    moveAnchor.add(0, 8D, 0), 2.2f, wavesEnd);
        }
        Vec3 center = moveAnchor;
        // Each tick the boss's velocity covers 20% of the gap to a point 4.5 blocks over the
        // center.
        if (k < RMRF_RISE) { // rise over the center
            Vec3 over = center.add(0, 4.5D, 0);
            setDeltaMovement(over.subtract(position()).scale(0.2D));
            hasImpulse = true;
            if (target != null) faceTowards(target);
            return false;
        }
        if (k < wavesEnd) { // the tile waves
            setDeltaMovement(Vec3.ZERO);
            // k=45 falls in wave 1 at t=5.
            int wave = (k - RMRF_RISE) / RMRF_WAVE_TICKS;
            int t = (k - RMRF_RISE) % RMRF_WAVE_TICKS;
            if (t == 0) {
                if (wave == 0) anim("channel");
                rmrfTiles.clear();
                // ceil(10.5 / 2) = 6, so a 13 x 13 grid of 2-block cells is clipped to the disc.
                int cells = (int) Math.ceil(RMRF_RADIUS / RMRF_TILE);
                for (int cx = -cells; cx <= cells; cx++) {
                    for (int cz = -cells; cz <= cells; cz++) {
                        double x = center.x + cx * RMRF_TILE;
                        double z = center.z + cz * RMRF_TILE;
                        double dx = x - center.x;
                        double dz = z - center.z;
                        // Cells where (cx + cz + wave) mod 3 is 0 stay safe: one diagonal in
                        // three, shifting each wave. floorMod keeps negative sums in 0 to 2.
                        if (Math.floorMod(cx + cz + wave, 3) == 0) continue; // safe diagonals, shifting each wave
                        if (dx * dx + dz * dz > RMRF_RADIUS * RMRF_RADIUS) continue;
                        Vec3 tile = new Vec3(x, groundY(level, x, z, center.y), z);
                        rmrfTiles.add(tile);
                        nfx().deletionTile(tile, 1.0f, 12);
                    }
                }
                level.playSound(null, center.x, center.y, center.z,
                        SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE, 2.5f, 0.6f + wave * 0.2f);
            }
            if (t == RMRF_WARN) {
                // The wave strikes: everyone standing on a tile is hit and popped up.
                pulse(1);
                level.playSound(null, center.x, center.y, center.z,
                        SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2.5f, 0.8f + wave * 0.15f);
                level.playSound(null, center.x, center.y, center.z,
                        SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 2f, 0.5f);
                // A victim stands on a tile when within 1 block of its center on X and Z, and
                // between 1 block below and 2.5 above it.
                double half = RMRF_TILE * 0.5D;
                for (LivingEntity victim : victims(new AABB(center, center)
                        .inflate(RMRF_RADIUS + 1.0D, 4.0D, RMRF_RADIUS + 1.0D))) {
                    for (Vec3 tile : rmrfTiles) {
                        if (Math.abs(victim.getX() - tile.x) <= half
                                && Math.abs(victim.getZ() - tile.z) <= half
                                && victim.getY() - tile.y < 2.5D && victim.getY() - tile.y > -1.0D) {
                            if (strike(victim, 1.0f)) {
                                victim.setDeltaMovement(victim.getDeltaMovement().x * 0.3D, 0.45D,
                                        victim.getDeltaMovement().z * 0.3D);
                                victim.hurtMarked = true;
                                nfx().pixels(victim.position().add(0, 1.0D, 0), 10, 1.2D, 8);
                            }
                            // One tile match per victim per wave, so overlapping tiles never
                            // double-hit.
                            break;
                        }
                    }
                }
                for (int i = 0; i < rmrfTiles.size(); i += 3) {
                    Vec3 tile = rmrfTiles.get(i);
                    level.sendParticles(BLACK, tile.x, tile.y + 0.2D, tile.z, 2, 0.5, 0.1, 0.5, 0);
                }
            }
            return false;
        }
        // e counts ticks after the waves: wind-up at 0, pull until 17, slam at 18 and the end at
        // 24.
        int e = k - wavesEnd;
        if (e == 0) { // wind-up for the slam
            anim("double_palm");
            level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.5f, 0.4f);
            nfx().staticRing(center, 6f, 22, NullFx.WHITE, 0.4f);
            nfx().staticRing(center, 5.3999996f, 22, NullFx.BLACK, 0.25f);
            nfx().implodePixels(center.add(0, 1.0D, 0), 40, 6.0D, 18);
        }
        // The boss sinks toward 1.5 blocks over the center while everyone within 14.5 blocks
        // drifts inward by 0.13 every second tick.
        if (e < RMRF_ENTER) {
            Vec3 over = center.add(0, 1.5D, 0);
            setDeltaMovement(over.subtract(position()).scale(0.25D));
            hasImpulse = true;
            if (e % 2 == 0) { // everything nearby drifts toward the slam
                for (LivingEntity victim : victims(new AABB(center, center)
                        .inflate(14.5D, 4.0D, 14.5D))) {
                    Vec3 in = center.subtract(victim.position());
                    in = new Vec3(in.x, 0, in.z);
                    if (in.lengthSqr() > 1.0D) {
                        Vec3 pull = in.normalize().scale(0.13D);
                        victim.setDeltaMovement(victim.getDeltaMovement().add(pull.x, 0, pull.z));
                        victim.hurtMarked = true;
                    }
                }
            }
            return false;
        }
        // The slam, at k=106: gravity returns and cinematic mode ends before the hit.
        if (e == RMRF_ENTER) { // the slam
            anim("clap");
            cinema(false);
            pulse(3);
            setNoGravity(false);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 2.2f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.HOSTILE, 3f, 0.4f);
            nfx().ring(center, 0.5f, 9.0f, 8, NullFx.WHITE, 0.6f);
            nfx().ring(center, 0.3f, (float) RMRF_BURST_RADIUS, 6, NullFx.BLACK, 0.4f);
            nfx().cracks(center, 10, 2.0D, 6.0D, 40);
            for (LivingEntity victim : victims(new AABB(center, center)
                    .inflate(RMRF_BURST_RADIUS, 3.0D, RMRF_BURST_RADIUS))) {
                Vec3 out = victim.position().subtract(center);
                out = new Vec3(out.x, 0, out.z);
                // Only victims actually hurt are knocked. The knock replaces their velocity,
                // overriding the pull.
                if (out.length() <= RMRF_BURST_RADIUS && strike(victim, 1.6f)) {
                    knock(victim, out.lengthSqr() < 1.0E-4 ? forward() : out, 1.3D, 0.6D);
                }
            }
        }
        // The move ends with BROKEN queued. finishMove starts it only if the boss still has a live
        // target.
        if (e == RMRF_ENTER + 6) {
            // The cast crashes Null itself: straight into BROKEN.
            terminalLine(Component.literal("Segmentation fault (core dumped)")
                            .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD),
                    position().add(0, 2.8D, 0), 1.4f, 50);
            chainNext = Move.BROKEN;
            return true;
        }
        return false;
    }

    /** A floating terminal line: the fight's computer voice. */
    private void terminalLine(Component text, Vec3 at, float scale, int life) {
        vfx().text(text, at, DisplayFx.Pose.at(new Vector3f(), new Quaternionf(), scale),
                true, 0xCC000000).life(life);
    }

    // ---- FINISHER: BROKEN -> EXECUTED ------------------------------------

    /** BROKEN: grounded and still for the execution window, during which a
     * finishing blow starts EXECUTED. */
    private boolean tickBroken(ServerLevel level, int k) {
        // execution.open() starts the finisher window. The move ends when k reaches the tier's
        // window with no finishing blow; a finishing blow in hurt() ends it early and starts
        // EXECUTED.
        if (k == 0) {
            anim("broken");
            execution.open();
            setNoGravity(false);
            pulse(2);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1.5f, 0.4f);
            Vec3 ground = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
            nfx().staticRing(ground, 1.6f, execution.tier.window, NullFx.WHITE, 0.2f);
            nfx().pixels(position().add(0, 1.0D, 0), 20, 1.6D, 10);
        }
        // Horizontal motion is zeroed every tick while vertical motion is kept, so the boss can
        // still fall.
        setDeltaMovement(0, getDeltaMovement().y, 0); // held in place horizontally
        if (k % 4 == 0) {
            level.sendParticles(random.nextBoolean() ? BLACK : WHITE_SMALL,
                    getX(), getY() + 1.0D, getZ(), 3, 0.35D, 0.6D, 0.35D, 0);
        }
        // A glitch beep at k = 9, 26, 43, ...
        if (k % 17 == 9) { // glitch beep
            level.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.HOSTILE,
                    1.0f, 0.5f + random.nextFloat() * 0.3f);
            nfx().pixels(position().add(0, 1.6D, 0), 6, 0.8D, 6);
        }
        return k >= execution.tier.window; // window expired without a finisher
    }

    /** EXECUTED: the finisher's payoff, driven by the execution steps. */
    private boolean tickExecuted(ServerLevel level, int k) {
        // execution.tick reports the step for this tick. The visuals react to LANDED and DOWN, and
        // the move runs to k=46, after which finishMove ends the execution.
        LegendExecution.Step step = execution.tick(level, k);
        Vec3 chest = position().add(0, 1.2D, 0);
        if (k == 0) {
            anim("executed");
            cinema(true);
            pulse(3);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.6f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2f, 1.6f);
            level.playSound(null, blockPosition(), SoundEvents.ITEM_BREAK, SoundSource.HOSTILE, 2f, 0.4f);
            nfx().shockPanel(chest, execution.away(), 3.2f, 8);
            nfx().haloShatter(haloCenter(1.7D), getYRot(), HALO_RADIUS * 2.2f, 12, 6.0D, 14);
            nfx().pixels(chest, 40, 2.6D, 14);
            terminalLine(Component.literal("java.lang.NullPointerException")
                            .withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                    chest.add(0, 1.6D, 0), 1.7f, 40);
            level.sendParticles(ParticleTypes.FLASH, chest.x, chest.y, chest.z, 1, 0, 0, 0, 0);
        }
        if (step == LegendExecution.Step.LANDED) {
            Vec3 ground = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
            pulse(2);
            nfx().ring(ground, 0.4f, 6.5f, 8, NullFx.WHITE, 0.45f);
            nfx().cracks(ground, 9, 2.0D, 5.5D, 34);
            nfx().implodePixels(ground.add(0, 0.6D, 0), 26, 3.0D, 10);
            level.sendParticles(ParticleTypes.SQUID_INK, ground.x, ground.y + 0.3D, ground.z,
                    30, 1.0D, 0.2D, 1.0D, 0.05D);
        }
        // Cinematic mode ends at 28, partway through the payoff.
        if (k == 28) cinema(false);
        if (step == LegendExecution.Step.DOWN && k % 3 == 0) {
            level.sendParticles(random.nextBoolean() ? BLACK : WHITE_SMALL,
                    getX(), getY() + 0.5D, getZ(), 3, 0.5D, 0.3D, 0.5D, 0);
        }
        return k >= 46;
    }

    /**
     * Collects only worn armor without a built-in rank, then deletes one piece at random for
     * ARMOR_DELETE_TICKS.
     */
    private void deleteRandomArmor(ServerPlayer player) {
        List<EquipmentSlot> worn = new ArrayList<>();
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack piece = player.getItemBySlot(slot);
            // Items with a built-in rank are left alone.
            if (!piece.isEmpty() && LegendRank.builtIn(piece.getItem()) == 0) worn.add(slot);
        }
        // The config is checked after the scan, so with deletion off nothing is removed.
        if (worn.isEmpty() || !LBConfig.NULL_DELETES_ITEMS.get()) return;
        NullStash.delete(player, worn.get(random.nextInt(worn.size())), ARMOR_DELETE_TICKS);
    }

    /** Saves nearby players' positions and look, then teleports them back there
     * when the rewind fires; a cube drops on each saved spot just after. */
    private boolean tickUndo(ServerLevel level, int k) {
        // Snapshots at k=0, rewind at 50, end at 62. Each cube's delay is 59 plus the 3-tick fall,
        // so it lands about a dozen ticks after the rewind, where the player was put back.
        int rewindTick = 50;
        if (k == 0) {
            anim("raise");
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2f, 0.7f);
            for (ServerPlayer player : getBossBarPlayers()) {
                if (player.isCreative() || player.isSpectator()
                        || player.level() != level || player.distanceTo(this) > 40) {
                    continue;
                }
                Vec3 at = player.position();
                undoMarks.add(new UndoMark(player, at, player.getYRot(), player.getXRot()));
                // A ghost marks the saved spot, and a cube lands there right
                // after the rewind.
                nfx().ghost(at, rewindTick + 4);
                Vec3 ground = new Vec3(at.x, groundY(level, at.x, at.z, at.y), at.z);
                effects.add(new CubeDrop(ground, 2.0f, rewindTick + 9, 1.6f, true));
                player.sendSystemMessage(Component.translatable("message.legendarybosses.null.undo")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
        }
        if (k < rewindTick && k % 10 == 0) {
            level.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.HOSTILE,
                    2.5f, 0.5f + k / 100f);
        }
        // The clap starts 4 ticks before the rewind, so the animation lands on it.
        if (k == rewindTick - 4) anim("clap");
        if (k == rewindTick) {
            pulse(2);
            level.playSound(null, blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 2f, 0.5f);
            for (UndoMark mark : undoMarks) {
                ServerPlayer player = mark.player();
                // Players who died, changed dimension or moved more than 64 blocks from their mark
                // are not rewound.
                if (!player.isAlive() || player.level() != level
                        || player.position().distanceTo(mark.pos()) > 64) {
                    continue;
                }
                // An afterimage where they were, then back to the saved spot.
                nfx().afterimage(player.position(), player.getYRot());
                player.teleportTo(level, mark.pos().x, mark.pos().y, mark.pos().z,
                        mark.yRot(), mark.xRot());
                player.setDeltaMovement(Vec3.ZERO);
                player.hurtMarked = true;
                nfx().implodePixels(mark.pos().add(0, 1.0D, 0), 12, 2.0D, 6);
            }
        }
        return k >= rewindTick + 12;
    }

    // ---- ABSENT phase -----------------------------------------------------

    /** Drops a pasted 5x5 copy of the ground onto the target; ABSENT adds a
     * second paste. */
    private boolean tickCopyPaste(ServerLevel level, LivingEntity target, int k) {
        // A PasteDrop strikes 35 ticks after it is created. The move ends at 38, or at 54 in
        // ABSENT, where the second paste created at 16 lands at about 51.
        if (k == 0) {
            faceTowards(target);
            anim("point");
            effects.add(new PasteDrop(level, target.blockPosition(), 35));
            level.playSound(null, target.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 1.8f, 1.2f);
        }
        // ABSENT: a second paste on wherever the target stands now.
        if (k == 16 && getPhase() == Phase.ABSENT) {
            faceTowards(target);
            anim("point");
            effects.add(new PasteDrop(level, target.blockPosition(), 35));
        }
        // Ending before the pastes land is allowed, since effects keep ticking after their move.
        return k >= (getPhase() == Phase.ABSENT ? 54 : 38);
    }

    /** Four grasping hands: one where the target is heading, three scattered
     * around them. */
    private boolean tickGrasp(ServerLevel level, LivingEntity target, int k) {
        // Four hands placed at k=0: one at the target's position plus 10 ticks of drift, and three
        // at random angles 2.5 to 5.5 blocks out. Each hand grips at its own age 30.
        if (k == 0) {
            faceTowards(target);
            anim("point");
            // Where the target will be in ten ticks...
            effects.add(new GraspHand(target.position().add(targetVelocity.scale(10.0D))));
            // ...and three more at random around them.
            for (int i = 0; i < 3; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0D;
                double dist = 2.5D + random.nextDouble() * 3.0D;
                Vec3 at = target.position().add(Math.cos(angle) * dist, 0D, Math.sin(angle) * dist);
                effects.add(new GraspHand(at));
            }
            level.playSound(null, target.blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 1.4f, 0.5f);
        }
        // The clap at 28 lines up with the hands' grip, which lands a couple of ticks later.
        if (k == 28) anim("clap");
        return k >= 36;
    }

    // ---- NULL (ABSENT's finale) -------------------------------------------

    /** "return null;": hovers over a 4.5-block safe circle with a 3-2-1
     * countdown, then force-kills everything within 40 blocks outside it.
     * Other bosses only withstand it. */
    private boolean tickReturnNull(ServerLevel level, int k) {
        // Timeline: lift over 16 ticks, countdown 3, 2, 1 at 10, 30 and 50, clap at 66, verdict at
        // 70, descent from 76 to 90, end at 92.
        double safeRadius = 4.5D;
        double range = 40.0D;
        if (k == 0) {
            moveAnchor = position();
            anim("channel");
            setNoGravity(true);
            cinema(true);
            // The ring and glyph mark the safe circle.
            nfx().staticRing(moveAnchor, (float) safeRadius, 72, NullFx.WHITE, 0.35f);
            nfx().glyph(moveAnchor, (float) safeRadius + 1.5f, getYRot(), 72);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.5f, 0.5f);
            for (ServerPlayer p : getBossBarPlayers()) {
                p.sendSystemMessage(Component.translatable("message.legendarybosses.null.return_null")
                        .withStyle(ChatFormatting.WHITE));
                p.sendSystemMessage(Component.translatable("message.legendarybosses.null.return_null_hint")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
        }
        Vec3 anchor = moveAnchor;
        // The lift rises linearly for k < 16 (1.1 blocks at k=8), holds at 2.2 until 75, then
        // falls to 0 at 90 (1.1 at k=83).
        double lift = k < 16 ? (k / 16.0D) * 2.2D
                : (k < 76 ? 2.2D : Math.max(0D, 2.2D * (1.0D - (k - 76) / 14.0D)));
        // The position is set directly every tick, so knockback cannot move the boss off the
        // circle.
        setPos(anchor.x, anchor.y + lift, anchor.z);
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0;

        if (k < 70) {
            if (k % 6 == 0) { // safe-zone ring + warning ink on anyone outside it
                for (int i = 0; i < 8; i++) {
                    double angle = i * Math.PI / 4.0D + k * 0.05D;
                    tellParticles(level, ParticleTypes.END_ROD, anchor.x + Math.cos(angle) * safeRadius,
                            anchor.y + 0.2D, anchor.z + Math.sin(angle) * safeRadius, 1, 0, 0.4D, 0, 0);
                }
                for (ServerPlayer player : getBossBarPlayers()) {
                    // The warning ink goes to anyone outside the circle horizontally; height is
                    // not checked here, though the verdict checks it.
                    if (horizontal(player.position().subtract(anchor)).length() > safeRadius) {
                        level.sendParticles(ParticleTypes.SQUID_INK, player.getX(), player.getY() + 0.2D,
                                player.getZ(), 6, 1.2, 0.1, 1.2, 0.02);
                    }
                }
            }
            if (k % 20 == 10) nfx().implodePixels(position().add(0, 1.2, 0), 12, 6, 12);
            if (k == 10 || k == 30 || k == 50) {
                // 3 - (k - 10) / 20 gives 3 at k=10, 2 at 30 and 1 at 50.
                int count = 3 - (k - 10) / 20;
                countdown(Component.literal(String.valueOf(count))
                        .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD));
                level.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.HOSTILE,
                        3f, 0.5f + (3 - count) * 0.1f);
            }
        }
        if (k == 66) anim("clap");
        if (k == 70) {
            pulse(3);
            countdown(Component.literal("0").withStyle(ChatFormatting.BLACK, ChatFormatting.BOLD));
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 3f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3f, 0.5f);
            nfx().ring(anchor, (float) safeRadius + 0.5F, 26, 10, NullFx.BLACK, 0.8f);
            nfx().cracks(anchor, 16, 6.0D, 14.0D, 50);
            deletionWave(level, anchor, safeRadius + 1.0D, 18.0D, 140, 60);
            for (LivingEntity victim : victims(new AABB(anchor, anchor).inflate(range))) {
                double dist = horizontal(victim.position().subtract(anchor)).length();
                // Safe only within 4.5 blocks horizontally and 4 vertically of the anchor. The
                // 40-block distance check is spherical, so the cube's corners are excluded.
                if ((dist <= safeRadius && Math.abs(victim.getY() - anchor.y) <= 4.0D)
                        || victim.position().distanceTo(anchor) > range) continue;
                Vec3 feet = victim.position();
                float height = victim.getBbHeight();
                // Other legend bosses are never force-killed; they only get withstand plus
                // visuals.
                if (victim instanceof AbstractLegendBoss other) {
                    // Other bosses are not killed, only made to withstand it.
                    other.withstand(this);
                    Vec3 back = horizontal(anchor.subtract(feet));
                    nfx().pixels(feet.add(0, height * 0.5D, 0), 20, 2.0D, 10);
                    nfx().shockPanel(feet.add(0, height * 0.5D, 0),
                            back.lengthSqr() < 1.0E-4 ? forward() : back, height + 0.6f, 10);
                    continue;
                }
                float yaw = victim.getYRot();
                // The effects and the title are sent only when ForcedDeath.kill reports success.
                if (ForcedDeath.kill(victim, ForcedDeath.deleted(this))) {
                    nfx().afterimage(feet, yaw);
                    nfx().slit(feet, height + 0.8f, 12);
                    nfx().pixels(feet.add(0, height * 0.5D, 0), 26, 2.6D, 12);
                    nfx().cracks(new Vec3(feet.x, groundY(level, feet.x, feet.z, feet.y), feet.z),
                            5, 1.0D, 2.5D, 30);
                    level.playSound(null, victim.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1.5f, 0.5f);
                    level.playSound(null, victim.blockPosition(), SoundEvents.ITEM_BREAK, SoundSource.HOSTILE, 1.2f, 0.4f);
                    if (victim instanceof ServerPlayer player) {
                        player.connection.send(new ClientboundSetTitlesAnimationPacket(0, 30, 10));
                        player.connection.send(new ClientboundSetSubtitleTextPacket(
                                Component.literal("return null;").withStyle(ChatFormatting.GRAY)));
                        player.connection.send(new ClientboundSetTitleTextPacket(
                                Component.literal("NULL").withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD)));
                    }
                }
            }
        }
        return k >= 92;
    }

    /** Shows one countdown number as a title to every boss bar player. */
    private void countdown(Component title) {
        for (ServerPlayer player : getBossBarPlayers()) {
            player.connection.send(new ClientboundSetTitlesAnimationPacket(0, 18, 4));
            player.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.literal("return null;").withStyle(ChatFormatting.GRAY)));
            player.connection.send(new ClientboundSetTitleTextPacket(title));
        }
    }

    /** Aims rays from the halo at the ground around where the target is heading,
     * then fires them; ABSENT fires a second volley. */
    private boolean tickVoidHalo(ServerLevel level, LivingEntity target, int k) {
        // Aim at 10 and fire at 30. ABSENT aims a second 4-ray volley at 32, fires it at 44 and
        // ends at 56 instead of 52. BASE aims 3 rays, the later phases 5.
        boolean twice = getPhase() == Phase.ABSENT;
        if (k == 0) {
            faceTowards(target);
            anim("halo_cast");
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2f, 0.6f);
        }
        if (k < 30) {
            faceTowards(target);
            if (k % 3 == 0) nfx().implodePixels(haloCenter(1.6D), 4, 2.5D, 6);
        }
        // Rays hold their aim between the lock and the fire.
        if (k == 10) aimHaloRays(level, target, getPhase() == Phase.BASE ? 3 : 5, 20);
        if (k == 30) fireHaloRays(level);
        // aimHaloRays clears the fired list first, so the second volley never repeats the first.
        if (twice && k == 32) aimHaloRays(level, target, 4, 12);
        if (twice && k == 44) fireHaloRays(level);
        return k >= (twice ? 56 : 52);
    }

    /** SIGKILL: pins every nearby totem carrier and shatters their totems one
     * after another until none are left. */
    private boolean tickSigkill(ServerLevel level, int k) {
        // Hostages are chosen once here and never added later. Each is pinned where they stood at
        // the cast.
        if (k == 0) {
            // The hostage set is locked here for the whole move.
            sigkillPinned.clear();
            // Clearing both maps keeps leftovers from a director-started repeat out of this cast.
            sigkillNext.clear();
            for (ServerPlayer p : totemCarriers()) {
                sigkillPinned.put(p, p.position());
                sigkillNext.put(p, SIGKILL_FIRE);
            }
            // Returning true at k=0 ends the move at once, for example when the director starts
            // SIGKILL with no carriers in range.
            if (sigkillPinned.isEmpty()) return true; // nobody carries a totem
            anim("point");
            level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2.5f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 2.0f, 1.4f);
            Component title = Component.translatable("message.legendarybosses.null.no_totems_title")
                    .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD);
            Component subtitle = Component.translatable("message.legendarybosses.null.no_totems_subtitle")
                    .withStyle(ChatFormatting.GRAY);
            for (ServerPlayer p : getBossBarPlayers()) {
                p.sendSystemMessage(Component.translatable("message.legendarybosses.null.no_totems")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
                if (sigkillPinned.containsKey(p)) {
                    p.connection.send(new ClientboundSetTitlesAnimationPacket(4, 50, 10));
                    p.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
                    p.connection.send(new ClientboundSetTitleTextPacket(title));
                }
            }
        }
        // Re-pin every tick; drop hostages who died, left, or changed game mode.
        Iterator<Map.Entry<ServerPlayer, Vec3>> it = sigkillPinned.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ServerPlayer, Vec3> entry = it.next();
            ServerPlayer player = entry.getKey();
            // Hostages who die, leave, change dimension or switch game mode are released and
            // unscheduled.
            if (!player.isAlive() || player.isRemoved() || player.level() != level
                    || player.isCreative() || player.isSpectator()) {
                player.removeEffect(ModEffects.BOUND);
                sigkillNext.remove(player);
                it.remove();
                continue;
            }
            Vec3 pin = entry.getValue();
            // Teleported back only when displaced more than 0.1 blocks (0.01 squared).
            if (player.position().distanceToSqr(pin) > 0.01D) {
                player.connection.teleport(pin.x, pin.y, pin.z, player.getYRot(), player.getXRot());
            }
            player.setDeltaMovement(Vec3.ZERO);
            player.hurtMarked = true;
            player.fallDistance = 0;
            // Short refreshes, so the effect lapses soon after the pin ends.
            player.addEffect(new MobEffectInstance(ModEffects.BOUND, 10, 0, false, false, true));
        }
        // If every hostage dropped out during the windup, the move still runs out to the fire
        // tick.
        if (sigkillPinned.isEmpty()) return k >= SIGKILL_FIRE;
        // Face the first pinned player.
        ServerPlayer first = sigkillPinned.keySet().iterator().next();
        faceTowards(first);
        Vec3 from = sigkillOrigin();

        if (k < SIGKILL_FIRE) {
            if (k % 2 == 0) nfx().implodePixels(from, 4, 1.6D, 5);
            // Beams appear at 4 and last 20 ticks, ending on the fire tick.
            if (k == 4) {
                for (ServerPlayer player : sigkillPinned.keySet()) {
                    nfx().beam(from, sigkillBody(player), 20);
                }
            }
            return false;
        }
        if (k == SIGKILL_FIRE) {
            pulse(2);
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2.5f, 0.7f);
        }
        // Each hostage runs on their own shatter schedule.
        Iterator<Map.Entry<ServerPlayer, Integer>> next = sigkillNext.entrySet().iterator();
        while (next.hasNext()) {
            Map.Entry<ServerPlayer, Integer> entry = next.next();
            ServerPlayer player = entry.getKey();
            Vec3 body = sigkillBody(player);
            if (k % 4 == 0) nfx().streak(from, body, 5);
            if (k % 2 == 0) {
                Vec3 step = body.subtract(from).scale(0.1D);
                for (int i = 1; i <= 10; i++) {
                    Vec3 p = from.add(step.scale(i));
                    level.sendParticles(WHITE_SMALL, p.x, p.y, p.z, 1, 0.08D, 0.08D, 0.08D, 0);
                }
            }
            if (k % 10 == 0) {
                level.playSound(null, player.blockPosition(), SoundEvents.BEACON_AMBIENT,
                        SoundSource.HOSTILE, 1.5f, 1.8f);
            }
            // Before a hostage's scheduled tick, only the visuals run for them.
            if (k < entry.getValue()) continue;
            // The next shatter comes 5 ticks later, or 2 while more than 16 totems remain after
            // this one. 20 totems starting at tick 24 shatter at 24, 26, 28 and 30, then every 5
            // ticks once 16 remain.
            if (shatterTotem(level, player)) {
                // Big hoards burn faster.
                entry.setValue(k + (TotemCompat.countTotems(player) > 16 ? 2 : 5));
            } else {
                // Out of totems: BOUND is removed and the player leaves both maps at once, so the
                // pin loop stops holding them.
                player.removeEffect(ModEffects.BOUND);
                player.displayClientMessage(Component.translatable("message.legendarybosses.null.no_totems_done")
                        .withStyle(ChatFormatting.GRAY), true);
                nfx().pixels(body, 16, 2.0D, 10);
                // Out of totems: released.
                sigkillPinned.remove(player);
                next.remove();
            }
        }
        // Ends when nobody is left, or at 1200 ticks (60 seconds) at the latest.
        return sigkillPinned.isEmpty() || k >= SIGKILL_MAX_TICKS;
    }

    /** Nearby survival players carrying at least one totem. */
    private List<ServerPlayer> totemCarriers() {
        // Only survival players on the boss bar, alive, within 48 blocks and holding at least one
        // totem.
        List<ServerPlayer> carriers = new ArrayList<>();
        for (ServerPlayer player : getBossBarPlayers()) {
            if (!player.isCreative() && !player.isSpectator() && player.isAlive()
                    && player.distanceTo(this) < SIGKILL_RANGE
                    && TotemCompat.countTotems(player) > 0) carriers.add(player);
        }
        return carriers;
    }

    /** Ends the sentence and removes BOUND from every hostage at once. */
    private void releaseSigkill() {
        // Called from every finishMove, so an interrupted SIGKILL never leaves anyone bound.
        for (ServerPlayer player : sigkillPinned.keySet()) {
            player.removeEffect(ModEffects.BOUND);
        }
        sigkillPinned.clear();
        sigkillNext.clear();
    }

    private Vec3 sigkillOrigin() {
        // The beam origin is 0.8 blocks ahead of the eyes and 0.35 below them.
        return getEyePosition().add(forward().scale(0.8D)).add(0, -0.35D, 0);
    }

    /** Where the beam meets a hostage: a little above their middle. */
    private static Vec3 sigkillBody(LivingEntity victim) {
        return victim.position().add(0, victim.getBbHeight() * 0.55D, 0);
    }

    /** Uses up one totem with the vanilla resurrection effects. Returns false
     * if they have none left. */
    private boolean shatterTotem(ServerLevel level, ServerPlayer player) {
        // Uses one totem through TotemCompat and plays out a totem save: the stat and advancement
        // trigger, health set to 1, and every effect cleared.
        ItemStack spent = TotemCompat.consumeTotem(player);
        if (spent.isEmpty()) return false;
        player.awardStat(Stats.ITEM_USED.get(Items.TOTEM_OF_UNDYING));
        CriteriaTriggers.USED_TOTEM.trigger(player, spent);
        player.setHealth(1.0F);
        // This also strips BOUND; the pin loop adds it back on the next tick.
        player.removeAllEffects();
        // Regeneration II for 45 seconds, Absorption II for 5 and Fire Resistance for 40.
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 900, 1));
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1));
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0));
        level.broadcastEntityEvent(player, (byte) 35); // totem animation
        Vec3 body = player.position().add(0, 1.0D, 0);
        level.sendParticles(ParticleTypes.SQUID_INK, body.x, body.y, body.z,
                10, 0.3D, 0.5D, 0.3D, 0.05D);
        nfx().pixels(body, 8, 1.4D, 6);
        player.displayClientMessage(Component.translatable("message.legendarybosses.null.sigkill",
                        TotemCompat.countTotems(player))
                .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD), true);
        return true;
    }

    /** Aims {@code count} rays from the halo at ground points fanned across the
     * target's lead position, showing each as a beam for {@code holdTicks}. */
    private void aimHaloRays(ServerLevel level, LivingEntity target, int count, int holdTicks) {
        // Aiming replaces any rays not yet fired.
        haloRays.clear();
        Vec3 center = haloCenter(1.6D);
        // Aim where the target is heading, not where they stand.
        Vec3 lead = target.position().add(targetVelocity.x * 12.0D, 0D, targetVelocity.z * 12.0D);
        // Fan the rays sideways across the line from us to the lead point.
        Vec3 toTarget = horizontal(lead.subtract(position()));
        // A lead point on top of the boss falls back to its facing.
        Vec3 dir = toTarget.lengthSqr() < 1.0E-4 ? forward() : toTarget.normalize();
        // Perpendicular to dir in the horizontal plane: the axis along which the rays fan out.
        Vec3 across = new Vec3(-dir.z, 0, dir.x);
        Vector3f side = NullFx.sideAxis(getYRot());
        double radius = 1.3D;
        for (int i = 0; i < count; i++) {
            // Offsets are centered on zero: five rays get -2 to 2, so their ends spread 2.4 blocks
            // apart across the line, each jittered up to 1.5 blocks along it.
            double offset = i - (count - 1) / 2.0D;
            double along = (random.nextDouble() - 0.5D) * 3.0D;
            Vec3 aim = lead.add(across.scale(offset * 2.4D)).add(dir.scale(along));
            Vec3 end = new Vec3(aim.x, groundY(level, aim.x, aim.z, aim.y), aim.z);
            // Ray origins spread around the top of the halo.
            double a = Math.PI / 2 + offset * 0.45D;
            // Origins lie on a circle of radius 1.3 at 90 degrees plus 0.45 rad per offset,
            // spreading from the halo's top along the boss's side axis.
            Vec3 from = center.add(side.x() * Math.cos(a) * radius, Math.sin(a) * radius,
                    side.z() * Math.cos(a) * radius);
            haloRays.add(new Vec3[]{from, end});
            nfx().beam(from, end, holdTicks);
            // The ring shows where the ray will land.
            nfx().staticRing(end, 1.3f, holdTicks + 2, NullFx.WHITE, 0.08f);
        }
        level.playSound(null, blockPosition(), SoundEvents.SCULK_CLICKING, SoundSource.HOSTILE, 2f, 0.6f);
    }

    /** Fires the aimed rays: erases the ground at each end and hits anyone on
     * the line or at the end, once per volley. */
    private void fireHaloRays(ServerLevel level) {
        if (haloRays.isEmpty()) return;
        pulse(2);
        level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2f, 1.1f);
        level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2f, 1.4f);
        // Tracks entity ids struck this volley, so a victim crossed by several rays is hit once.
        Set<Integer> hit = new HashSet<>();
        for (Vec3[] ray : haloRays) {
            Vec3 from = ray[0];
            Vec3 end = ray[1];
            nfx().cracks(end, 7, 1.2D, 3.0D, 36);
            nfx().pixels(end.add(0, 0.3D, 0), 10, 2.2D, 8);
            nfx().ring(end, 0.3f, 2.6f, 5, NullFx.WHITE, 0.2f);
            level.sendParticles(ParticleTypes.SQUID_INK, end.x, end.y + 0.2D, end.z,
                    14, 0.5D, 0.2D, 0.5D, 0.08D);
            // A 3x3 pit at the impact point, one block deeper in the middle.
            BlockPos center = BlockPos.containing(end.x, end.y - 0.5D, end.z);
            // The block under the center is erased for 55 ticks with no restore flash. The 3 x 3
            // top layer comes back after 60 to 74 ticks.
            eraseBlock(level, center.below(), 55, false);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    eraseBlock(level, center.offset(dx, 0, dz), 60 + random.nextInt(15), true);
                }
            }
            // The box covers the ray inflated by 2. A victim counts when its middle is within 0.6
            // plus half its width of the ray, or within 1.6 horizontally and 2.5 vertically of the
            // impact.
            for (LivingEntity victim : victims(new AABB(from, end).inflate(2.0D))) {
                Vec3 body = victim.position().add(0, victim.getBbHeight() * 0.5D, 0);
                boolean onLine = distanceToSegment(body, from, end) < 0.6D + victim.getBbWidth() * 0.5D;
                boolean atEnd = horizontal(victim.position().subtract(end)).length() < 1.6D
                        && Math.abs(victim.getY() - end.y) < 2.5D;
                if (!onLine && !atEnd) continue;
                // hit.add runs first, so a victim the strike fails to hurt is still not retried by
                // later rays.
                if (hit.add(victim.getId()) && strike(victim, 1.3f)) {
                    victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1));
                    nfx().pixels(body, 8, 1.5D, 6);
                }
            }
        }
        haloRays.clear();
    }

    /** Distance from a point to a finite segment: the halo ray's hitbox. */
    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        // Projects p onto ab and clamps t to 0 to 1; a near-zero segment uses a. With a=(0,0,0),
        // b=(10,0,0) and p=(12,1,0), t clamps to 1 and the distance is sqrt(5), about 2.24.
        Vec3 ab = b.subtract(a);
        double t = ab.lengthSqr() < 1.0E-6 ? 0
                : Mth.clamp(p.subtract(a).dot(ab) / ab.lengthSqr(), 0D, 1D);
        return p.distanceTo(a.add(ab.scale(t)));
    }

    // ---- Cinematic moves (scripted, start themselves) ---------------------

    /** The entrance: a doorway opens behind the spawn point, Null steps out,
     * the halo forms, and a burst with the title card releases the fight. */
    private boolean tickIntro(ServerLevel level, int k) {
        // Timeline: invisible and immune from 0 to 40, door FX from 20, visible with the intro
        // animation at 40, halo at 75, release burst at 100, cinematic off at 130, end at 140.
        if (k == 0) {
            // Face the target, or the nearest player if there is none yet.
            LivingEntity look = getTarget() != null ? getTarget()
                    : level.getNearestPlayer(this, 48);
            if (look != null) faceTowards(look);
            cinemaYaw = getYRot();
            moveAnchor = position();
            // Invisible and unhittable until stepping through the doorway.
            vanished = true;
            setInvisible(true);
            cinema(true);
            nfx().doorway(position().subtract(forward().scale(1.4D)), cinemaYaw, 3.4f, 2.0f, 20, 74);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2f, 0.5f);
        }
        // The yaw is pinned every tick, so look goals and knockback cannot turn the boss
        // mid-scene.
        lockYaw(cinemaYaw);
        getNavigation().stop();
        // The door point is 1.4 blocks behind the start spot and 1.7 up, using the locked facing.
        Vec3 door = moveAnchor.subtract(forward().scale(1.4D)).add(0, 1.7D, 0);
        if (k < 20 && k % 3 == 0) {
            nfx().implodePixels(door, 3, 2.5D, 6);
            level.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.HOSTILE,
                    1f, 0.5f + k / 40f);
        }
        if (k == 20) {
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 2f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 0.6f, 2f);
            // The doorway opens: pixels burst out and the ground cracks.
            nfx().pixels(door, 24, 3.0D, 10);
            nfx().cracks(moveAnchor, 10, 2.0D, 5.0D, 100);
            pulse(1);
        }
        if (k > 20 && k < 40 && k % 2 == 0) {
            level.sendParticles(ParticleTypes.SQUID_INK, door.x, door.y, door.z, 3, 0.4D, 0.8D, 0.4D, 0.01D);
        }
        if (k == 30) level.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2.5f, 0.5f);
        // Step through the doorway: visible again.
        if (k == 40) {
            vanished = false;
            setInvisible(false);
            anim("intro");
        }
        if (k == 45 || k == 55 || k == 65) {
            level.playSound(null, blockPosition(), SoundEvents.STONE_STEP, SoundSource.HOSTILE, 2f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2f, 0.5f);
        }
        if (k == 74) level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1.5f, 1.2f);
        if (k == 75) nfx().haloForm(haloCenter(1.1D), cinemaYaw, HALO_RADIUS * 1.1f, 16, 4.0D, 9);
        if (k >= 75 && k <= 87 && k % 2 == 1) {
            level.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.HOSTILE,
                    1.6f, 0.6f + (k - 75) / 15f);
        }
        if (k == 87) level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2f, 1.4f);
        if (k == 92) level.playSound(null, blockPosition(), SoundEvents.SCULK_CLICKING, SoundSource.HOSTILE, 2f, 0.5f);
        if (k == 100) introRelease(level);
        if (k == 130) cinema(false);
        return k >= 140;
    }

    /** The entrance burst: flash, shockwave, knockback, and the title card. */
    private void introRelease(ServerLevel level) {
        // Knocks back and erases but deals no damage; the title goes to every player within a
        // 48-block box, not only those on the boss bar.
        pulse(3);
        level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 3f, 0.5f);
        level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3f, 0.5f);
        level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1.4D, getZ(), 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.SQUID_INK, getX(), getY() + 1.0D, getZ(), 100, 0.3, 0.5, 0.3, 0.5);
        nfx().ring(position(), 0.5f, 18f, 10, NullFx.BLACK, 0.7f);
        nfx().ring(position(), 0.5f, 13f, 14, NullFx.WHITE, 0.35f);
        nfx().cracks(position(), 16, 4.0D, 11.0D, 70);
        nfx().pixels(position().add(0, 1.3D, 0), 40, 6.0D, 14);
        nfx().haloShatter(haloCenter(1.9D), cinemaYaw, HALO_RADIUS * 2.2f, 12,
                6.0D, 10);
        // Erases 70 surface blocks between 2.5 and 11 blocks out, each returning after 70 ticks
        // plus its distance delay.
        deletionWave(level, position(), 2.5D, 11.0D, 70, 70);
        // Everyone in a 7-block box is shoved outward; at the exact center, along the boss's
        // facing.
        for (LivingEntity victim : victims(getBoundingBox().inflate(7.0D))) {
            Vec3 away = horizontal(victim.position().subtract(position()));
            knock(victim, away.lengthSqr() < 1.0E-4 ? forward() : away, 1.6D, 0.5D);
        }
        Component title = Component.literal("N U L L")
                .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD);
        Component subtitle = Component.translatable("title.legendarybosses.null.subtitle")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        // This box is centered on the boss and includes players who are not yet on the boss bar.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(48))) {
            player.connection.send(new ClientboundSetTitlesAnimationPacket(2, 46, 16));
            player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
            player.connection.send(new ClientboundSetTitleTextPacket(title));
        }
    }

    // --- phase thresholds & transition ------------------------------------

    private void lockYaw(float yaw) {
        // Current and previous rotations are set alike so clients do not interpolate a turn; pitch
        // is zeroed.
        setYRot(yaw);
        this.yRotO = yaw;
        this.yBodyRot = yaw;
        this.yBodyRotO = yaw;
        this.yHeadRot = yaw;
        this.yHeadRotO = yaw;
        setXRot(0f);
    }

    /** Halo center for a given halo scale: larger halos sit a little higher. */
    private Vec3 haloCenter(double scale) {
        // The lift is 0.37 for scale 1.5 or more, 0.19 above 1.2 and 0 otherwise. Scale 1.3 sits
        // 1.8125 + 0.19 = 2.0025 above the feet and half a block back.
        double lift = scale >= 1.5 ? 0.37 : scale > 1.2 ? 0.19 : 0.0;
        return position().add(forward().scale(-HALO_BACK)).add(0, HALO_UP + lift, 0);
    }

    /** Starts a phase shift once health drops below the next threshold, unless
     * a cinematic or another shift is already under way. */
    private void checkPhaseThresholds() {
        // Skipped during cinematics and while a shift is pending, so PHASE_SHIFT and DEATH are
        // never interrupted by another shift.
        if ((currentMove != null && currentMove.cinematic()) || pendingPhase != null) return;
        float healthFraction = getHealth() / getMaxHealth();
        Phase phase = getPhase();
        // One step per check. A boss knocked from BASE to 20% enters VOID first, and ABSENT
        // follows on the first check after that shift ends.
        if (phase == Phase.BASE && healthFraction <= VOID_HEALTH_FRACTION) {
            beginPhaseShift(Phase.VOID);
        } else if (phase == Phase.VOID && healthFraction <= ABSENT_HEALTH_FRACTION) {
            beginPhaseShift(Phase.ABSENT);
        }
    }

    private void beginPhaseShift(Phase next) {
        if (currentMove != null && level() instanceof ServerLevel serverLevel) {
            // Any follow-up that finishMove starts here is replaced right after by PHASE_SHIFT.
            chainNext = null; // the queued follow-up belongs to the move we're interrupting
            finishMove(serverLevel);
        }
        // Cleared again for the case where no move was running.
        chainNext = null;
        pendingPhase = next;
        startMove(Move.PHASE_SHIFT, getTarget());
    }

    /** Rises, shatters the halo, builds up, and applies the new phase at the burst. */
    private boolean tickPhaseShift(ServerLevel level, int k) {
        Phase next = pendingPhase != null ? pendingPhase : getPhase();
        if (k == 0) {
            moveAnchor = position();
            cinemaYaw = getYRot();
            anim("phase");
            cinema(true);
            setNoGravity(true);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2f, 0.4f);
        }
        Vec3 anchor = moveAnchor;
        // The lift eases in on a sine to 1.6 at k=50 (about 1.13 at k=25), holds until 80, then
        // sinks to 0 at 90.
        double lift = k < 50 ? Mth.sin((float) (k / 50.0D * Math.PI * 0.5D)) * 1.6D
                : (k < 80 ? 1.6D : 1.6D * (1.0D - (k - 80) / 10.0D));
        setPos(anchor.x, anchor.y + lift, anchor.z);
        setDeltaMovement(Vec3.ZERO);
        lockYaw(cinemaYaw);
        fallDistance = 0;

        if (k == 3) {
            // The old halo shatters.
            nfx().haloShatter(haloCenter(1.3D), cinemaYaw, HALO_RADIUS * 1.3f, 16, 5.0D, 18);
            nfx().pixels(haloCenter(1.0D), 20, 3.0D, 12);
            level.playSound(null, blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 2f, 0.5f);
            pulse(1);
        }
        if (k < 50) {
            if (k % 2 == 0) nfx().implodePixels(position().add(0, 1.0D, 0),
                    4 + k / 10, 7.0D, 10);
            if (k % 10 == 0) nfx().ring(anchor, 14f, 0.5f, 10, NullFx.BLACK, 0.35f);
            // The heartbeat interval shrinks from 12 ticks at k=0 to a floor of 4 from k=48; k=30
            // gives 7. A beat sounds only when k divides evenly.
            int beat = Math.max(4, 12 - k / 6);
            if (k % beat == 0) {
                level.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE,
                        2.5f, 0.5f + k / 120f);
            }
        }
        // Into VOID: eight monoliths rise in a ring around the anchor.
        if (k == 10 && next == Phase.VOID) {
            // Eight monoliths 9 blocks out, 45 degrees apart starting at 22.5, each with staggered
            // timing.
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4.0D + Math.PI / 8.0D;
                double x = anchor.x + Math.cos(angle) * 9.0D;
                double z = anchor.z + Math.sin(angle) * 9.0D;
                Vec3 ground = new Vec3(x, groundY(level, x, z, anchor.y), z);
                nfx().monolith(ground, 1.6f, 5.0f + random.nextFloat() * 3.0f,
                        14 + i * 2, 56 - i * 2, 12);
                nfx().cracks(ground, 5, 1.0D, 2.5D, 70);
            }
            level.playSound(null, blockPosition(), SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 2f, 0.4f);
        }
        // Into ABSENT: darkness for the players and a glyph on the ground.
        if (k == 10 && next == Phase.ABSENT) {
            for (ServerPlayer player : getBossBarPlayers()) {
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, false));
            }
            nfx().glyph(anchor, 9.0F, cinemaYaw, 76);
            level.playSound(null, blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 2f, 0.4f);
        }
        // The new halo forms.
        if (k == 44) {
            nfx().haloForm(haloCenter(2.2D), cinemaYaw, HALO_RADIUS * 2.2f, 18, 8.0D, 6);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.5f, 1.2f);
        }
        // The burst at 50 is where the new phase takes effect; the remaining 40 ticks are the
        // descent.
        if (k == 50) phaseBurst(level);
        return k >= 90;
    }

    /** The actual shift: new phase applied, burst, messages, and phase buffs. */
    private void phaseBurst(ServerLevel level) {
        // pendingPhase is cleared at the burst, but PHASE_SHIFT still blocks threshold checks as a
        // cinematic until it ends at 90.
        Phase next = pendingPhase != null ? pendingPhase : getPhase();
        pendingPhase = null;
        setPhase(next);
        pulse(3);
        level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2.5f, 0.5f);
        level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.5f, 0.6f);
        level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1.0D, getZ(), 2, 0.2, 0.2, 0.2, 0);
        level.sendParticles(ParticleTypes.SQUID_INK, getX(), getY() + 1.0D, getZ(),
                120, 0.4, 0.6, 0.4, 0.5);
        // Burst rings and cracks on the ground under the anchor.
        Vec3 ground = moveAnchor != null ? moveAnchor : position();
        nfx().ring(ground, 0.5f, 16f, 10, NullFx.BLACK, 0.7f);
        nfx().ring(ground, 0.5f, 12f, 14, NullFx.WHITE, 0.3f);
        nfx().ring(ground, 0.5f, 22f, 18, NullFx.WHITE, 0.15f);
        nfx().cracks(ground, 18, 4.0D, 10.0D, 60);
        nfx().pixels(position().add(0, 1.2D, 0), 50, 6.0D, 14);
        nfx().haloShatter(haloCenter(2.2D), getYRot(), HALO_RADIUS * 2.6f, 12,
                6.0D, 10);
        deletionWave(level, ground, 2.5D, 10.0D, 70, 60);
        for (LivingEntity victim : victims(getBoundingBox().inflate(8.0D))) {
            // Light damage and a strong shove.
            Vec3 away = horizontal(victim.position().subtract(position()));
            // Light damage whose result is ignored: the shove applies even when the hit fails.
            strike(victim, 0.4F);
            knock(victim, away.lengthSqr() < 1.0E-4 ? forward() : away, 2.4D, 0.55D);
        }
        String messageKey = next == Phase.VOID
                ? "message.legendarybosses.null.phase_void"
                : "message.legendarybosses.null.phase_absent";
        for (ServerPlayer player : getBossBarPlayers()) {
            player.sendSystemMessage(Component.translatable(messageKey));
            player.addEffect(new MobEffectInstance(ModEffects.ERASED, 60, 0, false, false, true));
        }
        if (next == Phase.VOID) {
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, Integer.MAX_VALUE, 0, false, false));
            addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, Integer.MAX_VALUE, 0, false, false));
        } else if (next == Phase.ABSENT) {
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, Integer.MAX_VALUE, 1, false, false));
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, Integer.MAX_VALUE, 1, false, false));
            // The first ABSENT drop comes a full interval after the burst.
            segfaultTimer = SEGFAULT_INTERVAL;
        }
    }

    // --- defeat -----------------------------------------------------------

    /** Intercepts death with the death cinematic; the real death happens at
     * its climax, or at once for unstoppable sources. */
    @Override
    public void die(DamageSource source) {
        // Client-side calls, the second call from deathClimax, and unstoppable sources die
        // normally at once.
        if (!(level() instanceof ServerLevel serverLevel) || finishingDeath || isUnstoppable(source)) {
            super.die(source);
            return;
        }
        // Held at 1 health, which keeps the boss alive through the cinematic. A second lethal call
        // during DEATH only resets the health.
        setHealth(1.0F);
        if (currentMove != Move.DEATH) {
            deathSource = source;
            // Credit goes to the attacking player, or else to the last player who hurt the boss.
            deathKiller = source.getEntity() instanceof Player player
                    ? player : lastHurtByPlayer;
            beginDeathCinematic(serverLevel);
        }
    }

    private void beginDeathCinematic(ServerLevel level) {
        chainNext = null;
        // finishMove may queue a follow-up, which is dropped on the next line.
        if (currentMove != null) finishMove(level);
        chainNext = null; // drop any follow-up finishMove queued
        pendingPhase = null;
        // Clear every running effect before the cinematic.
        for (Effect effect : effects) effect.discard();
        effects.clear();
        // All display FX are cleared, so the cinematic starts on a clean scene.
        vfx().clear();
        startMove(Move.DEATH, getTarget());
    }

    /** The death cinematic: rises, comes apart in pixels while erased blocks
     * are restored, then the climax at tick {@value #DEATH_CLIMAX_TICK}. */
    private boolean tickDeathCinematic(ServerLevel level, int k) {
        // Each tick the boss rises 1.5 blocks over 60 ticks, sheds pixels, heartbeats faster and
        // restores erased blocks; the climax comes at 100.
        if (k == 0) {
            moveAnchor = position();
            anim("death");
            cinema(true);
            setNoGravity(true);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3f, 0.3f);
            for (ServerPlayer p : getBossBarPlayers()) {
                p.sendSystemMessage(Component.translatable("message.legendarybosses.null.death_line")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
        }
        // The boss is pinned over the anchor each tick, so restored blocks and knockback cannot
        // move it.
        Vec3 center = moveAnchor;
        // Rise 1.5 blocks over the first 60 ticks.
        setPos(center.x, center.y + Math.min(1.0D, k / 60.0D) * 1.5D, center.z);
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0;
        if (k % 2 == 0) {
            nfx().pixels(position().add(0, 1.0D, 0), 2 + k / 15, 2.5D + k / 30.0D, 14);
        }
        if (k % 25 == 0) {
            nfx().ring(center, 0.5f, 6f + k / 10f, 12,
                    k % 50 == 0 ? NullFx.BLACK : NullFx.WHITE, 0.3f);
        }
        level.sendParticles(BLACK, getX(), getY() + 1.0D, getZ(),
                2 + k / 15, 0.35, 0.7, 0.35, 0);
        // Up to 12 erased blocks return per tick, oldest first; a full map of 1200 would take 100
        // ticks.
        restoreSome(level, 12);
        // The beat interval shrinks from 18 ticks to a floor of 5 from k=104; k=40 gives 13.
        int beatEvery = Math.max(5, 18 - k / 8);
        if (k % beatEvery == 0) {
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE,
                    2.5f, 0.4f + k / 160f);
        }
        if (k == 70) {
            nfx().haloShatter(haloCenter(1.8D), getYRot(), HALO_RADIUS * 1.8f, 18,
                    6.0D, 20);
            level.playSound(null, blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2f, 0.4f);
            pulse(1);
        }
        if (k == 54) {
            level.playSound(null, blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 2f, 0.5f);
            for (ServerPlayer p : getBossBarPlayers()) {
                p.sendSystemMessage(Component.literal("null")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.OBFUSCATED));
            }
        }
        if (k == DEATH_CLIMAX_TICK) deathClimax(level, center);
        // Always false: the move never ends by itself. The die call at the climax ends the entity,
        // and aiStep stops ticking once it is dying.
        return false;
    }

    /** The final burst, then the real death through the normal death path,
     * credited to the original killer. */
    private void deathClimax(ServerLevel level, Vec3 center) {
        // Restores every remaining block, awards the slayer advancement, then dies for real.
        pulse(3);
        cinema(false);
        level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 3f, 0.4f);
        level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3f, 0.5f);
        level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1.0D, getZ(), 2, 0.3, 0.3, 0.3, 0);
        level.sendParticles(ParticleTypes.SQUID_INK, getX(), getY() + 1.0D, getZ(),
                200, 0.1, 0.1, 0.1, 0.6);
        nfx().pixels(position().add(0, 1.0D, 0), 70, 8.0D, 20);
        nfx().ring(center, 0.5f, 20f, 14, NullFx.WHITE, 0.5f);
        restoreSome(level, Integer.MAX_VALUE);
        // Looked up by id; if no such advancement is loaded, none is awarded.
        AdvancementHolder slayer = level.getServer().getAdvancements().get(SLAYER_ADVANCEMENT);
        for (ServerPlayer p : getBossBarPlayers()) {
            p.removeEffect(ModEffects.ERASED);
            p.sendSystemMessage(Component.translatable("message.legendarybosses.null.defeated")
                    .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD));
            if (slayer != null) p.getAdvancements().award(slayer, "slay_null");
        }
        setInvisible(true);
        setNoGravity(false);
        // Set before die so that call skips the cinematic intercept.
        finishingDeath = true;
        DamageSource source;
        // The stored killer is reinstated as lastHurtByPlayer with a 100-tick memory and made the
        // source, so the death counts as a player kill. Without one, the original source or a
        // generic one is used.
        if (deathKiller != null) {
            lastHurtByPlayer = deathKiller;
            lastHurtByPlayerTime = 100;
            source = damageSources().playerAttack(deathKiller);
        } else {
            source = deathSource != null ? deathSource : damageSources().generic();
        }
        setHealth(0.0F);
        die(source);
    }

    @Override
    public boolean isPickable() {
        // Not targetable while invisible.
        return super.isPickable() && !isInvisible();
    }

    // --- vanish / reappear ------------------------------------------------

    private void vanish(ServerLevel level) {
        vanished = true;
        // The afterimage keeps the body yaw the boss had when it disappeared.
        nfx().afterimage(position(), yBodyRot); // the last image of where we were
        nfx().pixels(position().add(0, 1.0D, 0), 10, 1.8D, 8);
        setInvisible(true);
        getNavigation().stop();
        level.sendParticles(ParticleTypes.SQUID_INK, getX(), getY() + 1.0D, getZ(), 25, 0.2, 0.8, 0.2, 0.03);
    }

    private void reappear(ServerLevel level) {
        vanished = false;
        setInvisible(false);
        anim("appear");
        nfx().implodePixels(position().add(0, 1.0D, 0), 14, 2.2D, 6); // materializing out of nothing
        level.sendParticles(ParticleTypes.SQUID_INK, getX(), getY() + 1.0D, getZ(), 20, 0.1, 0.8, 0.1, 0.05);
        level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 0.8f, 2.0f);
    }

    // --- footprints -------------------------------------------------------

    /** A flat black footprint on the ground that shrinks away after 20 ticks. */
    private void footprint(ServerLevel level, Vec3 at) {
        // A flat black block display 0.3 by 0.45 and 0.02 thick at a random yaw. A keyframe at 20
        // shrinks it to zero over 10 ticks, and it lives 31 ticks.
        double y = groundY(level, at.x, at.z, at.y);
        tellParticles(level, ParticleTypes.SQUID_INK, at.x, y + 0.05D, at.z,
                3, 0.12D, 0, 0.12D, 0);
        Quaternionf rot = new Quaternionf().rotateY(random.nextFloat() * 6.28f);
        vfx().block(NullFx.BLACK, new Vec3(at.x, y, at.z),
                DisplayFx.Pose.box(new Vector3f(0, 0.02f, 0), rot, new Vector3f(0.3f, 0.02f, 0.45f)))
                .key(20, DisplayFx.Pose.box(new Vector3f(0, 0.02f, 0), rot,
                        new Vector3f(0, 0.02f, 0)), 10)
                .life(31);
    }

    /** The point behind the target ({@code dist} blocks back along their facing). */
    private static Vec3 behind(LivingEntity target, double dist) {
        // A target looking straight up or down has no horizontal look, so +Z stands in for it.
        Vec3 look = horizontal(target.getViewVector(1.0F));
        look = look.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : look.normalize();
        return target.position().subtract(look.scale(dist));
    }

    /**
     * Heights are tried in the order 0, +1, -1, +2, -2, +3, -3 from the floored destination. A
     * spot is accepted when the boss's hitbox fits there and the block half a block below has
     * collision.
     */
    private boolean blinkTo(ServerLevel level, Vec3 dest) {
        // Try the destination height first, then up to three blocks above or below,
        // needing free space and solid ground underneath.
        for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3}) {
            Vec3 candidate = new Vec3(dest.x, Math.floor(dest.y) + dy, dest.z);
            AABB box = getDimensions(getPose()).makeBoundingBox(candidate);
            BlockPos below = BlockPos.containing(candidate.x, candidate.y - 0.5D, candidate.z);
            if (level.noCollision(this, box)
                    && !level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                teleportTo(candidate.x, candidate.y, candidate.z);
                getNavigation().stop();
                return true;
            }
        }
        return false;
    }

    // --- temporary block erasure ------------------------------------------

    /** Temporarily removes one block, to be restored {@code ticks} later.
     * Skips air, block entities, fluids and fluid neighbours, unbreakable
     * blocks, protected spots, and blocks holding up a falling block.
     * Returns whether a block was actually erased. */
    private boolean eraseBlock(ServerLevel level, BlockPos pos, int ticks, boolean visible) {
        // Nothing is erased when the config is off, at the cap, already erased, or in an unloaded
        // chunk.
        if (!LBConfig.NULL_ERASES_BLOCKS.get() || erased.size() >= MAX_ERASED_BLOCKS
                || erased.containsKey(pos) || !level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.hasBlockEntity() || !state.getFluidState().isEmpty()
                || state.getDestroySpeed(level, pos) < 0) return false;
        if (Counters.underHood(level, pos)) return false;
        for (Direction dir : Direction.values()) {
            if (!level.getFluidState(pos.relative(dir)).isEmpty()) return false; // don't open fluid flows
        }
        BlockState above = level.getBlockState(pos.above());
        // A block under a falling block is kept unless that falling block is itself erased, so
        // sand above it cannot drop into the hole.
        if (above.getBlock() instanceof FallingBlock && !erased.containsKey(pos.above())) {
            return false;
        }
        // Callers may pass a mutable position, as BlockPos.betweenClosed yields; an immutable copy
        // keeps the map key from changing later.
        BlockPos key = pos.immutable();
        // The restore tick is absolute, compared against tickCount by tickErasures.
        erased.put(key, new Erasure(state, tickCount + ticks, visible));
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), ERASE_FLAGS);
        // The deletion visual plays only for model-rendered blocks, even when visible is set.
        if (visible && state.getRenderShape() == RenderShape.MODEL) nfx().deleteBlock(key, state);
        return true;
    }

    /** Erases {@code count} random surface blocks between minRadius and
     * maxRadius of center; farther blocks come back later. */
    private void deletionWave(ServerLevel level, Vec3 center, double minRadius, double maxRadius,
                              int count, int ticks) {
        // The restore delay grows with distance: ticks + 2 per block + 0 to 9. A block 10 blocks
        // out in a 60-tick wave returns after 80 to 89 ticks.
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double dist = minRadius + random.nextDouble() * (maxRadius - minRadius);
            double x = center.x + Math.cos(angle) * dist;
            double z = center.z + Math.sin(angle) * dist;
            // The surface block, not one at center height.
            BlockPos top = BlockPos.containing(x, groundY(level, x, z, center.y) - 0.5D, z);
            // Refused erasures are simply skipped, so a wave may remove fewer than count blocks.
            eraseBlock(level, top, ticks + (int) (dist * 2.0D) + random.nextInt(10), true);
        }
    }

    private void tickErasures(ServerLevel level) {
        if (erased.isEmpty()) return;
        Iterator<Map.Entry<BlockPos, Erasure>> iterator = erased.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, Erasure> entry = iterator.next();
            // Every entry is checked each tick because restore ticks are not in order. Due entries
            // leave the map even when restoreBlock leaves the spot alone.
            if (tickCount >= entry.getValue().restoreTick()) {
                restoreBlock(level, entry.getKey(), entry.getValue(), true);
                iterator.remove();
            }
        }
    }

    /** Restores up to {@code max} erased blocks, oldest first. */
    private void restoreSome(ServerLevel level, int max) {
        // Map order is insertion order, so the earliest erasures return first whatever their
        // restore tick.
        Iterator<Map.Entry<BlockPos, Erasure>> iterator = erased.entrySet().iterator();
        for (int restored = 0; iterator.hasNext() && restored < max; restored++) {
            Map.Entry<BlockPos, Erasure> entry = iterator.next();
            restoreBlock(level, entry.getKey(), entry.getValue(), true);
            iterator.remove();
        }
    }

    /** Puts an erased block back if its spot is still air, first lifting
     * anyone standing in that cell onto its top. */
    private void restoreBlock(ServerLevel level, BlockPos pos, Erasure erasure, boolean animate) {
        // A spot that is no longer air, or whose chunk is unloaded, keeps its current block and
        // the saved state is dropped.
        if (!level.isLoaded(pos) || !level.getBlockState(pos).isAir()) return;
        AABB cell = new AABB(pos);
        double top = pos.getY() + 1.0D;
        // Anyone whose feet are below the restored block's top is lifted onto it before the block
        // reappears.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, cell)) {
            double rise = top - entity.getY();
            if (rise <= 0) continue;
            entity.teleportTo(entity.getX(), top, entity.getZ());
            if (entity == this) {
                // Our own held position rises with us.
                raiseHeldAnchor(rise);
                continue;
            }
            // A pinned SIGKILL hostage keeps their pin on top of the block.
            if (entity instanceof ServerPlayer player) {
                // A pinned SIGKILL hostage's pin is raised too, or the pin loop would drag them
                // back inside the block.
                sigkillPinned.computeIfPresent(player,
                        (p, pin) -> pin.y < top ? new Vec3(pin.x, top, pin.z) : pin);
            }
        }
        level.setBlock(pos, erasure.state(), ERASE_FLAGS);
        if (animate && erasure.visible()) nfx().restoreFlash(pos);
    }

    /** Raises the anchor of a move that holds us in place (cinematics and
     * RETURN_NULL) when we get lifted. */
    private void raiseHeldAnchor(double rise) {
        // Only cinematics and RETURN_NULL hold the boss at its anchor; other moves do not need
        // their anchor raised.
        if (currentMove != null && moveAnchor != null
                && (currentMove.cinematic() || currentMove == Move.RETURN_NULL)) {
            moveAnchor = moveAnchor.add(0, rise, 0);
        }
    }

    /** If stuck inside blocks (and not vanished), moves up to the first free
     * spot within 12 blocks. */
    private void unstick() {
        // deflate(0.1) ignores grazing contact. The search goes 1 to 12 blocks straight up and
        // stops at the first free spot.
        if (vanished || level().noCollision(this, getBoundingBox().deflate(0.1D))) return;
        for (int dy = 1; dy <= 12; dy++) {
            if (level().noCollision(this, getBoundingBox().move(0, dy, 0).deflate(0.1D))) {
                setPos(getX(), getY() + dy, getZ());
                raiseHeldAnchor(dy);
                fallDistance = 0;
                return;
            }
        }
    }

    /** Restores every erased block and discards all effects on removal. */
    @Override
    public void remove(Entity.RemovalReason reason) {
        if (level() instanceof ServerLevel serverLevel) {
            for (Map.Entry<BlockPos, Erasure> entry : erased.entrySet()) {
                // No restore flash during removal.
                restoreBlock(serverLevel, entry.getKey(), entry.getValue(), false);
            }
            erased.clear();
            for (Effect effect : effects) {
                effect.discard();
            }
            effects.clear();
            if (fx != null) {
                fx.clear();
            }
        }
        super.remove(reason);
    }

    // --- timed effects (hung off the ticker) ------------------------------

    private abstract static class Effect {
        /**
         * Incremented by tickEffects after each tick call, so an effect's first tick sees age 0.
         */
        int age;

        /** @param level the server level; returns true when the effect is finished */
        abstract boolean tick(ServerLevel level);

        void discard() {
        }
    }

    /** Ticks every running effect; iterates over a copy so effects may add new ones. */
    private void tickEffects(ServerLevel level) {
        // Ticking a copy lets effects add new ones safely; an effect added this tick starts
        // ticking on the next.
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

    /** A line of ground erasure, three blocks wide and three deep, that travels
     * one block per tick; it can curve toward a hunted target. */
    private final class EraseLine extends Effect {
        private final Vec3 origin;
        private final int length;
        private final LivingEntity hunt;
        /**
         * Entity ids already struck, so each victim is hit at most once per line.
         */
        private final Set<Integer> hit = new HashSet<>();
        private Vec3 dir;
        private Vec3 head;
        private double refY;

        EraseLine(Vec3 origin, Vec3 dir, int length, LivingEntity hunt) {
            this.origin = origin;
            this.dir = dir.normalize();
            this.length = length;
            this.hunt = hunt;
            // The head starts 1.5 blocks ahead and moves before erasing, so the first erased
            // column is 2.5 blocks from the origin.
            this.head = origin.add(this.dir.scale(1.5D));
            this.refY = origin.y;
        }

        @Override
        boolean tick(ServerLevel level) {
            // The line ends after length steps of one block each, or earlier at a tall step.
            if (age >= length) return true;
            // Curve toward the hunted target.
            if (hunt != null && hunt.isAlive() && age > 3) {
                // Steering starts after age 3. Each step turns 12% of the way toward the target,
                // and only while it is more than 1 block away horizontally.
                Vec3 want = horizontal(hunt.position().subtract(head));
                if (want.lengthSqr() > 1) {
                    dir = dir.add(want.normalize().subtract(dir).scale(0.12D)).normalize();
                }
            }
            head = head.add(dir);
            Vec3 p = head;
            Vec3 side = new Vec3(-dir.z, 0, dir.x);
            // Follow the terrain; a step up of more than 2.5 blocks ends the line.
            double gy = groundY(level, p.x, p.z, refY);
            // A rise of more than 2.5 blocks ends the line; drops are followed as far as the
            // ground scan reaches.
            if (gy - refY > 2.5D) return true;
            refY = gy;
            // The top layer returns 100 + 2 * age ticks after the step, so the far end stays open
            // longest. Step 10 restores at 120, and its lower layers at 114 and 117.
            int restoreAt = 100 + age * 2;
            for (int w = -1; w <= 1; w++) {
                Vec3 c = p.add(side.scale(w));
                BlockPos top = BlockPos.containing(c.x, gy - 0.5D, c.z);
                // The two lower layers come back first and silently.
                eraseBlock(level, top.below(2), restoreAt - 6, false);
                eraseBlock(level, top.below(), restoreAt - 3, false);
                eraseBlock(level, top, restoreAt, true);
            }
            level.sendParticles(ParticleTypes.SQUID_INK, p.x, gy - 0.5D, p.z, 6, 0.8, 0.3, 0.8, 0.04);
            if (age % 2 == 0) nfx().pixels(new Vec3(p.x, gy, p.z), 3, 1.6D, 7);
            if (age % 3 == 0) {
                level.playSound(null, BlockPos.containing(p), SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 1f, 0.5f);
            }
            for (LivingEntity victim : victims(
                    new AABB(p.x - 1.8D, gy - 3.5D, p.z - 1.8D, p.x + 1.8D, gy + 2.5D, p.z + 1.8D))) {
                // hit.add is false for a victim already struck by this line.
                if (!hit.add(victim.getId())) continue;
                if (strike(victim, 1.1F)) {
                    victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 2));
                    victim.setDeltaMovement(victim.getDeltaMovement().x * 0.3D, 0.2D, victim.getDeltaMovement().z * 0.3D);
                    victim.hurtMarked = true;
                }
            }
            return false;
        }
    }

    /** A telegraphed falling cube: a ground marker, then the cube lands, erases
     * the 3x3 under it and slams anyone beneath it down. Used for pointer marks
     * and UNDO. */
    private final class CubeDrop extends Effect {
        /**
         * Ticks of visible fall after the delay; the cube strikes once its age reaches delay +
         * FALL.
         */
        private static final int FALL = 3;
        private final Vec3 ground;
        private final float size;
        private final int delay;
        private final float multiplier;
        private final boolean ring;

        CubeDrop(Vec3 ground, float size, int delay, float multiplier, boolean ring) {
            this.ground = ground;
            this.size = size;
            this.delay = delay;
            this.multiplier = multiplier;
            this.ring = ring;
            nfx().fallingCube(ground, size, 7.0f, delay, FALL);
        }

        @Override
        boolean tick(ServerLevel level) {
            // The cube telegraphs until age reaches delay + FALL, then lands on that tick and
            // returns true, so each cube strikes exactly once.
            if (age < delay + FALL) {
                if (ring && age % 3 == 0) {
                    drawGroundRing(level, ground, size * 0.75D, WHITE_SMALL, 16);
                    tellParticles(level, ParticleTypes.SQUID_INK, ground.x, ground.y + 0.1D, ground.z,
                            2, size * 0.3D, 0, size * 0.3D, 0);
                }
                return false;
            }
            level.playSound(null, BlockPos.containing(ground), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.2f, 0.5f);
            level.playSound(null, BlockPos.containing(ground), SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.HOSTILE, 1.3f, 0.5f);
            nfx().cracks(ground, 7, 1.0D, 2.8D, 34);
            nfx().pixels(ground.add(0, 0.4D, 0), 10, 2.2D, 8);
            // The 3 x 3 surface under the cube is erased for 45 to 54 ticks.
            BlockPos center = BlockPos.containing(ground.x, ground.y - 0.5D, ground.z);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    eraseBlock(level, center.offset(dx, 0, dz), 45 + random.nextInt(10), true);
                }
            }
            // For a 2-block cube the reach is 1.5, giving a 3-wide box from 1 block below the
            // ground to 3 above.
            double reach = size * 0.5D + 0.5D;
            for (LivingEntity victim : victims(new AABB(ground.x - reach, ground.y - 1.0D, ground.z - reach,
                    ground.x + reach, ground.y + 3.0D, ground.z + reach))) {
                if (strike(victim, multiplier)) {
                    victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2));
                    victim.setDeltaMovement(victim.getDeltaMovement().x * 0.2D, -0.5D, victim.getDeltaMovement().z * 0.2D);
                    victim.hurtMarked = true;
                }
            }
            return true;
        }
    }

    /** Shows a 5x5 copy of the surrounding ground rising and dropping onto the
     * spot, then hits everyone under it at {@code impact}. */
    private final class PasteDrop extends Effect {
        /**
         * Rise time of the pasted visuals, subtracted from impact to get the hang time.
         */
        private static final int RISE = 14;
        private final BlockPos center;
        private final double topY;
        /**
         * Drives the impact's block particles; stays stone when the center block could not be
         * copied.
         */
        private BlockState sample = Blocks.STONE.defaultBlockState();
        private final int impact;

        PasteDrop(ServerLevel level, BlockPos near, int impact) {
            this.impact = impact;
            // Ground height under the target's column, found by scanning from the target's block
            // height.
            double gy = groundY(level, near.getX() + 0.5D, near.getZ() + 0.5D, near.getY());
            // Everything sits on the ground surface under the target.
            center = BlockPos.containing(near.getX() + 0.5D, gy - 0.5D, near.getZ() + 0.5D);
            topY = gy;
            // Hang time before the drop; blocks that can't be copied (air, block
            // entities, non-model shapes) show as black concrete.
            int hang = impact - PasteDrop.RISE - 5;
            // For impact 35 the hang time is 35 - 14 - 5 = 16. Each of the 25 columns samples its
            // own surface block.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos column = center.offset(dx, 0, dz);
                    double cy = groundY(level, column.getX() + 0.5D, column.getZ() + 0.5D, topY);
                    BlockPos block = BlockPos.containing(column.getX() + 0.5D, cy - 0.5D, column.getZ() + 0.5D);
                    BlockState state = level.getBlockState(block);
                    if (state.isAir() || state.hasBlockEntity()
                            || state.getRenderShape() != RenderShape.MODEL) {
                        state = Blocks.BLACK_CONCRETE.defaultBlockState();
                    } else if (dx == 0 && dz == 0) {
                        sample = state;
                    }
                    // The height argument is 7 plus the difference between the center and column
                    // surfaces.
                    nfx().pastedBlock(block, state, (float) (topY + 7.0D - cy), 14, hang, 5);
                }
            }
        }

        @Override
        boolean tick(ServerLevel level) {
            if (age < impact) {
                if (age % 3 == 0) {
                    for (int i = -2; i <= 2; i++) {
                        // Outline particles sit 3 cells out at 0.83 spacing, about 2.5 blocks from
                        // the center, tracing the edge of the 5 x 5 footprint.
                        for (int[] edge : new int[][]{{i, -3}, {i, 3}, {-3, i}, {3, i}}) {
                            double x = center.getX() + 0.5D + edge[0] * 0.83D;
                            double z = center.getZ() + 0.5D + edge[1] * 0.83D;
                            tellParticles(level, WHITE_SMALL, x, topY + 0.1D, z, 1, 0, 0, 0, 0);
                        }
                    }
                    tellParticles(level, ParticleTypes.SQUID_INK, center.getX() + 0.5D, topY + 0.1D,
                            center.getZ() + 0.5D, 4, 1.2D, 0, 1.2D, 0);
                }
                return false;
            }
            Vec3 c = new Vec3(center.getX() + 0.5D, topY, center.getZ() + 0.5D);
            pulse(1);
            level.playSound(null, center, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.6f, 0.4f);

            level.playSound(null, center, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.0f, 0.7f);
            level.sendParticles(new BlockParticleOption(
                            ParticleTypes.BLOCK, sample), c.x, c.y + 0.5D, c.z,
                    80, 1.5, 0.4, 1.5, 0.2);
            nfx().cracks(c, 10, 2.0D, 4.5D, 40);
            for (LivingEntity victim : victims(new AABB(c.x - 2.7D, c.y - 1.0D, c.z - 2.7D,
                    c.x + 2.7D, c.y + 4.0D, c.z + 2.7D))) {
                if (strike(victim, 1.8F)) {
                    victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2));
                    // Velocity is set straight down, cancelling any horizontal motion.
                    victim.setDeltaMovement(0, -0.6D, 0);
                    victim.hurtMarked = true;
                }
            }
            return true;
        }
    }

    /** A black block orb that homes in on its target and implodes on contact,
     * on hitting a block, or after 160 ticks. */
    private final class VoidOrb extends Effect {
        private final Display.BlockDisplay display;
        private final LivingEntity target;
        private Vec3 pos;
        private Vec3 vel;
        private boolean done;

        VoidOrb(Display.BlockDisplay display, Vec3 pos, LivingEntity target) {
            this.display = display;
            this.pos = pos;
            this.target = target;
            // Starts drifting upward at 0.15 per tick before homing begins.
            this.vel = new Vec3(0, 0.15D, 0);
        }

        @Override
        boolean tick(ServerLevel level) {
            if (done || display.isRemoved()) return true;
            // Homing speed is 0.34, 0.40 or 0.46 blocks per tick by phase.
            double speed = 0.34D + 0.06D * getPhase().ordinal();
            // Homing starts after age 6. Each tick the velocity moves 9% toward the desired one,
            // giving a wide turning arc.
            if (target != null && target.isAlive() && age > 6) {
                Vec3 want = target.position().add(0, target.getBbHeight() * 0.5D, 0)
                        .subtract(pos).normalize().scale(speed);
                vel = vel.add(want.subtract(vel).scale(0.09D));
            }
            pos = pos.add(vel);
            display.moveTo(pos.x, pos.y, pos.z, display.getYRot() + 13.0F,
                    Mth.wrapDegrees(display.getXRot() + 9.0F));
            level.sendParticles(ParticleTypes.SQUID_INK, pos.x, pos.y, pos.z, 2, 0.15, 0.15, 0.15, 0.01);
            if (age % 3 == 0) nfx().implodePixels(pos, 3, 1.4D, 5);
            if (age % 20 == 0) {
                level.playSound(null, BlockPos.containing(pos), SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE,
                        1.5f, 0.5f);
            }

            BlockPos cell = BlockPos.containing(pos);
            // The orb implodes inside any block with collision, or when any victim comes within
            // 1.2 blocks, not only its target.
            boolean blocked = !level.getBlockState(cell).getCollisionShape(level, cell).isEmpty();
            boolean touching = !victims(new AABB(pos, pos).inflate(1.2D)).isEmpty();
            if (!blocked && !touching && age < 160) return false;
            implode(level);
            return true;
        }

        /**
         * done is set first, so a later tick or discard does nothing more.
         */
        private void implode(ServerLevel level) {
            done = true;
            pulse(1);
            display.discard();
            level.playSound(null, BlockPos.containing(pos), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE,
                    1.2f, 1.2f);
            level.sendParticles(ParticleTypes.SQUID_INK, pos.x, pos.y, pos.z, 40, 0.1, 0.1, 0.1, 0.35);
            nfx().implodePixels(pos, 24, 4.0D, 6);
            nfx().pixels(pos, 16, 3.0D, 10);
            nfx().ring(new Vec3(pos.x, groundY(level, pos.x, pos.z, pos.y), pos.z),
                    5f, 0.3f, 6, NullFx.BLACK, 0.4f);

            // Damage reaches only within 3 blocks of each victim's middle. Everyone within 5 is
            // pulled in at 0.75, with at least 0.2 upward.
            for (LivingEntity victim : victims(new AABB(pos, pos).inflate(5.0D))) {
                Vec3 in = pos.subtract(victim.position().add(0, victim.getBbHeight() * 0.5D, 0));
                double dist = in.length();
                if (dist > 5.0D) continue;
                if (dist <= 3.0D) strike(victim, 1.3F);
                // Pulled into the implosion, not blasted away.
                Vec3 pull = dist < 0.1D ? Vec3.ZERO : in.normalize().scale(0.75D);
                victim.setDeltaMovement(pull.x, Math.max(0.2D, pull.y), pull.z);
                victim.hurtMarked = true;
            }

            // Erase a small sphere around the implosion; higher blocks come back sooner.
            BlockPos center = BlockPos.containing(pos);
            // Erases the cells of the 5 x 5 x 5 cube within squared distance 4.5 of the center.
            // Restore takes 80 to 99 ticks minus 3 per block above center, so a cell 2 blocks up
            // returns 6 ticks sooner.
            for (BlockPos p : BlockPos.betweenClosed(center.offset(-2, -2, -2), center.offset(2, 2, 2))) {
                if (p.distSqr(center) <= 4.5D) {
                    eraseBlock(level, p, 80 + random.nextInt(20) - (p.getY() - center.getY()) * 3, true);
                }
            }
        }

        @Override
        void discard() {
            done = true;
            display.discard();
        }
    }

    /** A grasping hand: a warning ring, then a black hand erupts from the
     * ground, grabs everyone near its center, binds them and drags them in
     * until it lets go. */
    private final class GraspHand extends Effect {
        /**
         * Warning for 24 ticks, grip at 30, release at 56; the effect ends at 66.
         */
        private static final int WARN = 24;
        private static final int GRIP = 30;
        private static final int RELEASE = 56;
        private static final double RADIUS = 1.7D;

        private final Vec3 at;
        /**
         * Ids of victims caught at the grip tick; only they are dragged and released.
         */
        private final Set<Integer> held = new HashSet<>();

        /**
         * The ground point is fixed at construction. The warning ring lasts WARN + 2 ticks.
         */
        GraspHand(Vec3 near) {
            ServerLevel level = (ServerLevel) NullEntity.this.level();
            this.at = new Vec3(near.x, groundY(level, near.x, near.z, near.y), near.z);
            nfx().staticRing(at, (float) RADIUS, WARN + 2, NullFx.BLACK, 0.2f);
        }

        @Override
        boolean tick(ServerLevel level) {
            if (age < WARN) {
                if (age % 2 == 0) {
                    tellParticles(level, ParticleTypes.SQUID_INK, at.x, at.y + 0.1D, at.z,
                            2, 0.6D, 0, 0.6D, 0.02D);
                }
                return false;
            }
            if (age == WARN) {
                level.playSound(null, BlockPos.containing(at),
                        SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 2f, 0.5f);
                level.sendParticles(ParticleTypes.SQUID_INK, at.x, at.y + 0.5D, at.z,
                        30, 0.8, 0.4, 0.8, 0.08);
                nfx().cracks(at, 8, 1.8D, 3.5D, 38);
                nfx().pixels(at.add(0, 0.3D, 0), 10, 2.0D, 8);
                // The palm rises out of the ground, holds, and sinks back.
                vfx().block(NullFx.BLACK, at, DisplayFx.Pose.box(
                        new Vector3f(0, -0.8f, 0), new Quaternionf(),
                        new Vector3f(3f, 0.5f, 3f))).key(1, DisplayFx.Pose.box(
                        new Vector3f(0, 0.1f, 0), new Quaternionf(),
                        new Vector3f(3f, 0.5f, 3f)), 4).key(32, DisplayFx.Pose.box(
                        new Vector3f(0, -0.8f, 0), new Quaternionf(),
                        new Vector3f(3f, 0.5f, 3f)), 8).life(GRIP + 12);
                // Five fingers: they rise open, curl shut, then sink.
                for (int i = 0; i < 5; i++) {
                    double angle = i * Math.PI * 2.0D / 5.0D;
                    Vector3f base = new Vector3f(
                            (float) (Math.cos(angle) * RADIUS), -0.6f,
                            (float) (Math.sin(angle) * RADIUS));
                    Vector3f out = new Vector3f(
                            (float) Math.cos(angle), 0, (float) Math.sin(angle));
                    Quaternionf open = DisplayFx.lookAlong(new Vector3f(out).mul(0.45f)
                            .add(0, 1f, 0));
                    Quaternionf closed = DisplayFx.lookAlong(new Vector3f(out).mul(-0.9f)
                            .add(0, 1f, 0));
                    vfx().block(NullFx.BLACK, at, DisplayFx.Pose.bar(base, open, 0.5f, 0.5f, 0.1f))
                            .key(1, DisplayFx.Pose.bar(base, open, 0.5f, 0.5f, 3.6f), 4)
                            // The curl, landing with the grab.
                            .key(6, DisplayFx.Pose.bar(base, closed, 0.55f, 0.55f, 3f), 3)
                            .key(32, DisplayFx.Pose.bar(base, closed, 0.55f, 0.55f, 0f), 8)
                            .life(GRIP + 12);
                }
            }
            // The box is 1.7 blocks wide each way while the check allows 2.0, so a victim counts
            // when inside the box and within 2 blocks horizontally.
            if (age == GRIP) {
                level.playSound(null, BlockPos.containing(at),
                        SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.HOSTILE, 1.5f, 0.6f);
                for (LivingEntity victim : victims(new AABB(at.x - RADIUS, at.y - 1.0D, at.z - RADIUS,
                        at.x + RADIUS, at.y + 3.0D, at.z + RADIUS))) {
                    if (horizontal(victim.position().subtract(at)).length() <= 2.0D) {
                        held.add(victim.getId());
                        // The grip hit is a 0.8 strike; BOUND follows for the 26 ticks until
                        // release.
                        strike(victim, 0.8F);
                        // Bound for the whole grip.
                        victim.addEffect(new MobEffectInstance(ModEffects.BOUND,
                                RELEASE - GRIP, 0, false, false, true));
                    }
                }
            }
            if (age > GRIP && age < RELEASE) {
                for (LivingEntity victim : victims(new AABB(at, at).inflate(3.0D))) {
                    if (!held.contains(victim.getId())) continue;
                    // Held victims are dragged toward the hand's center.
                    victim.teleportTo(Mth.lerp(0.4D, victim.getX(), at.x), victim.getY(),
                            Mth.lerp(0.4D, victim.getZ(), at.z));
                    // Between grip and release, held victims are pulled 40% of the way to the
                    // center each tick and hit again at 0.5 on ages 40 and 50.
                    if ((age - GRIP) % 10 == 0) {
                        strike(victim, 0.5F);
                        level.sendParticles(ParticleTypes.SQUID_INK, victim.getX(), victim.getY() + 1.0D,
                                victim.getZ(), 6, 0.3, 0.4, 0.3, 0.02);
                    }
                }
            }
            if (age == RELEASE) {
                // Only held victims still within 3 blocks lose BOUND here; others keep it until it
                // expires.
                for (LivingEntity victim : victims(new AABB(at, at).inflate(3.0D))) {
                    if (held.contains(victim.getId())) victim.removeEffect(ModEffects.BOUND);
                }
            }
            return age >= RELEASE + 10;
        }
    }

    /**
     * Builds the display from NBT: a cleanup tag, the block state, a transformation that centers a
     * cube of the given scale on the position, and full brightness. Returns null if the entity
     * cannot be created.
     */
    private static Display.BlockDisplay spawnBlockDisplay(ServerLevel level, BlockState state, Vec3 at, float scale) {
        Display.BlockDisplay display = EntityType.BLOCK_DISPLAY.create(level);
        if (display == null) return null;
        CompoundTag tag = new CompoundTag();
        tag.put("Tags", FxCleanup.tagList()); // cleanup marker
        tag.put("block_state", NbtUtils.writeBlockState(state));

        CompoundTag transformation = new CompoundTag();
        // Translation by minus half the scale centers the cube on the entity position.
        transformation.put("translation", floatList(-scale / 2, -scale / 2, -scale / 2));
        transformation.put("scale", floatList(scale, scale, scale));
        // Identity quaternions, in x, y, z, w order.
        transformation.put("left_rotation", floatList(0, 0, 0, 1));
        transformation.put("right_rotation", floatList(0, 0, 0, 1));
        tag.put("transformation", transformation);

        CompoundTag brightness = new CompoundTag();
        brightness.putInt("block", 15);
        brightness.putInt("sky", 15);
        tag.put("brightness", brightness);

        display.load(tag);
        display.moveTo(at.x, at.y, at.z, 0f, 0f);
        level.addFreshEntity(display);
        return display;
    }

    private static ListTag floatList(float... values) {
        ListTag list = new ListTag();
        for (float value : values) {
            list.add(FloatTag.valueOf(value));
        }
        return list;
    }

    // --- helpers -----------------------------------------------------------

    /** Horizontal unit vector for a yaw; yaw 0 is south, i.e. +Z. */
    private static Vec3 facing(double yawDegrees) {
        // Yaw 0 faces +Z and yaw 90 gives (-1, 0, 0).
        double yaw = Math.toRadians(yawDegrees);
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    private Vec3 forward() {
        return facing(getYRot());
    }

    /**
     * Rotates forward a quarter turn: facing +Z gives (-1, 0, 0).
     */
    private Vec3 right() {
        Vec3 forward = forward();
        return new Vec3(-forward.z, 0, forward.x);
    }

    private static Vec3 horizontal(Vec3 v) {
        return new Vec3(v.x, 0, v.z);
    }

    private void faceTowards(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // atan2(dz, dx) - 90 matches facing(): a target due +Z gives atan2(1, 0) = 90 degrees, so
        // yaw 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
        getLookControl().setLookAt(target, 30f, 30f);
    }

    /**
     * Replaces velocity with a forward push and a 0.1 hop.
     */
    private void lunge(double speed) {
        Vec3 forward = forward();
        setDeltaMovement(forward.x * speed, 0.1D, forward.z * speed);
        hasImpulse = true;
    }

    /** Smoothed per-tick movement of the target, used to lead aimed attacks. */
    private void trackTargetVelocity(LivingEntity target) {
        Vec3 now = target.position();
        if (lastTargetPos != null) {
            Vec3 delta = now.subtract(lastTargetPos);
            // Jumps of more than two blocks are teleports, not velocity.
            if (delta.lengthSqr() > 4.0D) delta = Vec3.ZERO;
            // Exponential smoothing, 60% old and 40% new. A target moving 0.3 blocks per tick from
            // rest reads 0.12, then 0.192, then 0.235.
            targetVelocity = targetVelocity.scale(0.6D).add(delta.scale(0.4D));
        }
        lastTargetPos = now;
    }

    /**
     * Excludes the boss itself, dead entities, spectators and every NullEntity, so several Nulls
     * never hit each other.
     */
    private List<LivingEntity> victims(AABB area) {
        return level().getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != this && entity.isAlive()
                        && !entity.isSpectator() && !(entity instanceof NullEntity));
    }

    private boolean strike(LivingEntity victim, float multiplier) {
        // Damage is the current ATTACK_DAMAGE value, including modifiers such as the phase's
        // Strength, times the multiplier.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier;
        boolean hurt = victim.hurt(damageSources().mobAttack(this), damage);
        // Only landed hits are reported to CombatFlow.
        if (hurt) flow.hit(victim);
        return hurt;
    }

    private void knock(LivingEntity victim, Vec3 direction, double strength, double lift) {
        Vec3 push = horizontal(direction);
        // A near-zero direction gives no horizontal push, only the lift. The push replaces the
        // victim's velocity.
        push = push.lengthSqr() < 1.0E-4 ? Vec3.ZERO : push.normalize().scale(strength);
        victim.setDeltaMovement(push.x, lift, push.z);
        victim.hurtMarked = true;
    }

    /**
     * The cone reaches the range plus half the victim's width, measured horizontally. Victims
     * within 0.8 blocks are hit at any angle. The cosine of a 60-degree half angle gives a minimum
     * dot of 0.5.
     */
    private List<LivingEntity> coneStrike(double range, double halfAngleDeg, float multiplier,
                                          double knockback, double lift) {
        Vec3 forward = forward();
        double minDot = Math.cos(Math.toRadians(halfAngleDeg));
        List<LivingEntity> hurt = new ArrayList<>();
        for (LivingEntity victim : victims(getBoundingBox().inflate(range, 1.5D, range))) {
            Vec3 to = horizontal(victim.position().subtract(position()));
            double dist = to.length();
            if (dist > range + victim.getBbWidth() * 0.5D) continue;
            if (dist > 0.8D && to.normalize().dot(forward) < minDot) continue;
            if (strike(victim, multiplier)) {
                knock(victim, dist > 1.0E-3 ? to : forward, knockback, lift);
                hurt.add(victim);
            }
        }
        return hurt;
    }

    /** Force-sends particles to every player within 64 blocks, so telegraphs
     * show regardless of particle settings. */
    private static void tellParticles(ServerLevel level, ParticleOptions particle,
                                      double x, double y, double z, int count,
                                      double dx, double dy, double dz, double speed) {
        // Sends with the force flag to each player within 64 blocks (4096 squared).
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(x, y, z) < 64 * 64) {
                level.sendParticles(player, particle, true, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    private void drawGroundRing(ServerLevel level, Vec3 center, double radius,
                                ParticleOptions particle, int points) {
        for (int i = 0; i < points; i++) {
            double angle = i * Math.PI * 2.0D / points;
            tellParticles(level, particle, center.x + Math.cos(angle) * radius,
                    center.y + 0.15D, center.z + Math.sin(angle) * radius, 1, 0, 0, 0, 0);
        }
    }

    /** The surface height under (x,z) near {@code refY}: scanning down from three
     * blocks above, the top of the first solid block with open space above it;
     * {@code refY} if none is found within ten blocks. */
    private double groundY(ServerLevel level, double x, double z, double refY) {
        // Scans from floor(refY) + 3 down to floor(refY) - 7, 11 cells. With refY 64.2 and a solid
        // block at 63 under open air, it returns 64.0.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int top = Mth.floor(refY) + 3;
        boolean aboveOpen = true;
        // The first scanned cell counts as having open space above it even if the block above is
        // solid.
        for (int y = top; y >= top - 10; y--) {
            cursor.set(Mth.floor(x), y, Mth.floor(z));
            boolean solid = !level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty();
            if (solid && aboveOpen) return y + 1.0D;
            aboveOpen = !solid;
        }
        return refY;
    }

    // --- damage handling ---------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Checks run in order: self-damage, cinematic, vanished, guard, projectile pass-through,
        // then finisher scaling.
        if (source.getEntity() == this) {
            return false;
        }
        // Unstoppable sources bypass all of Null's defenses.
        boolean bypass = isUnstoppable(source);
        // Uninterruptible while a cinematic move is running.
        if (currentMove != null && currentMove.cinematic() && !bypass) {
            return false;
        }
        // Untouchable while fully vanished.
        if (vanished && !bypass) {
            return false;
        }
        // The guard check runs without the bypass flag.
        if (guardBlocks(source)) {
            return false; // Guarding
        }
        // Some projectiles pass through harmlessly.
        if (level() instanceof ServerLevel serverLevel
                && source.getDirectEntity() instanceof Projectile
                && !bypass && random.nextFloat() < PROJECTILE_PASS_CHANCE) {
            // Ink marks the pass-through; about 30% of non-unstoppable projectile hits do nothing.
            serverLevel.sendParticles(ParticleTypes.SQUID_INK, getX(), getY() + 1.0D, getZ(),
                    10, 0.2, 0.5, 0.2, 0.02);
            return false;
        }
        // A finishing blow during BROKEN starts the execution.
        Player finisher =
                bypass ? null : execution.finisher(source, currentMove == Move.BROKEN, moveTick);
        if (finisher != null) {
            // Finishing blows use the execution's damage. Other hits during BROKEN or EXECUTED
            // deal 1.5x.
            amount = execution.finishingDamage(amount);
        } else if (currentMove == Move.BROKEN || currentMove == Move.EXECUTED) {
            // Ordinary hits deal extra damage while broken.
            amount *= 1.5f;
        }
        boolean hurt = super.hurt(source, amount);
        // The execution starts only if the blow landed, the boss survived it and the boss is still
        // BROKEN. finishMove clears the held broken pose before EXECUTED starts.
        if (hurt && finisher != null && currentMove == Move.BROKEN && !isDeadOrDying()
                && level() instanceof ServerLevel serverLevel) {
            finishMove(serverLevel);
            execution.begin(finisher);
            startMove(Move.EXECUTED, getTarget());
        }
        return hurt;
    }

    /** Ink and black dust on a guarded hit; white specks and a sound when
     * {@code extras} is set. */
    @Override
    protected void playGuardFx(ServerLevel level, Vec3 at, boolean extras) {
        // Always ink and black dust; the extras add white specks and a high-pitched sound.
        level.sendParticles(ParticleTypes.SQUID_INK, at.x, at.y, at.z, 6, 0.12, 0.12, 0.12, 0.02);
        level.sendParticles(BLACK, at.x, at.y, at.z, 4, 0.15, 0.15, 0.15, 0);
        if (extras) {
            level.sendParticles(WHITE_SMALL, at.x, at.y, at.z, 3, 0.2, 0.2, 0.2, 0);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 0.6f,
                    1.8f + random.nextFloat() * 0.2f);
        }
    }

    @Override
    protected boolean isDisplacingPlayers() {
        // Moves that shove players on purpose; the flight watch ignores airtime while one runs.
        return currentMove == Move.COLLAPSE || currentMove == Move.NULL_POINTER
                || currentMove == Move.VOID_ORB || currentMove == Move.UNDO;
    }

    // --- flight and gear checks -------------------------------------------

    /** Counts ticks the target spends airborne without falling (ignoring water,
     * lava, climbing, riding, slow falling, levitation, and our own
     * displacement); after {@value #FLIGHT_SUSPICION_THRESHOLD} ticks, punishes
     * the flight. */
    private void tickFlightWatch(ServerPlayer target) {
        // Water, lava, ladders, vehicles, slow falling and levitation never count as flight.
        boolean airborne = !target.onGround()
                && !target.isInWater() && !target.isInLava()
                && !target.onClimbable()
                && target.getVehicle() == null
                && !target.hasEffect(MobEffects.SLOW_FALLING)
                && !target.hasEffect(MobEffects.LEVITATION);
        // A fallDistance of at most 0.05 means the target is not falling. Pinned SIGKILL hostages
        // never accumulate suspicion.
        if (airborne && !isDisplacingPlayers() && !sigkillPinned.containsKey(target)
                && target.fallDistance <= 0.05f) {
            flightSuspicionTicks++;
        } else {
            flightSuspicionTicks = 0;
        }
        // The counter is reset on punishment, so a second one needs another 30 ticks and the
        // cooldown to run out.
        if (flightSuspicionTicks >= FLIGHT_SUSPICION_THRESHOLD
                && flightAbilityCooldown <= 0) {
            flightSuspicionTicks = 0;
            flightAbilityCooldown = FLIGHT_ABILITY_COOLDOWN;
            punishFlight(target);
        }
    }

    /** Binds a target wielding infinity gear, on cooldown. */
    private void tickGearWatch(ServerPlayer target) {
        // Checked every tick the target is a survival player; the cooldown limits bindings to one
        // per 220 ticks.
        if (gearAbilityCooldown <= 0
                && AvaritiaCompat.isWieldingInfinityGear(target)) {
            gearAbilityCooldown = GEAR_ABILITY_COOLDOWN;
            punishInfinityGear(target);
        }
    }

    /**
     * Turns off ability flight, slams the target down at -1.4, gives Weakness II for 5 seconds,
     * and GROUNDED with an infinite duration that only onFightEndedFor removes.
     */
    private void punishFlight(ServerPlayer target) {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        anim("point");
        serverLevel.playSound(null, blockPosition(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1f, 1.4f);
        nfx().pixels(target.position().add(0, 1.0D, 0), 14, 2.0D, 8);
        target.sendSystemMessage(Component.translatable("message.legendarybosses.null.no_fly." + random.nextInt(TAUNT_LINE_COUNT)));

        if (target.getAbilities().flying) {
            target.getAbilities().flying = false;
            target.onUpdateAbilities();
        }
        target.setDeltaMovement(target.getDeltaMovement().x * 0.3D, -1.4D,
                target.getDeltaMovement().z * 0.3D);
        target.hurtMarked = true;
        target.fallDistance = 0;
        target.addEffect(new MobEffectInstance(ModEffects.GROUNDED, Integer.MAX_VALUE, 0));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1));
    }

    /**
     * Binds for BOUND_DURATION and taunts; the gear itself is not touched.
     */
    private void punishInfinityGear(ServerPlayer target) {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        anim("point");
        serverLevel.playSound(null, blockPosition(),
                SoundEvents.CONDUIT_DEACTIVATE, SoundSource.HOSTILE, 0.8f, 0.7f);
        serverLevel.sendParticles(ParticleTypes.SQUID_INK, target.getX(),
                target.getY() + 1.0D, target.getZ(), 25, 0.4, 0.6, 0.4, 0.01);
        target.sendSystemMessage(Component.translatable("message.legendarybosses.null.gear." + random.nextInt(TAUNT_LINE_COUNT)));
        target.addEffect(new MobEffectInstance(ModEffects.BOUND, BOUND_DURATION, 0));
    }

    @Override
    protected void onFightEndedFor(ServerPlayer player) {
        // Clears every lasting effect the fight can leave on a player.
        player.removeEffect(ModEffects.GROUNDED);
        player.removeEffect(ModEffects.BOUND);
        player.removeEffect(ModEffects.ERASED);
    }
}
