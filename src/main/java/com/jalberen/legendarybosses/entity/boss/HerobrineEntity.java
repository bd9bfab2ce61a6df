/*
 * Runs the Herobrine boss fight as a server-side state machine driven from aiStep, while the
 * client side only smooths the synced flight tilt and wing spread. When no move is running,
 * chooseMove draws a weighted move and startMove records it. tickCurrentMove then calls that
 * move's tick method once per tick until the method returns true, and finishMove tears the move
 * down, sets the recovery delay and sometimes chains into the next move. Health thresholds queue a
 * PHASE_SHIFT: reaching phase 1 chains into the skull barrage, and reaching phase 2 chains into
 * Equality, whose end chains into the Sky Hunt. Queued Effect objects, temporary obsidian and the
 * pincer walls are ticked and cleaned up alongside the moves. hurt and die step in to handle
 * guarding, clashes, counters, Equality damage, executions and a death cinematic that ends the
 * death itself.
 */
package com.jalberen.legendarybosses.entity.boss;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.BedrockSkull;
import com.jalberen.legendarybosses.entity.fx.FxCleanup;
import com.jalberen.legendarybosses.entity.fx.HerobrineFx;
import com.jalberen.legendarybosses.event.EqualityHandler;
import com.jalberen.legendarybosses.registry.ModEffects;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModItems;
import com.jalberen.legendarybosses.util.AvaritiaCompat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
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
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.armortrim.TrimMaterials;
import net.minecraft.world.item.armortrim.TrimPatterns;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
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

/**
 * Combines GeckoLib animation with the cinematic hooks. All combat decisions run on the server in
 * aiStep, hurt and die; tick only does client-side smoothing of the synced flight values.
 */
public class HerobrineEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

    /** A queued effect, ticked until it finishes. */
    private abstract static class Effect {
        /**
         * Ticks this effect has run. tickEffects increments it after each tick call, so an effect
         * sees 0 on its first tick.
         */
        int age;
        /** @return true once the effect has finished. */
        abstract boolean tick(ServerLevel level);
        /**
         * Does nothing by default. Effects that own a display entity override it so that the
         * entity is removed when the effect is dropped.
         */
        void discard() {}
    }

    // ── Animation ──
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The ordinal is what gets synced in DATA_PHASE, saved, compared with Move.minPhase and passed
     * to HerobrineFx as the colour index.
     */
    public enum Phase {
        BASE,
        PHASE_1,
        PHASE_2
    }

    // ── Synced data ──
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(HerobrineEntity.class, EntityDataSerializers.INT);
    /**
     * Holds one of FLIGHT_NONE, FLIGHT_GLIDE or FLIGHT_FOLDED. The client tick reads it to choose
     * the wing-spread target.
     */
    private static final EntityDataAccessor<Byte> DATA_FLIGHT =
            SynchedEntityData.defineId(HerobrineEntity.class, EntityDataSerializers.BYTE);
    /** Glide roll, smoothed on the client into the flight tilt. */
    private static final EntityDataAccessor<Float> DATA_FLIGHT_TILT =
            SynchedEntityData.defineId(HerobrineEntity.class, EntityDataSerializers.FLOAT);
    /** Encoded pulse: {@code seq*4 + kind}. */
    private static final EntityDataAccessor<Integer> DATA_PULSE =
            SynchedEntityData.defineId(HerobrineEntity.class, EntityDataSerializers.INT);
    /** A cinematic is playing. */
    private static final EntityDataAccessor<Boolean> DATA_CINEMA =
            SynchedEntityData.defineId(HerobrineEntity.class, EntityDataSerializers.BOOLEAN);

    // ── Flight look (synced driver + client smoothing) ──
    public static final byte FLIGHT_NONE = 0;   // normal look
    /**
     * Only FLIGHT_GLIDE drives the wing spread towards 1 and enables velocity-based tilt in
     * updateFlightTilt.
     */
    public static final byte FLIGHT_GLIDE = 1;  // wings spread
    public static final byte FLIGHT_FOLDED = 2; // wings folded

    /**
     * Returned by getPhaseTexture for every phase; the phases differ only in gear and colours.
     */
    private static final ResourceLocation TEXTURE_BASE =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/herobrine.png");

    /**
     * Compared against getHealth()/getMaxHealth(). With the default 8100 max health, phase 1
     * starts at 5346 HP or less.
     */
    private static final float PHASE_1_HEALTH_FRACTION = 0.66f;
    /**
     * With 8100 max health, phase 2 starts at 2673 HP or less.
     */
    private static final float PHASE_2_HEALTH_FRACTION = 0.33f;
    /**
     * In phase 2 a target at or below a quarter of its max health, within EXECUTION's 6-block
     * range, is executed ahead of any weighted draw.
     */
    private static final float EXECUTE_TARGET_HEALTH_FRACTION = 0.25f;
    private static final float CLAW_PARRY_CHANCE = 0.15f;
    /**
     * Consecutive suspicious airborne ticks of the target (1.5 seconds) before punishFlight fires.
     */
    private static final int FLIGHT_SUSPICION_THRESHOLD = 30;
    /**
     * Ticks between flight punishments, counted down in aiStep.
     */
    private static final int FLIGHT_ABILITY_COOLDOWN = 200;
    /**
     * Integer.MAX_VALUE makes GROUNDED last until it is removed, which onFightEndedFor does.
     */
    private static final int GROUNDED_DURATION = Integer.MAX_VALUE;
    /**
     * Ticks between gear punishments, counted down in aiStep.
     */
    private static final int GEAR_ABILITY_COOLDOWN = 220;
    /**
     * Length in ticks of the BOUND effect that punishInfinityGear applies.
     */
    private static final int BOUND_DURATION = 160;
    /**
     * Number of taunt message variants; the message keys end in a random suffix from 0 to 2.
     */
    private static final int TAUNT_LINE_COUNT = 3;

    private boolean playedEntrance;
    /** The director is holding the boss in place. */
    private boolean directorHold;

    // ── Airborne moments ──
    private int flightSuspicionTicks;
    /**
     * Counted down in aiStep. While it is above zero, tickFlightWatch keeps counting ticks but
     * does not punish.
     */
    private int flightAbilityCooldown;
    /**
     * While above zero, tickGearWatch skips its check entirely.
     */
    private int gearAbilityCooldown;

    /**
     * Constructor arguments are: minimum phase ordinal, minimum and maximum distance to the
     * target, cooldown in ticks, draw weight, and display-name key. For example, CRESCENT needs
     * phase 0, a target 5 to 26 blocks away, and has a 110-tick cooldown and weight 6. chooseMove
     * never draws moves with weight 0; those start from the execution check, hurt, the director or
     * a chain in finishMove.
     */
    private enum Move {
        SLASH_COMBO    (0, 0, 4.5, 30, 10, null),
        SHADOW_STEP    (0, 14, 64, 60, 12, null),
        PHANTOM_RUSH   (0, 3, 16, 160, 6, "phantom_rush"),
        SHOCKWAVE      (0, 0, 12, 180, 5, "shockwave"),
        RISING_DRAGON  (0, 0, 10, 200, 5, "rising_dragon"),
        CRESCENT       (0, 5, 26, 110, 6, "crescent"),
        PINCER         (0, 3, 18, 240, 4, "pincer"),
        FISSURE        (1, 3, 22, 170, 5, "fissure"),
        SHARD_STORM    (1, 5, 28, 200, 5, "shard_storm"),
        METEOR_RAIN    (2, 0, 40, 360, 4, "meteor_rain"),
        JUDGMENT       (2, 0, 30, 700, 3, "judgment"),
        DUEL           (1, 2, 22, 620, 3, "duel"),
        EXECUTION      (2, 0, 6, 300, 0, "execution"),
        SKY_HUNT       (2, 0, 0, 0, 0, "sky_hunt"),
        EQUALITY       (2, 0, 0, 0, 0, "equality"),
        COUNTER        (0, 0, 0, 100, 0, "counter"),
        PHASE_SHIFT    (0, 0, 0, 0, 0, null),
        DEATH          (0, 0, 0, 0, 0, null),
        BROKEN         (0, 0, 0, 0, 0, null),
        EXECUTED       (0, 0, 0, 0, 0, null);

        /**
         * Compared against getPhase().ordinal(), so FISSURE (1) first becomes available in
         * PHASE_1.
         */
        final int minPhase;
        /**
         * chooseMove rejects a move when the target is nearer than minRange or farther than
         * maxRange; both bounds are inclusive.
         */
        final double minRange;
        final double maxRange;
        /**
         * startMove writes this into moveCooldowns, so the cooldown is counted from the start of
         * the move, not its end.
         */
        final int cooldown;
        /** Selection weight. */
        final int weight;
        /** Display-name key, null if the move has none. */
        final String nameKey;

        /**
         * Stores the table row unchanged; no field is derived.
         */
        Move(int minPhase, double minRange, double maxRange, int cooldown, int weight, String nameKey) {
            this.minPhase = minPhase;
            this.minRange = minRange;
            this.maxRange = maxRange;
            this.cooldown = cooldown;
            this.weight = weight;
            this.nameKey = nameKey;
        }
    }

    /** Per-move cooldowns. */
    private final EnumMap<Move, Integer> moveCooldowns = new EnumMap<>(Move.class);

    /**
     * Null means idle. aiStep only calls chooseMove while it is null, and most of the boss's state
     * checks test it.
     */
    private Move currentMove;
    /**
     * Set by every startMove. chooseMove drops it from the candidates when at least one other
     * candidate remains.
     */
    private Move lastMove;

    /** Recent-move history, see CombatFlow. */
    private final CombatFlow flow = new CombatFlow();

    /**
     * Five passes of 16 ticks each, so the dashing stage covers duel ticks 0 to 79. From tick 80,
     * hurt can trigger the clash.
     */
    private static final int DUEL_DASHES = 5;
    private static final int DUEL_DASH_TICKS = 16;
    /**
     * Within each pass, ticks 0 to 9 are the planted windup and tick 10 is the blink-slash.
     */
    private static final int DUEL_WARN = 10;
    /**
     * The boss blinks to a point 6.5 blocks on one side of the target and slashes to 6.5 blocks on
     * the other, a 13-block line.
     */
    private static final double DUEL_REACH = 6.5;
    /**
     * Length of the final stand-off (ticks 80 to 101) during which a player melee hit causes the
     * clash; the slam lands at tick 102.
     */
    private static final int DUEL_CLASH = 22;
    /**
     * Horizontal radius of the slam that ends a duel without a clash.
     */
    private static final double DUEL_SLAM_RADIUS = 3.2;

    /** Role of a move in the combat flow; NONE for moves without one. */
    private static CombatFlow.Role role(Move move) {
        // A null move maps to NONE, so finishMove and chooseMove can pass any move, including none
        // at all.
        if (move == null) return CombatFlow.Role.NONE;
        // The same role feeds both the weight shaping in chooseMove and the recovery time in
        // finishMove. Moves mapped to NONE only get the neutral treatment that CombatFlow gives
        // that role.
        return switch (move) {
            case SLASH_COMBO -> CombatFlow.Role.COMBO;
            case SHADOW_STEP -> CombatFlow.Role.CLOSER;
            case PHANTOM_RUSH, SHOCKWAVE, RISING_DRAGON, COUNTER -> CombatFlow.Role.STRIKE;
            case CRESCENT, PINCER, FISSURE, SHARD_STORM -> CombatFlow.Role.RANGED;
            case METEOR_RAIN, JUDGMENT, DUEL, EXECUTION -> CombatFlow.Role.HEAVY;
            default -> CombatFlow.Role.NONE;
        };
    }

    /**
     * Handles the broken and executed window: finisher detection in hurt, the opening in
     * tickBroken, the stepped sequence in tickExecuted, and the window length read from
     * tier.window.
     */
    private final LegendExecution execution = new LegendExecution(this, LegendExecution.Tier.HEROBRINE);

    /** Endpoints of the duel's clash line. */
    private final Vec3[] duelLine = new Vec3[2];

    /**
     * Horizontal angle in radians from the target to the start of the current pass. The first
     * value is taken from the boss's side of the target.
     */
    private double duelAngle;

    /**
     * Set by hurt when a player melee hit lands in the duel's final stand-off; read by tickDuel on
     * the next tick.
     */
    private boolean clashed;

    /**
     * Set when the clash ends the duel, so that finishMove chains straight into BROKEN.
     */
    private boolean duelBroke;

    /** Sequence number encoded into the pulse. */
    private int pulseSeq;

    /**
     * Ticks since the current move started. It is passed to the tick method as k or t, and is only
     * advanced when that move is still current after its tick.
     */
    private int moveTick;
    private LivingEntity moveTarget;
    /**
     * -1 until Shockwave or Rising Dragon detects its landing; then it holds the landing tick,
     * from which later steps are timed. startMove resets it.
     */
    private int markerTick = -1;
    /**
     * A fixed point chosen by a move at its start (Judgment centre, duel slam spot, death anchor),
     * so the move does not drift as the boss moves.
     */
    private Vec3 moveAnchor;
    /**
     * Counts down only while the boss is idle with a live target. The initial 40 delays the first
     * move by two seconds.
     */
    private int recoveryTicks = 40;
    /**
     * The phase that phaseBurst applies partway through PHASE_SHIFT. While it is set, threshold
     * checks are skipped and the boss counts as performing a move.
     */
    private Phase pendingPhase;
    /**
     * The shards of the current Shard Storm, indexed in throw order. They are also in effects,
     * which moves them; this list only decides which one is thrown next.
     */
    private final List<Shard> moveShards = new ArrayList<>();
    /**
     * Effects ticked once per aiStep in insertion order, through a copy so that ticks may add to
     * the list.
     */
    private final List<Effect> effects = new ArrayList<>();

    /**
     * expireTick is measured against the entity's own tickCount, so the lifetime is counted in
     * boss ticks.
     */
    private record TempBlock(BlockPos pos, int expireTick) {}

    /**
     * Only obsidian that placeTempBlock actually put into air is listed here, so clean-up never
     * removes pre-existing blocks.
     */
    private final List<TempBlock> tempBlocks = new ArrayList<>();

    // ── Equality ──
    private static final EntityDataAccessor<Boolean> DATA_EQUALITY =
            SynchedEntityData.defineId(HerobrineEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Public reach of the Equality effect. startEquality uses the same 64 blocks, squared to 4096,
     * on the horizontal distance.
     */
    public static final double EQUALITY_RANGE = 64.0;
    /**
     * Base damage for a player's direct melee hit during Equality; it is also the boss's own
     * strike base while Equality is active.
     */
    private static final float EQUAL_SWORD_DAMAGE = 8f;
    /**
     * Flat damage for any other player-caused hit during Equality, before kit-armor reduction.
     */
    private static final float EQUAL_OTHER_DAMAGE = 4f;

    /**
     * Index-paired with EqualityHandler.KIT_ARMOR: applyPhaseLook puts KIT_ARMOR[i] into
     * KIT_SLOTS[i], so the two arrays must list matching slots in the same order.
     */
    private static final EquipmentSlot[] KIT_SLOTS = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS,
            EquipmentSlot.CHEST, EquipmentSlot.HEAD
    };
    /**
     * Equality lasts 70 HP of boss health per fighter. For example, 3 fighters give 210 HP, unless
     * the share cap below is smaller.
     */
    private static final float EQUALITY_HEALTH_PER_FIGHTER = 70f;
    /**
     * Caps the Equality health span at 40% of the health when it starts. At 400 HP, solo gives
     * min(70, 160) = 70.
     */
    private static final float EQUALITY_MAX_HEALTH_SHARE = 0.4f;
    /**
     * The only moves chooseMove may draw while Equality is active.
     */
    private static final Set<Move> EQUAL_MOVES = EnumSet.of(
            Move.SLASH_COMBO, Move.SHADOW_STEP, Move.PHANTOM_RUSH, Move.RISING_DRAGON,
            Move.CRESCENT, Move.EXECUTION, Move.COUNTER);
    /** Health at which the equality fight ends ({@code <0} = none active). */
    private float equalityEndHealth = -1f;
    /**
     * True only while takeHit runs an Equality-converted hit through the base class; the finally
     * block resets it.
     */
    private boolean takingEqualHit;
    /** Last seen target position, for the velocity estimate. */
    private Vec3 lastTargetPos;
    /** Estimated target velocity. */
    private Vec3 targetVelocity = Vec3.ZERO;

    // ── Barrage ──
    private static final int BARRAGE_RISE_TICKS = 20;       // ramp duration
    /**
     * Length of the firing window after the rise. Volleys fire at firing ticks 0, 10, …, 200,
     * which is 21 volleys.
     */
    private static final int BARRAGE_DURATION_TICKS = 200;  // 10 s hover window
    /**
     * Firing ticks between volleys. Charge flares are drawn every 3 ticks and scale with the
     * position inside each 10-tick cycle.
     */
    private static final int BARRAGE_VOLLEY_INTERVAL = 10;  // 0.5 s between volleys
    /**
     * fireVolley makes the third skull dangerous on every volley whose index modulo 4 equals 3, so
     * volleys 3, 7, 11, 15 and 19.
     */
    private static final int BARRAGE_BLUE_SKULL_EVERY = 4;  // every Nth shot is blue
    /**
     * Upper limit on how far the barrage hover rises above the starting height.
     */
    private static final double BARRAGE_HEIGHT = 12.0;
    /**
     * Per-tick acceleration given to every barrage skull.
     */
    private static final double SKULL_ACCELERATION = 0.12;
    /**
     * Starting speed of each skull; the lead time in fireWitherSkull assumes 1.8 blocks per tick.
     */
    private static final double SKULL_LAUNCH_SPEED = 1.2;
    /**
     * While true, aiStep runs tickBarrage instead of any move, and threshold checks, counters and
     * the combat goal all stand down.
     */
    private boolean inBarrage;
    /**
     * Ticks since the barrage started. The first 20 are the rise; the rest are firing ticks.
     */
    private int barrageTicks;
    /**
     * Number of volleys fired so far; it decides which volleys carry a dangerous skull.
     */
    private int barrageVolleyIndex;
    /**
     * The height where the barrage started; the rise interpolates from it and endBarrage teleports
     * the boss back to it.
     */
    private double barrageStartY;
    /**
     * The target height of the rise, computed once at the start from the free headroom.
     */
    private double barrageHoverY;

    // ── Pincer ──
    private static final float PINCER_DAMAGE = 40f;
    /**
     * The walls start 4 columns either side of the centre and close by one column per step.
     */
    private static final int PINCER_START_OFFSET = 4;
    /**
     * Each wall spans columns -3 to 3 along the line direction, seven columns wide.
     */
    private static final int PINCER_HALF_LENGTH = 3;
    /**
     * Each wall column is three blocks tall, counted up from the ground base found by
     * pincerColumnBase.
     */
    private static final int PINCER_HEIGHT = 3;
    /**
     * Ticks the walls stand at offset 4 before the first step. The full sequence is 12 + 4 + 4
     * ticks to the crush at offset 1, then 20 ticks of holding, 40 ticks in all.
     */
    private static final int PINCER_WARNING_TICKS = 12;
    private static final int PINCER_STEP_TICKS = 4;
    private static final int PINCER_HOLD_TICKS = 20;
    /**
     * IDLE means there are no walls. WARNING and CLOSING step the walls inward, and HOLDING keeps
     * the closed walls until endPincer.
     */
    private enum PincerStage { IDLE, WARNING, CLOSING, HOLDING }
    /**
     * Advanced by tickPincer on every aiStep, independently of currentMove, so the trap outlives
     * the 16-tick PINCER move.
     */
    private PincerStage pincerStage = PincerStage.IDLE;
    /**
     * Countdown to the next stage step, decremented before each check.
     */
    private int pincerTicks;
    /**
     * Current distance, in columns, from the centre to each wall along the closing direction; the
     * crush happens when it reaches 1.
     */
    private int pincerOffset;
    /**
     * The target's block when the pincer was cast; all walls and victim checks are measured from
     * it.
     */
    private BlockPos pincerCenter;
    /**
     * The axis along which the walls move towards each other. It is always EAST or SOUTH; the
     * negative side comes from multiplying by -1.
     */
    private Direction pincerCloseDir;
    /**
     * The axis the walls span, always perpendicular to pincerCloseDir.
     */
    private Direction pincerLineDir;
    /**
     * Every obsidian block placed for the current wall position. Clearing it before each step
     * keeps only the newest pair of walls standing.
     */
    private final List<BlockPos> pincerBlocks = new ArrayList<>();

    // ── Judgment ──
    /** Channel duration. */
    private static final int JUDGMENT_CHANNEL_TICKS = 70;
    /**
     * Radius of the Judgment warning zone. The strike itself hits within 8.5 blocks.
     */
    private static final double JUDGMENT_RADIUS = 8.0;
    /**
     * Only victims between 1.5 and 22 blocks from the Judgment centre are pulled.
     */
    private static final double JUDGMENT_PULL_RANGE = 22.0;

    // ── Counter ──
    private int counterCooldown;

    // ── Flight animation smoothing (partial-tick lerped) ──
    private float flightTilt;
    /**
     * Values from the previous client tick, kept so that the renderer can interpolate with the
     * partial tick.
     */
    private float flightTiltO;
    private float wingSpread;
    /**
     * Moves towards 1 while gliding and towards 0 otherwise, on the client only.
     */
    private float wingSpreadO;

    /**
     * Equips the base gear at once, so a freshly created boss already holds the void blade before
     * any phase data arrives.
     */
    public HerobrineEntity(EntityType<? extends HerobrineEntity> type, Level level) {
        super(type, level);
        applyPhaseLook(Phase.BASE);
    }

    /**
     * 8100 max health is what the phase fractions apply to; knockback resistance 1.0 means
     * ordinary knockback does not move the boss.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return AbstractLegendBoss.createBaseAttributes()
                .add(Attributes.MAX_HEALTH, 8100.0)
                .add(Attributes.ATTACK_DAMAGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.4)
                .add(Attributes.ARMOR, 75.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defines every synced value with its idle default; getPhase and isEqualityActive read
        // these before any server update arrives.
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE, Phase.BASE.ordinal());
        builder.define(DATA_EQUALITY, false);
        builder.define(DATA_FLIGHT, FLIGHT_NONE);
        builder.define(DATA_FLIGHT_TILT, 0f);
        builder.define(DATA_PULSE, 0);
        builder.define(DATA_CINEMA, false);
    }

    @Override
    public int getPulse() { return entityData.get(DATA_PULSE); }

    @Override
    public boolean isCinematic() { return entityData.get(DATA_CINEMA); }

    /** Publishes a new pulse of the given kind. */
    private void pulse(int kind) {
        // The sequence makes each published value differ from the last. For example, seq 5 with
        // kind 1 gives 21 and the next kind-1 pulse gives 25, so repeated pulses of the same kind
        // still register as a change.
        pulseSeq++;
        entityData.set(DATA_PULSE, pulseSeq * 4 + kind);
    }

    /**
     * Writes only when the value changes, so callers may call it every tick without causing
     * resyncs.
     */
    private void cinema(boolean on) {
        if (isCinematic() != on) entityData.set(DATA_CINEMA, on);
    }

    @Override
    public void tick() {
        // The server does nothing more here; combat runs in aiStep.
        super.tick();
        if (!level().isClientSide) return;
        flightTiltO = flightTilt;
        // Exponential smoothing towards the synced tilt. From 0 towards -60 it goes -24, then
        // -38.4, and so on.
        flightTilt += (entityData.get(DATA_FLIGHT_TILT) - flightTilt) * 0.4f;
        wingSpreadO = wingSpread;
        // Example: when gliding starts, the spread goes 0.3, 0.51, 0.657 and approaches 1.
        float targetSpread = getFlightLook() == FLIGHT_GLIDE ? 1f : 0f;
        wingSpread += (targetSpread - wingSpread) * 0.3f;
    }

    public byte getFlightLook() { return entityData.get(DATA_FLIGHT); }

    public float getFlightTilt(float partialTick) {
        // Interpolates between the last two client ticks so that the tilt renders smoothly between
        // game ticks.
        return Mth.lerp(partialTick, flightTiltO, flightTilt);
    }

    public float getWingSpread(float partialTick) {
        return Mth.lerp(partialTick, wingSpreadO, wingSpread);
    }

    @Override
    protected void registerGoals() {
        // The combat goal at priority 1 claims MOVE and LOOK, so while it runs the stroll and look
        // goals cannot take over.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new CombatGoal());
        // Wandering is allowed only when there is no target at all.
        goalSelector.addGoal(2, new WaterAvoidingRandomStrollGoal(this, 0.8) {
            @Override
            public boolean canUse() {
                return getTarget() == null && super.canUse();
            }
        });
        goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 16f));
        // A hurt-by target beats the nearest-player pick. The true flag requires the player to be
        // visible.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public int barPhase() {
        return getPhase().ordinal();
    }

    public Phase getPhase() {
        // Clamps the synced ordinal, so an out-of-range value such as 7 reads as PHASE_2 instead
        // of throwing.
        int ordinal = Mth.clamp(entityData.get(DATA_PHASE), 0, Phase.values().length - 1);
        return Phase.values()[ordinal];
    }

    @Override
    public void directorHold(boolean hold) {
        // While held, aiStep never calls chooseMove and the combat goal stands down. Holding also
        // marks the entrance as played so that the burst does not fire later.
        directorHold = hold;
        if (hold) {
            playedEntrance = true;
            getNavigation().stop();
        }
    }

    @Override
    public void directorMove(String name) {
        // Scripted moves replace whatever is running.
        if (currentMove != null && level() instanceof ServerLevel serverLevel) finishMove(serverLevel);
        // Move.valueOf throws IllegalArgumentException for a name that is not a constant. The move
        // bypasses the range, phase and cooldown checks but still sets its cooldown.
        startMove(Move.valueOf(name), getTarget());
    }

    public void directorPhase(Phase phase) {
        setPhase(phase);
    }

    /**
     * True whenever any move runs, including scripted, chained and cinematic ones.
     */
    public boolean directorBusy() { return currentMove != null; }

    /** The showcase board: every move with a weight or a display name. */
    private static final List<ShowcaseMove> SHOWCASE_MOVES = Arrays.stream(Move.values())
            .filter(m -> m.weight > 0 || m.nameKey != null)
            .map(m -> new ShowcaseMove(m.name(),
                    m.nameKey != null ? m.nameKey : m.name().toLowerCase(Locale.ROOT),
                    m.minPhase))
            .toList();

    /**
     * The list is built once when the class loads: every move with a positive weight or a name
     * key. COUNTER is included through its key; PHASE_SHIFT, DEATH, BROKEN and EXECUTED are left
     * out. Moves without a key, such as SHADOW_STEP, fall back to their lowercase name.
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

    /**
     * The health fraction at which the next phase begins, or 0 in the last phase, where nothing
     * follows.
     */
    @Override
    protected float showcaseNextPhaseHealth() {
        return switch (getPhase()) {
            case BASE -> PHASE_1_HEALTH_FRACTION;
            case PHASE_1 -> PHASE_2_HEALTH_FRACTION;
            case PHASE_2 -> 0f;
        };
    }

    @Override
    protected boolean isPerformingMove() {
        // Counts the barrage and a pending phase as performing, even though neither sets
        // currentMove.
        return currentMove != null || inBarrage || pendingPhase != null;
    }

    @Override
    public boolean showcaseLocked() {
        // Locked during the phase-shift and death cinematics, the barrage and any pending phase;
        // ordinary moves do not lock.
        return currentMove == Move.PHASE_SHIFT || currentMove == Move.DEATH || inBarrage || pendingPhase != null;
    }

    @Override
    protected boolean inDeathCinematic() {
        return currentMove == Move.DEATH;
    }

    @Override
    protected ParticleOptions departureParticle() {
        // Departure particles use the current phase's dust colour.
        return phaseDust(1.6f);
    }

    private void setPhase(Phase phase) {
        // The ordinal is synced first, so the gear that applyPhaseLook equips matches what clients
        // will read.
        entityData.set(DATA_PHASE, phase.ordinal());
        applyPhaseLook(phase);
    }

    // ── Gear ──
    private void applyPhaseLook(Phase phase) {
        // Gear is rebuilt from scratch each time: weapon and armor by phase first, then the
        // Equality kit overrides it if Equality is active. The order matters, because the kit must
        // win.
        Item weapon = switch (phase) {
            case BASE -> ModItems.HEROBRINE_VOID_BLADE.get();
            case PHASE_1 -> ModItems.HEROBRINE_RUNE_GREATSWORD.get();
            case PHASE_2 -> ModItems.HEROBRINE_CRIMSON_GREATSWORD.get();
        };
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(weapon));

        boolean armored = phase != Phase.BASE;
        boolean crimson = phase == Phase.PHASE_2;
        // The head slot is always emptied in normal phases; only the Equality kit can fill it.
        setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.CHEST, armored ? phaseArmor(Items.NETHERITE_CHESTPLATE, crimson) : ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.LEGS, armored ? phaseArmor(Items.NETHERITE_LEGGINGS, crimson) : ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.FEET, armored ? phaseArmor(Items.NETHERITE_BOOTS, crimson) : ItemStack.EMPTY);

        // During equality the boss wears the statless equality kit instead.
        if (isEqualityActive()) {
            setItemSlot(EquipmentSlot.MAINHAND,
                    statless(EqualityHandler.KIT_SWORD));
            // Loops over the length of KIT_ARMOR and indexes KIT_SLOTS with the same counter, so
            // KIT_SLOTS must have at least that many entries.
            for (int i = 0; i < EqualityHandler.KIT_ARMOR.length; i++) {
                setItemSlot(KIT_SLOTS[i],
                        statless(EqualityHandler.KIT_ARMOR[i]));
            }
        }
        // A drop chance of zero on every slot means no gear swapped in by phases, Equality or the
        // Sky Hunt mace ever drops.
        for (var slot : EquipmentSlot.values()) {
            setDropChance(slot, 0f);
        }

        // The boss-bar colour follows the phase: white, purple, red.
        setBossBarColor(switch (phase) {
            case BASE -> BossEvent.BossBarColor.WHITE;
            case PHASE_1 -> BossEvent.BossBarColor.PURPLE;
            case PHASE_2 -> BossEvent.BossBarColor.RED;
        });
    }

    /** Netherite armor reskinned with a vanilla trim pattern + material;
     *  the trim is skipped if the registries are unavailable. */
    private ItemStack phaseArmor(Item item, boolean crimson) {
        // Starts from a statless item, so the armor changes only the look, never the boss's
        // defence.
        ItemStack stack = statless(item);
        try {
            var access = level().registryAccess();
            // registryOrThrow throws IllegalStateException when a registry is missing; the catch
            // below covers exactly that case.
            var patterns = access.registryOrThrow(Registries.TRIM_PATTERN);
            var materials = access.registryOrThrow(Registries.TRIM_MATERIAL);
            // Phase 2 uses the silence pattern with redstone; phase 1 uses rib with amethyst.
            var pattern = patterns.getHolder(crimson ? TrimPatterns.SILENCE : TrimPatterns.RIB);
            var material = materials.getHolder(crimson ? TrimMaterials.REDSTONE : TrimMaterials.AMETHYST);
            // The trim is applied only when both holders resolve; otherwise the armor stays plain.
            if (pattern.isPresent() && material.isPresent()) {
                stack.set(DataComponents.TRIM,
                        new ArmorTrim(material.get(), pattern.get()));
            }
        } catch (IllegalStateException ignored) {
            // Registries unavailable: leave the armor untrimmed.
        }
        // Phase 2 armor always shows the enchantment glint, whether or not the trim was applied.
        if (crimson) stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return stack;
    }

    private static ItemStack statless(Item item) {
        // Clearing the attribute modifiers means the held or worn item adds no damage or armor, so
        // the boss's numbers come only from createAttributes and effects.
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS,
                ItemAttributeModifiers.EMPTY);
        return stack;
    }

    public ResourceLocation getPhaseTexture() {
        return TEXTURE_BASE;
    }

    @Override
    protected LBConfig.Boss bossConfig() {
        return LBConfig.HEROBRINE;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saves the ordinal; readAdditionalSaveData clamps it back into range.
        tag.putInt("HerobrinePhase", getPhase().ordinal());
        tag.putBoolean("PlayedEntrance", playedEntrance);
        // Saves -1 when no Equality fight is running; a value of 0 or more restores one on load.
        tag.putFloat("EqualityEndHealth", equalityEndHealth);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A stored end health restores an equality fight that was underway.
        equalityEndHealth = tag.contains("EqualityEndHealth") ? tag.getFloat("EqualityEndHealth") : -1f;
        // The Equality flag is set before setPhase below, so applyPhaseLook sees it and equips the
        // kit for a restored Equality fight.
        entityData.set(DATA_EQUALITY, equalityEndHealth >= 0);
        if (tag.contains("HerobrinePhase")) {
            setPhase(Phase.values()[Mth.clamp(tag.getInt("HerobrinePhase"), 0, Phase.values().length - 1)]);
        }
        // A saved true prevents the entrance burst from replaying when the chunk reloads.
        playedEntrance = tag.getBoolean("PlayedEntrance");
    }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Returning false means no fall damage from leaps, dives, blinks or the barrage drop.
        return false;
    }

    // --- Sky hunt: taunt, take flight, circle the target, then dive and
    // smash down from above, boosting with fireworks along the way ---
    private enum SkyStage {TAUNT, ASCEND, CIRCLE, APEX, DIVE, GROUNDED, REBOUND}

    // Triggerable one-shot action animations; the held ones are stopped in finishMove.
    private static final String[] ACTION_ANIMS = {
            "windup", "cast", "slash_right", "slash_left", "rising_slash", "spin", "slash_wide", "slash_wide_back",
            "counter", "dragon_ready", "rising_dragon", "dragon_dive", "land_heavy", "leap", "stomp",
            "slam_raise", "ground_punch", "clap", "lift", "throw", "channel", "volley", "call_down", "slam_down",
            "roar", "grab", "execute_slam", "dash", "dash_right", "dash_left", "death",
            "glide", "mace_raise", "broken", "executed"};
    /**
     * finishMove stops all of these, so a pose that holds (channel, glide and so on) never
     * outlasts the move that started it.
     */
    private static final String[] HELD_ANIMS = {
            "channel", "volley", "windup", "dragon_ready", "rising_dragon", "dragon_dive", "leap",
            "slam_raise", "lift", "grab", "glide", "mace_raise", "broken", "executed"};

    // locomotion loops
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.herobrine.idle");
    /**
     * Locomotion loops chosen by movementPredicate on the movement controller.
     */
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.herobrine.walk");
    private static final RawAnimation COMBAT_IDLE = RawAnimation.begin().thenLoop("animation.herobrine.combat_idle");
    private static final RawAnimation STALK = RawAnimation.begin().thenLoop("animation.herobrine.stalk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.herobrine.run");
    private static final RawAnimation GUARD = RawAnimation.begin().thenLoop("animation.herobrine.guard");

    // ---- sky hunt tuning ----
    private static final int SKY_TAUNT_TICKS = 50;
    /**
     * Not read by tickSkyHunt, which uses its own tick limits of 530 and 850.
     */
    private static final int SKY_HUNT_TICKS = 650;
    /**
     * Highest cruise height above the target during circling; cruiseY may give less under a
     * ceiling, but at least 3.
     */
    private static final double SKY_MAX_HEIGHT = 16.0;
    /**
     * The final lap cruises 5 blocks higher, which allows a longer dive and so a harder smash.
     */
    private static final double SKY_FINAL_EXTRA_HEIGHT = 5.0;
    /**
     * Radius in blocks of the orbit around the target during CIRCLE.
     */
    private static final double SKY_ORBIT_RADIUS = 8.0;
    /**
     * Hit radius of a normal or combo smash, and the radius of its warning zone.
     */
    private static final double SKY_SMASH_RADIUS = 3.5;
    /**
     * Hit radius of the final smash.
     */
    private static final double SKY_FINAL_SMASH_RADIUS = 5.5;
    /**
     * Ticks between firework boosts while circling; other boosts reset the timer.
     */
    private static final int SKY_ROCKET_INTERVAL = 22;
    /**
     * Cruise height used for combo laps, lower than a normal lap so the boss bounces back faster.
     */
    private static final double SKY_COMBO_HEIGHT = 10.0;
    /**
     * Apex length of combo laps, much shorter than the 13 ticks of a normal apex.
     */
    private static final int SKY_COMBO_APEX = 6;
    /**
     * Null outside the Sky Hunt; endSkyHunt clears it.
     */
    private SkyStage skyStage;
    /**
     * Ticks within the current stage; setSkyStage resets it to 0.
     */
    private int skyStageTick;
    /**
     * Where the current dive aims and where its warning zone is drawn.
     */
    private Vec3 skyAim;
    /**
     * The height that ASCEND, CIRCLE and combo rebounds climb to, recomputed by cruiseY for each
     * lap.
     */
    private double skyCruiseY;
    /** Sky Hunt state. */
    private double skyDiveStartY;
    /**
     * Current angle in radians around the target, advanced by 0.1 per tick in orbitDir's sign, so
     * a full lap takes about 63 ticks.
     */
    private double skyOrbitAngle;

    /**
     * The GeckoLib instance cache, created once per entity.
     */
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }
    /**
     * Uses the entity tick count as the animation clock.
     */
    public double getTick(Object animatable) { return this.tickCount; }

    /**
     * The action controller's name, "action", is what anim() and every stopTriggeredAnim call
     * target.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // full-body locomotion, chosen by aggression and speed
        controllers.add(new AnimationController<>(this, "movement", 5, this::movementPredicate));
        // triggerable action animations
        ActionController<HerobrineEntity> action = new ActionController<>(this);
        // Each short name maps to the asset animation "animation.herobrine." + name; anim()
        // triggers it by the short name.
        for (String name : ACTION_ANIMS) {
            action.triggerableAnim(name, RawAnimation.begin().thenPlay("animation.herobrine." + name));
        }
        // The guard loop is a separate controller, so it can play while action animations are
        // triggered.
        controllers.add(action);
        // guard pose, looped while guarding
        controllers.add(ActionController.loopWhile(this, "guard", GUARD, this::isGuarding));
    }

    /**
     * Outside combat the boss walks or idles. In combat, standing still gives the combat idle, and
     * moving gives RUN when limb swing exceeds 0.9, otherwise STALK.
     */
    private PlayState movementPredicate(AnimationState<HerobrineEntity> state) {
        if (!isAggressive()) return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        if (!state.isMoving()) return state.setAndContinue(COMBAT_IDLE);
        return state.setAndContinue(state.getLimbSwingAmount() > 0.9F ? RUN : STALK);
    }

    /**
     * All triggered actions go through the "action" controller.
     */
    private void anim(String name) { this.triggerAnim("action", name); }

    /**
     * The base class's periodic ability hook does nothing here; moves drive all combat.
     */
    @Override
    protected int getAbilityInterval() { return 100; }

    @Override
    protected void performSpecialAbility() {
        // moves drive all combat
    }

    @Override
    public void aiStep() {
        // Runs only on the server and only while the boss is alive, so none of the state below
        // changes on clients or during vanilla death.
        super.aiStep();
        if (!(level() instanceof ServerLevel level) || isDeadOrDying()) return;

        // The entrance plays on the first living server tick, unless the director's hold or a
        // loaded save already marked it as played.
        if (!playedEntrance) {
            playedEntrance = true;
            playEntrance(level);
        }

        LivingEntity target = getTarget();
        // Velocity is updated before any move runs, so this tick's aims use fresh data.
        if (target != null) trackTargetVelocity(target);
        setAggressive(target != null && target.isAlive());
        // Restores gravity whenever neither a move nor the barrage is running, so no-gravity never
        // outlasts the flight that set it.
        if (!inBarrage && currentMove == null && isNoGravity()) setNoGravity(false);

        // Effects, temporary blocks and the pincer advance every tick, independently of the
        // current move, so they keep going after their move has finished.
        tickEffects(level);
        tickTempBlocks(level);
        tickPincer();
        // Every stored cooldown drops by one per tick and stops at zero.
        moveCooldowns.replaceAll((move, ticks) -> Math.max(0, ticks - 1));
        if (counterCooldown > 0) counterCooldown--;
        if (flightAbilityCooldown > 0) flightAbilityCooldown--;
        if (gearAbilityCooldown > 0) gearAbilityCooldown--;
        // Checked before the move dispatch, so a threshold crossed this tick begins the phase
        // shift right away.
        checkPhaseThresholds();
        // Equality ends when health reaches the stored end value; during the death cinematic
        // beginDeathCinematic ends it without an announcement.
        if (isEqualityActive() && currentMove != Move.DEATH && getHealth() <= equalityEndHealth) {
            endEquality(level, true);
        }

        // At most one of barrage, move or new choice runs per tick. The barrage has priority
        // because it runs without a currentMove.
        if (inBarrage) {
            tickBarrage();
        } else if (currentMove != null) {
            tickCurrentMove(level);
        } else if (!directorHold && target != null && target.isAlive() && --recoveryTicks <= 0) {
            chooseMove(target);
        }

        // Flight and gear checks apply only to a survival-mode player target. Any other target
        // resets the suspicion count, so it never carries over to a new target.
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
        /**
         * +1 or -1. It sets the side of the strafe and of the dash-sidestep.
         */
        private int strafeDir = 1;
        /**
         * Counts down to the next flip of strafeDir, reset to 30–79 ticks.
         */
        private int strafeTimer;
        /**
         * Counts down to the next dash-sidestep. The first comes after 60 ticks, then every
         * 50–109.
         */
        private int sidestepTimer = 60;

        /**
         * Claims MOVE and LOOK so that the stroll and look-at-player goals are blocked while it
         * runs.
         */
        CombatGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        /**
         * Steps aside whenever a move, the barrage or the director's hold is active, so moves get
         * full control of movement.
         */
        @Override public boolean canUse() {
            LivingEntity target = getTarget();
            return target != null && target.isAlive() && currentMove == null && !inBarrage && !directorHold;
        }

        /**
         * Uses the same test each tick, so the goal ends on the tick a move starts.
         */
        @Override public boolean canContinueToUse() { return canUse(); }

        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override public void stop() {
            // Clears both pathing and strafing, so leftover input does not drag the boss around
            // during a move.
            getNavigation().stop();
            getMoveControl().strafe(0, 0);
        }

        @Override public void tick() {
            LivingEntity target = getTarget();
            if (target == null) return;
            double dist = distanceTo(target);
            // Turns the look toward the target while circling.
            getLookControl().setLookAt(target, 30, 30);

            // circle sideways, flipping direction now and then
            if (--strafeTimer <= 0) {
                strafeDir = -strafeDir;
                strafeTimer = 30 + random.nextInt(50);
            }

            // Far away (over 9 blocks) or blocked from view, the boss paths straight to the target
            // at 1.2 speed instead of circling.
            if (dist > 9.0 || !hasLineOfSight(target)) {
                getNavigation().moveTo(target, 1.2);
                return;
            }
            getNavigation().stop();
            // Closes in at 0.8 when farther than 6.5 blocks, backs off at -0.7 when nearer than 3,
            // and creeps at 0.15 in between, which holds a spacing of about 3 to 6.5 blocks.
            float forward = dist > 6.5 ? 0.8F : (dist < 3.0 ? -0.7F : 0.15F);
            getMoveControl().strafe(forward, strafeDir * 0.75F);
            lookAt(target, 30, 30);

            // Occasional dash-sidestep instead of a walk.
            if (--sidestepTimer <= 0 && onGround() && level() instanceof ServerLevel serverLevel) {
                // The dash only fires on the ground and on the server.
                sidestepTimer = 50 + random.nextInt(60);
                // Impulse 1.1 to the right or left; the effect line is drawn 1.8 times that long,
                // about 2 blocks.
                Vec3 side = right().scale(strafeDir * 1.1);
                Vec3 from = position();
                // Overwrites the velocity, with 0.25 of lift so the dash clears small bumps.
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
        // Order matters: an in-range execution in phase 2 takes priority; otherwise each move is
        // filtered, the last move is excluded if possible, and one candidate is drawn with weights
        // shaped by the combat flow.
        double dist = distanceTo(target);
        Phase phase = getPhase();
        // The fraction of max health is used; for example 5 of 20 HP is 0.25, which qualifies for
        // the execution.
        float targetHp = target.getHealth() / target.getMaxHealth();

        // Phase 2: execute a low-health target in range
        if (phase == Phase.PHASE_2 && cooldown(Move.EXECUTION) == 0
                && dist < Move.EXECUTION.maxRange && targetHp <= EXECUTE_TARGET_HEALTH_FRACTION) {
            // Takes priority over the weighted draw even if lastMove was EXECUTION; only its
            // cooldown holds it back.
            startMove(Move.EXECUTION, target);
            return;
        }

        // Filters each move in turn: positive weight, phase unlocked, cooldown done, distance
        // inside its range, allowed during Equality, no pincer already running, and line of sight
        // for projectile moves.
        List<Move> candidates = new ArrayList<>();
        int totalWeight = 0;
        for (Move move : Move.values()) {
            if (move.weight <= 0) continue;
            if (phase.ordinal() < move.minPhase) continue;
            if (cooldown(move) > 0) continue;
            if (dist < move.minRange || dist > move.maxRange) continue;
            // Equality restricts him to the listed moves.
            if (isEqualityActive() && !EQUAL_MOVES.contains(move)) continue;
            // Only one pincer may exist at once, because it keeps its walls in a single set of
            // fields.
            if (move == Move.PINCER && pincerStage != PincerStage.IDLE) continue;
            // Crescent and Shard Storm need a clear line of sight.
            if ((move == Move.CRESCENT || move == Move.SHARD_STORM) && !hasLineOfSight(target)) continue;
            candidates.add(move);
            totalWeight += move.weight;
        }
        // Never repeat the last move unless it's the only option.
        if (candidates.size() > 1 && candidates.remove(lastMove)) totalWeight -= lastMove.weight;
        // No valid move: try again after 5 idle ticks instead of waiting a full recovery.
        if (candidates.isEmpty()) {
            recoveryTicks = 5;
            return;
        }

        // Role-aware draw using the combat flow's shaped weights.
        int[] weights = new int[candidates.size()];
        // flow.weigh turns each base weight into a weight shaped by role and spacing. The draw
        // then needs a positive sum, because nextInt requires a positive bound.
        int sum = 0;
        for (int i = 0; i < weights.length; i++) {
            Move move = candidates.get(i);
            weights[i] = flow.weigh(move.weight, role(move), dist, Move.SLASH_COMBO.maxRange);
            sum += weights[i];
        }
        // Cumulative draw. With weights 6 and 4, a roll of 7 gives 7-6 = 1, still not below zero,
        // then 1-4 is negative, so the second move is picked.
        int roll = random.nextInt(sum);
        for (int i = 0; i < weights.length; i++) {
            roll -= weights[i];
            if (roll < 0) {
                startMove(candidates.get(i), target);
                return;
            }
        }
    }

    /**
     * Moves never started have no entry and read as ready.
     */
    private int cooldown(Move move) {
        return moveCooldowns.getOrDefault(move, 0);
    }

    // ---- move execution: shared scaffolds ----

    private void startMove(Move move, LivingEntity target) {
        // Resets all per-move scratch state. markerTick and moveAnchor must be cleared here
        // because later moves test them for "not yet set".
        currentMove = move;
        lastMove = move;
        moveTick = 0;
        moveTarget = target;
        markerTick = -1;
        moveAnchor = null;
        // The cooldown starts when the move starts, so a long move has partly cooled down by the
        // time it ends.
        moveCooldowns.put(move, move.cooldown);
        // Tells the combat flow that a move began against this target; strike later reports hits
        // with flow.hit.
        flow.start(target);
        // Stops pathing and strafing left over from the combat goal, so the move's own motion is
        // not mixed with it.
        getNavigation().stop();
        getMoveControl().strafe(0, 0);
        // Only moves with a name key are announced, and only when the config option is on.
        if (move.nameKey != null && LBConfig.SHOW_MOVE_NAMES.get()) announce(move.nameKey);
    }

    private void announce(String nameKey) {
        // The announcement colour follows the phase: aqua, light purple, dark red.
        ChatFormatting color = switch (getPhase()) {
            case BASE -> ChatFormatting.AQUA;
            case PHASE_1 -> ChatFormatting.LIGHT_PURPLE;
            case PHASE_2 -> ChatFormatting.DARK_RED;
        };
        // Wraps the translated move name in guillemets, bold and in the phase colour.
        Component text = Component.literal("« ")
                .append(Component.translatable("move.legendarybosses.herobrine." + nameKey))
                .append(" »").withStyle(color, ChatFormatting.BOLD);
        // Shown on the action bar of every player tracking the boss bar.
        for (ServerPlayer player : getBossBarPlayers()) player.displayClientMessage(text, true);
    }

    /** Drives the current move one tick and tears it down on completion, or as soon as its
     *  target dies or leaves. */
    private void tickCurrentMove(ServerLevel level) {
        // Uses the target captured at startMove, not getTarget(), so a retarget mid-move does not
        // redirect it.
        LivingEntity target = moveTarget;
        // These moves keep running without a target.
        if (currentMove != Move.PHASE_SHIFT && currentMove != Move.DEATH
                && currentMove != Move.EQUALITY && currentMove != Move.BROKEN
                && currentMove != Move.EXECUTED
                && (target == null || !target.isAlive() || target.isRemoved())) {
            // An aborted Judgment also cancels its queued effects, so the zone and vortex do not
            // linger.
            if (currentMove == Move.JUDGMENT) HerobrineFx.cancel(level, this);
            finishMove(level);
            return;
        }
        // Saves the move and tick before dispatch, so a handover inside the tick can be detected
        // below.
        Move running = currentMove;
        int k = moveTick;
        // Each tick method receives the tick index and returns true on its last tick.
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
        // moveTick is advanced only after the tick method ran, so each method sees 0 on its first
        // call.
        moveTick++;
        // finishMove runs on the same tick the move reports done, so its recovery and chains take
        // effect at once.
        if (done) finishMove(level);
    }

    private void finishMove(ServerLevel level) {
        // currentMove is cleared before anything else, so a move chained below through startMove
        // becomes the new current move.
        Move finished = currentMove;
        currentMove = null;
        // Only the Sky Hunt needs gear and flight visuals restored.
        if (finished == Move.SKY_HUNT) endSkyHunt();
        for (String held : HELD_ANIMS) stopTriggeredAnim("action", held);
        // The barrage keeps no-gravity while it runs, even when it was started from here.
        if (!inBarrage) setNoGravity(false);
        // Clears fall distance built up in flight or leaps, so landing after the move deals no
        // fall damage.
        fallDistance = 0;
        // Shards still held are launched at a live target, otherwise shattered.
        for (Shard shard : moveShards) {
            // Only shards still orbiting are handled; shards in flight keep flying and meteors
            // keep falling through effects.
            if (shard.mode == 0) {
                if (moveTarget != null && moveTarget.isAlive()) shard.launchAt(moveTarget);
                else shard.shatter(level);
            }
        }
        // The list is emptied, but the shards stay in effects and finish on their own.
        moveShards.clear();
        LivingEntity foe = getTarget();
        // Recovery depends on the finished move's role, the phase and the spacing.
        recoveryTicks = flow.finish(role(finished), switch (getPhase()) {
            case BASE -> 26;
            case PHASE_1 -> 18;
            case PHASE_2 -> 12;
        }, foe != null ? distanceTo(foe) : Double.MAX_VALUE, Move.SLASH_COMBO.maxRange);
        // phaseBurst already applied the new phase, so getPhase() here reports the phase just
        // entered: PHASE_1 goes into the barrage, PHASE_2 into Equality.
        if (finished == Move.PHASE_SHIFT) {
            if (getPhase() == Phase.PHASE_1) {
                startBedrockBarrage(level);
            } else if (getPhase() == Phase.PHASE_2) {
                startMove(Move.EQUALITY, getTarget());
            }
        }
        // Turned off after every move, so no cinematic flag survives the move that set it.
        cinema(false);
        // Closes the execution sequence after the executed stagger ends.
        if (finished == Move.EXECUTED) execution.end();
        // A broken duel is followed by the broken stagger.
        if (finished == Move.DUEL && duelBroke && !isDeadOrDying()) {
            // Cleared before the chain, so the next duel starts without a stale flag.
            duelBroke = false;
            startMove(Move.BROKEN, getTarget());
        }
    }

    private boolean tickDuel(ServerLevel level, LivingEntity target, int k) {
        // Timeline: ticks 0–79 are five passes of 16 ticks each; from tick 80 the boss blinks
        // beside the target and waits 22 ticks for a clash; at tick 102 comes the slam; it ends at
        // tick 112. A clash ends it early.
        int phase = getPhase().ordinal();
        int dashesEnd = DUEL_DASHES * DUEL_DASH_TICKS;
        if (k == 0) {
            faceTowards(target);
            anim("roar");
            cinema(true);
            pulse(1);
            HerobrineFx.eyeFlare(level, this, phase, 1.6f, 30);
            HerobrineFx.rays(level, this, phase, 20);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_AMBIENT,
                SoundSource.HOSTILE, 1.6f, 0.6f);
            // Angle of the vector from the target to the boss, so the first pass starts on the
            // boss's own side.
            duelAngle = Math.atan2(getZ() - target.getZ(), getX() - target.getX());
            clashed = false;
        }

        if (k < dashesEnd) {
            // The pass number and the tick inside the pass; for example, k = 37 is pass 2, tick 5.
            int dash = k / DUEL_DASH_TICKS;
            int t = k % DUEL_DASH_TICKS;
            if (t == 0) {
                // lay out this pass's line through the target, turning it for each later pass
                if (dash > 0) duelAngle += Math.toRadians(130 + random.nextDouble() * 50);
                Vec3 out = new Vec3(Math.cos(duelAngle), 0, Math.sin(duelAngle));
                // Lines are laid at the target's ground height, so they follow the floor under a
                // jumping target.
                double gy = groundY(level, target.getX(), target.getZ(), target.getY());
                Vec3 through = new Vec3(target.getX(), gy, target.getZ());
                Vec3 from = through.add(out.scale(DUEL_REACH));
                Vec3 to = through.subtract(out.scale(DUEL_REACH));
                blinkTo(level, from);
                // The actual landing position is stored, because blinkTo may shift the height or
                // fail and leave the boss where he was.
                duelLine[0] = position();
                duelLine[1] = new Vec3(to.x, groundY(level, to.x, to.z, gy), to.z);
                facePoint(duelLine[1]);
                anim("windup");
                HerobrineFx.crack(level, duelLine[0].add(0, 0.05, 0), duelLine[1].add(0, 0.05, 0),
                    phase, 0.5f, 18);
                level.playSound(null, BlockPos.containing(through), SoundEvents.DEEPSLATE_BREAK,
                    SoundSource.HOSTILE, 1.6f, 0.6f + dash * 0.1f);
            }
            // Ticks 0–9: the boss stands planted and faces along the line while the crack warns of
            // it.
            if (t < DUEL_WARN) {
                // planted windup, facing along the line
                setDeltaMovement(0, getDeltaMovement().y, 0);
                facePoint(duelLine[1]);
                return false;
            }
            if (t == DUEL_WARN) {
                Vec3 from = duelLine[0];
                Vec3 to = duelLine[1];
                anim(dash % 2 == 0 ? "slash_right" : "slash_left");
                // instant blink-slash along the line, meeting the player mid-crossing
                Vec3 dir = horizontal(to.subtract(from)).normalize();
                // If the far end has no valid spot, the boss tries three quarters of the way
                // along; if both fail, he stays put and slashes from there.
                if (!blinkTo(level, to)) blinkTo(level, from.lerp(to, 0.75));
                facePoint(to.add(dir));
                HerobrineFx.blink(level, this, from, position(), phase);
                HerobrineFx.streak(level, from.add(0, 1.1, 0), position().add(0, 1.1, 0), phase, 0.35f, 10);
                HerobrineFx.slash(level, from.lerp(position(), 0.5).add(0, 1.1, 0), dir, phase,
                    dash % 2 == 0 ? 20f : -20f, 3.0f, 1.0f, -60f, 60f);
                level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.HOSTILE, 1.8f, 0.6f);
                level.playSound(null, blockPosition(), SoundEvents.TRIDENT_RIPTIDE_1.value(),
                    SoundSource.HOSTILE, 1.2f, 1.4f);
                pulse(1);
                // Hits use the segment from the start of the line to where the boss actually
                // arrived, at chest height.
                Vec3 a = from.add(0, 0.9, 0);
                Vec3 b = position().add(0, 0.9, 0);
                // For each nearby entity, its centre is projected onto the segment a-b with s
                // clamped to [0, 1]. For example, a = (0,0.9,0), b = (10,0.9,0) and a centre at
                // (4,1,1) give s = 0.4 and a distance of about 1.0, within 1.6 plus half the
                // width, so it is a hit.
                for (LivingEntity v : victims(new AABB(a, b)
                        .inflate(2.0))) {
                    Vec3 c = v.position().add(0, v.getBbHeight() * 0.5, 0);
                    Vec3 ab = b.subtract(a);
                    double s = Mth.clamp(c.subtract(a).dot(ab) / Math.max(1e-6, ab.lengthSqr()),
                        0, 1);
                    if (a.add(ab.scale(s)).distanceTo(c) <= 1.6 + v.getBbWidth() * 0.5
                            && strike(v, 1.1f)) {
                        // Knockback goes sideways along the perpendicular of the line, with the
                        // sign chosen from the side the victim stands on, so each victim is thrown
                        // away from the line.
                        knock(v, new Vec3(-dir.z, 0, dir.x).scale(
                            c.subtract(a).dot(new Vec3(-dir.z, 0, dir.x)) < 0 ? -1 : 1), 0.9, 0.4);
                    }
                }
            }
            return false;
        }

        // c counts ticks since the passes ended, equal to moveTick - 80; hurt's clash check uses
        // moveTick >= 80 for the same stage.
        int c = k - dashesEnd;
        if (c == 0) {
            // blink beside the target and raise for the slam
            Vec3 toTarget = horizontal(position().subtract(target.position()));
            // Blinks 2.6 blocks from the target on the boss's side, or behind his own facing if he
            // is directly on top of it.
            Vec3 spot = target.position().add((toTarget.lengthSqr() < 1e-4
                ? forward().scale(-1) : toTarget.normalize()).scale(2.6));
            Vec3 from = position();
            if (blinkTo(level, spot)) HerobrineFx.blink(level, this, from, position(), phase);
            faceTowards(target);
            anim("slam_raise");
            HerobrineFx.eyeFlare(level, this, phase, 2.0f, 22);
            Vec3 land = position().add(forward().scale(2.0));
            // The slam point is grounded 2 blocks in front of where he now stands, fixed for the
            // warning zone and the slam.
            moveAnchor = new Vec3(land.x, groundY(level, land.x, land.z, getY()), land.z);
            HerobrineFx.zone(level, this, moveAnchor, phase, 3.2f, 22, 0.6f);
            level.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
                SoundSource.HOSTILE, 2.0f, 0.5f);
        }
        // During c 0–21 the boss stands still facing the target; the clash flag set by hurt is
        // checked each tick.
        if (c < DUEL_CLASH) {
            setDeltaMovement(0, getDeltaMovement().y, 0);
            faceTowards(target);
            if (clashed) {
                // the clash: push everyone nearby away and end the duel early
                Vec3 at = position().add(forward().scale(0.9)).add(0, 1.6, 0);
                HerobrineFx.flare(level, at, phase, 2.4f, 10);
                HerobrineFx.sparks(level, at, phase, 40, 0.5f, 0.7f);
                HerobrineFx.burst(level, at, phase, 2.5f);
                level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 2.0f, 1.2f);
                level.playSound(null, blockPosition(), SoundEvents.SHIELD_BREAK,
                    SoundSource.HOSTILE, 2.0f, 0.6f);
                pulse(1);
                for (LivingEntity v : victims(getBoundingBox().inflate(4.0))) {
                    Vec3 out = horizontal(v.position().subtract(position()));
                    knock(v, out.lengthSqr() < 1e-4 ? forward() : out, 0.8, 0.3);
                }
                cinema(false);
                duelBroke = true;
                // Returning true here skips the slam; finishMove then sees duelBroke and starts
                // BROKEN.
                return true;
            }
            return false;
        }
        // No clash came in time: the slam lands on the anchored spot.
        if (c == DUEL_CLASH) {
            anim("slam_down");
            cinema(false);
            pulse(1);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 2.0f, 0.6f);
            HerobrineFx.burst(level, moveAnchor, phase, 3.2f);
            HerobrineFx.shock(level, moveAnchor, phase, 0.8f, 5.2f);
            for (LivingEntity v : victims(new AABB(moveAnchor, moveAnchor)
                    .inflate(DUEL_SLAM_RADIUS, 3.0, DUEL_SLAM_RADIUS))) {
                Vec3 out = horizontal(v.position().subtract(moveAnchor));
                // A cylinder test: the box above also catches entities up to 3 blocks above or
                // below, but only those within 3.2 blocks horizontally are struck.
                if (out.length() <= DUEL_SLAM_RADIUS && strike(v, 1.8f)) {
                    knock(v, out.lengthSqr() < 1e-4 ? forward() : out, 1.4, 0.7);
                }
            }
        }
        // Ends 10 ticks after the slam, at k = 112.
        return c >= 10 + DUEL_CLASH;
    }

    private boolean tickBroken(ServerLevel level, int k) {
        // The stagger that follows a broken duel. execution.open starts the finisher window that
        // hurt checks, and hits taken meanwhile deal 1.5 times damage.
        int phase = getPhase().ordinal();
        if (k == 0) {
            anim("broken");
            execution.open();
            pulse(1);
            Vec3 ground = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
            HerobrineFx.zone(level, this, ground, phase, 1.6f, execution.tier.window, 0.3f);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                SoundSource.HOSTILE, 1.0f, 1.6f);
        }
        setDeltaMovement(0, getDeltaMovement().y, 0);
        if (k % 5 == 0) HerobrineFx.embers(level, position().add(0, 1.0, 0),
            phase, 3, 0.4f, 0.05f);
        // Lasts the execution tier's window length, so the zone above and the stagger end
        // together.
        return k >= execution.tier.window;
    }

    private boolean tickExecuted(ServerLevel level, int k) {
        // Advances the shared execution sequence first, so the step checked below belongs to this
        // tick.
        int phase = getPhase().ordinal();
        LegendExecution.Step step = execution.tick(level, k);
        Vec3 chest = position().add(0, 1.3, 0);
        if (k == 0) {
            anim("executed");
            cinema(true);
            pulse(1);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                SoundSource.HOSTILE, 1.6f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_HURT,
                SoundSource.HOSTILE, 1.6f, 0.6f);
            level.playSound(null, blockPosition(), SoundEvents.ITEM_BREAK,
                SoundSource.HOSTILE, 2.0f, 0.4f);
            HerobrineFx.slash(level, chest, execution.away(), phase, 35f, 2.6f, 1.2f,
                -110f, 110f);
            HerobrineFx.flare(level, chest, phase, 2.6f, 8);
            HerobrineFx.sparks(level, chest, phase, 40, 0.6f, 0.8f);
        }
        // LANDED marks the tick the boss hits the ground.
        if (step == LegendExecution.Step.LANDED) {
            Vec3 ground = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
            pulse(1);
            HerobrineFx.burst(level, ground, phase, 3.5f);
            HerobrineFx.shock(level, ground, phase, 0.7f, 6.0f);
        }
        // Ends the cinematic at tick 28, before the stagger ends at 46.
        if (k == 28) cinema(false); // he picks himself up before the stun ends
        if (step == LegendExecution.Step.DOWN && k % 4 == 0) {
            HerobrineFx.embers(level, position().add(0, 0.6, 0), phase, 3, 0.5f, 0.05f);
        }
        // At tick 46 the boss gets up with a shockwave, and execution.retaliate answers entities
        // within 5 blocks that canHarm allows.
        if (k == 46) {
            HerobrineFx.shock(level, new Vec3(getX(),
                groundY(level, getX(), getZ(), getY()), getZ()), phase, 0.9f, 5.0f, 1.2f);
            execution.retaliate(level, 5.0, this::canHarm);
        }
        return k >= 46;
    }

    /**
     * Slash combo: alternating slashes, ending in a spinning finisher when a
     * third hit is thrown.
     */
    private boolean tickSlashCombo(ServerLevel level, LivingEntity target, int k) {
        // Timing by phase: base throws 2 swings 14 ticks apart, phase 1 throws 3 swings 14 apart,
        // phase 2 throws 3 swings 12 apart. Ordinary swings hit at local tick 6 and the third
        // swing, the finisher, hits at local tick 9. For example, phase 1 hits at ticks 6, 20 and
        // 37 and ends at tick 46.
        Phase phase = getPhase();
        int gap = phase == Phase.PHASE_2 ? 12 : 14;
        int hits = phase == Phase.BASE ? 2 : 3;
        int step = k / gap;
        int local = k % gap;
        // After the last swing there are 4 extra ticks of follow-through before the move ends.
        if (step >= hits) return k >= hits * gap + 4;
        // Only a third swing is the finisher, so in the base phase it never happens.
        boolean finisher = step == 2;
        boolean rightHand = step % 2 == 0;
        if (local == 0) {
            // turn in and close the gap before each swing
            turnToward(target, 45f);
            // Swings alternate right and left hand, and the finisher spins.
            anim(finisher ? "spin" : rightHand ? "slash_right" : "slash_left");
            // Lunges only when more than 2.2 blocks away, so a target already in reach is not
            // overrun.
            if (distanceTo(target) > 2.2f) lungeToward(target, 0.6);
        } else if (local < (finisher ? 9 : 6)) {
            // light seek through the wind-up, latched off once the blade's out
            turnToward(target, 20f);
        }
        // A halfAngle of 180 makes coneStrike hit all around within 4.6 blocks, matching the
        // full-circle arc.
        if (finisher && local == 9) {
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.HOSTILE, 1.3f, 0.6f);
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.HOSTILE, 1.5f, 0.8f);
            slashArc(level, 3.2, 0, 360, 1.0);
            coneStrike(4.6, 180, 1.1f, 1.3, 0.45);
        } else if (!finisher && local == 6) {
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.HOSTILE, 1.2f, rightHand ? 0.9f : 1.1f);
            slashArc(level, 2.6, rightHand ? -75 : 75, rightHand ? 75 : -75, 1.1);
            // Ordinary swing: 65 degrees either side of the facing, reach 3.8, light knockback.
            coneStrike(3.8, 65, 0.8f, 0.5, 0.2);
        }
        return false;
    }

    /** Shadow Step: a short dash, blinking closer if the target is still far away. */
    private boolean tickShadowStep(ServerLevel level, LivingEntity target, int k) {
        // Timeline: dash at tick 0, distance correction at tick 3, end at tick 9.
        if (k == 0) {
            faceTowards(target);
            anim("dash");
            lunge(0.5);
        }
        if (k == 3) {
            Vec3 toTarget = horizontal(target.position().subtract(position()));
            double dist = toTarget.length();
            // Blinks only when more than 4 blocks remain, and lands 3.5 from the target. For
            // example, at 10 blocks away he moves 6.5.
            if (dist > 4.0) {
                blinkTo(level, position().add(toTarget.normalize().scale(dist - 3.5)));
            }
            // mid-dash he turns back on the player
            faceTowards(target);
        }
        return k >= 9;
    }

    /**
     * Phantom rush: blinks around the player, slashing after each blink; the
     * last blink ends in a rising slash with heavier knockback.
     */
    private boolean tickPhantomRush(ServerLevel level, LivingEntity target, int k) {
        // Base and phase 1 use 3 blinks, phase 2 uses 4. The first blink comes at tick 14, then
        // every 12 ticks; each slash lands 6 ticks after its blink. With 3 blinks the slashes land
        // at 20, 32 and 44 and the move ends at 56.
        int blinks = getPhase() == Phase.PHASE_2 ? 4 : 3;
        int start = 14;
        int gap = 12;
        if (k == 0) {
            faceTowards(target);
            anim("windup");
            eyeFlash(level);
            level.playSound(null, blockPosition(), SoundEvents.ENDERMAN_STARE,
                SoundSource.HOSTILE, 0.8f, 0.6f);
        }
        if (k < start) {
            // track the player until the first blink
            faceTowards(target);
            return false;
        }
        int i = (k - start) / gap;
        int local = (k - start) % gap;
        if (i >= blinks) return k >= start + blinks * gap + 6;
        boolean last = i == blinks - 1;
        if (local == 0) {
            // rotate the arrival point around the player every blink
            double[] offsets = {180, 90, -90, 0};
            // Offsets are relative to the target's own yaw: 180 is behind them, ±90 their sides, 0
            // in front (reached only by the fourth blink in phase 2), each with up to 15 degrees
            // of jitter.
            double yaw = target.getYRot() + offsets[i % offsets.length] + (random.nextDouble() - 0.5) * 30;
            Vec3 dest = target.position().add(facing(yaw).scale(2.3));
            // If the chosen side is blocked, he blinks 2 blocks from the target along the current
            // line between them.
            if (!blinkTo(level, dest)) {
                blinkTo(level, target.position().add(horizontal(
                    position().subtract(target.position())).normalize().scale(2.0)));
            }
            faceTowards(target);
            anim(last ? "rising_slash" : i % 2 == 0 ? "slash_right" : "slash_left");
        }
        if (local == 6) {
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.HOSTILE, 1.2f, 1.3f);
            slashArc(level, 2.4, i % 2 == 0 ? -70 : 70, i % 2 == 0 ? 70 : -70, 1.1);
            // The last slash hits harder (0.9) and throws much higher (lift 1.1) than the earlier
            // ones.
            coneStrike(3.6, 75, last ? 0.9f : 0.6f, last ? 0.6 : 0.3, last ? 1.1 : 0.15);
            if (last) {
                // the finishing blink ends in a heavy knockback strike
                level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                    SoundSource.HOSTILE, 1.3f, 0.7f);
                HerobrineFx.sparks(level, target.position().add(0, 1, 0), getPhase().ordinal(), 22, 0.3f, 0.4f);
            }
        }
        return false;
    }

    /** Ground Collapse: a heavy leap that shakes the ground with shockwave rings. */
    private boolean tickShockwave(ServerLevel level, LivingEntity target, int k) {
        // One ring per phase: 1 in base, 3 in phase 2. The first ring comes from the landing; the
        // rest follow every 12 ticks.
        int rings = getPhase().ordinal() + 1;
        if (k == 0) {
            faceTowards(target);
            anim("leap");
            // Straight up; gravity stays on, so onGround later marks the landing.
            setDeltaMovement(0, 0.75, 0);
            hasImpulse = true;
            level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_FLAP,
                SoundSource.HOSTILE, 1.5f, 0.7f);
            HerobrineFx.dust(level, position(), 10, 0.7f, 0.55f);
        }
        if (markerTick < 0) {
            // Waits at least 5 ticks so the take-off tick is not taken for a landing, and forces a
            // landing at tick 40 if he never touches ground.
            if ((k >= 5 && onGround()) || k >= 40) {
                markerTick = k;
                anim("land_heavy");
                slamImpact(level, 2.5, 0.8f);
                effects.add(new Ring(position(), 0.6, 14, 0.7f));
            }
            return false;
        }
        int since = k - markerTick;
        // since / 12 below the ring count gives extra stomps at 12 and 24 ticks after landing in
        // phase 2, and none in base.
        if (since > 0 && since % 12 == 0 && since / 12 < rings) {
            anim("stomp");
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 1.0f, 1.2f);
            HerobrineFx.burst(level, position(), getPhase().ordinal(), 1.6f);
            // Each later ring expands 0.1 per tick faster than the one before: 0.7, then 0.8.
            effects.add(new Ring(position(), 0.6 + 0.1 * (since / 12), 14, 0.7f));
        }
        // Ends 10 ticks after the last stomp; in phase 2 that is 34 ticks after landing.
        return since >= (rings - 1) * 12 + 10;
    }

    /** Rising dragon: an uppercut that launches the player, a chase into the air, then a dive and slam. */
    private boolean tickRisingDragon(ServerLevel level, LivingEntity target, int k) {
        // Timeline: windup until tick 8, uppercut at 8, steered chase from 12 to 23, dive at 24,
        // slam on landing or by tick 54, end 14 ticks later.
        int jump = 12; // start of the airborne chase
        int spike = 24; // the dive back down
        if (k == 0) {
            faceTowards(target);
            anim("dragon_ready");
            eyeFlash(level);
            level.playSound(null, blockPosition(), SoundEvents.EVOKER_PREPARE_ATTACK,
                SoundSource.HOSTILE, 1.0f, 1.4f);
        }
        if (k < 8) faceTowards(target);
        if (k == 8) {
            // committed strike: he materialises at melee range, drives up through
            // the player, and sends them flying
            Vec3 toBoss = horizontal(position().subtract(target.position()));
            // Lands 1.4 blocks from the target on the boss's side, or behind his facing if the two
            // overlap.
            Vec3 offset = toBoss.lengthSqr() < 1e-4 ? forward().scale(-1) : toBoss.normalize();
            blinkTo(level, target.position().add(offset.scale(1.4)));
            faceTowards(target);
            anim("rising_dragon");
            strike(target, 0.8f);
            // The launch overwrites the target's velocity; hurtMarked makes the change reach the
            // client.
            target.setDeltaMovement(0, 1.3, 0);
            target.hurtMarked = true;
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                SoundSource.HOSTILE, 1.3f, 0.7f);
            HerobrineFx.dust(level, target.position(), 10, 0.6f, 0.55f);
            // the uppercut raking the air in front of him
            HerobrineFx.slash(level, position().add(0, 1.1, 0), forward(), getPhase().ordinal(),
                90f, 3.0f, 1.5f, -55f, 125f);
            HerobrineFx.sparks(level, target.position().add(0, 1, 0), getPhase().ordinal(), 18, 0.4f, 0.45f);
        }
        if (k > 8 && k < jump) faceTowards(target);
        if (k >= jump && k < spike) {
            if (k == jump) {
                // no gravity while he steers
                setNoGravity(true);
                level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_FLAP,
                    SoundSource.HOSTILE, 1.2f, 1.2f);
                HerobrineFx.dust(level, position(), 8, 0.6f, 0.5f);
            }
            // steer to a point above the player, with a capped pull
            Vec3 toAbove = target.position().add(0, 2.4, 0).subtract(position());
            // Pull speed is 38% of the remaining offset, capped at 1.8. For example, 6 blocks away
            // gives 2.28, which is capped to 1.8.
            Vec3 velocity = toAbove.scale(0.38);
            if (velocity.length() > 1.8) velocity = velocity.normalize().scale(1.8);
            setDeltaMovement(velocity);
            hasImpulse = true;
            fallDistance = 0;
            faceTowards(target);  // never drift off the player
            HerobrineFx.sparks(level, position().add(0, 0.9, 0), getPhase().ordinal(), 4, 0.4f, 0.08f);
        }
        if (k == spike) {
            anim("dragon_dive");
            strike(target, 0.6f);
            // Spikes the target downward while the boss dives at 2.6.
            target.setDeltaMovement(0, -2.4, 0);
            target.hurtMarked = true;
            setNoGravity(false);
            setDeltaMovement(0, -2.6, 0);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT,
                SoundSource.HOSTILE, 1.4f, 0.6f);
            HerobrineFx.slash(level, position().add(0, 0.6, 0), forward(), getPhase().ordinal(),
                90f, 2.8f, 1.5f, 125f, -35f);
        }
        // the slam: on landing after the dive, or after 30 ticks at the latest
        if (k > spike && markerTick < 0 && (onGround() || k >= spike + 30)) {
            // markerTick stops the slam from repeating and times the end of the move.
            markerTick = k;
            anim("land_heavy");
            slamImpact(level, 3.8, 0.9f);
            effects.add(new Ring(position(), 0.8, 7, 0.3f));
        }
        // Ends 14 ticks after the slam; with no slam it never ends by itself.
        return markerTick >= 0 && k >= markerTick + 14;
    }

    /**
     * Crescent slash — fans of crescents sent toward the target's predicted
     * position; Phase 2 fires a second, offset volley.
     */
    private boolean tickCrescent(ServerLevel level, LivingEntity target, int tick) {
        // Phase 2 fires two volleys; crescents per volley are 1, 3 or 5 by phase.
        int volleys = getPhase() == Phase.PHASE_2 ? 2 : 1;
        int spread = switch (getPhase()) {
            case BASE -> 1;
            case PHASE_1 -> 3;
            case PHASE_2 -> 5;
        };
        // Volleys release at ticks 14 and 24; the move ends 4 ticks after the last one.
        final int first = 14; // release tick for the first volley
        if (tick == 0) {
            anim("windup");
            level.playSound(null, blockPosition(), SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 1.0F, 1.3F);
        }
        // Telegraph the windup with a flare and sparks at the hand.
        if (tick < first) {
            // Until release the boss keeps turning to the target, so the windup direction tracks
            // them.
            faceTowards(target);
            Vec3 arm = position().add(right().scale(0.5)).add(0, 2.6, 0);
            if (tick == 1) HerobrineFx.flare(level, arm, getPhase().ordinal(), 1.1F, first + 2);
            if (tick % 2 == 0) HerobrineFx.sparks(level, arm, getPhase().ordinal(), 3, 0.5F, 0.05F);
        }
        for (int v = 0; v < volleys; v++) {
            if (tick == first + v * 10) {
                faceTowards(target);
                anim(v % 2 == 0 ? "slash_wide" : "slash_wide_back"); // alternate sides
                // Lead the aim by the target's current velocity so a moving
                // player actually has to dodge sideways.
                Vec3 aimPoint = target.position()
                        .add(targetVelocity.scale(distanceTo(target) / 1.1D));
                // The lead is distance / 1.1 ticks of the target's velocity, because each crescent
                // moves 1.1 blocks per tick. At 11 blocks with 0.2 per tick of sideways speed, the
                // aim shifts 2 blocks.
                Vec3 toTarget = horizontal(aimPoint.subtract(position()));
                Vec3 forward = toTarget.lengthSqr() < 1.0E-4 ? forward() : toTarget.normalize();
                double fan = 16.0; // degrees between crescents in a volley
                // Even volleys fan out symmetrically; odd volleys shift a half
                // step so the gaps left by one sweep are covered by the next.
                double offset = (v % 2 == 1) ? fan / 2.0 : 0.0;
                // Spread 5 gives angles of -32, -16, 0, 16 and 32 degrees; the odd volley adds 8,
                // giving -24 to 40.
                for (int i = 0; i < spread; i++) {
                    double degrees = (i - (spread - 1) / 2.0) * fan + offset;
                    Vec3 dir = forward.yRot((float) Math.toRadians(degrees));
                    // Each crescent starts one block out along its own direction at chest height,
                    // so crescents do not begin inside the boss.
                    effects.add(new Crescent(position().add(0, 1.0, 0).add(dir), dir, 22, 0.75F));
                }
                level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.4F, 0.6F);
                level.playSound(null, blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 1.2F, 0.6F);
            }
        }
        return tick >= first + volleys * 10 + 4;
    }

    /**
     * Obsidian pincer — a clap wind-up, then the pincer closes on the target.
     */
    private boolean tickPincerMove(LivingEntity target, int tick) {
        // The PINCER move only covers the wind-up; the walls then run on their own through
        // tickPincer.
        if (tick == 0) {
            faceTowards(target);
            anim("clap");
            level().playSound(null, blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 1.0F, 0.7F);
        }
        // obsidianPincer does nothing if a pincer is already running.
        if (tick == 12) obsidianPincer(target);
        return tick >= 16;
    }

    /**
     * Seismic fissure — the boss slams the ground and sends a fissure from
     * its feet toward the target. Phase 2 adds two flanking fissures.
     */
    private boolean tickFissureMove(ServerLevel level, LivingEntity target, int tick) {
        // Timeline: raise from tick 0, slam at 10, end at 16; the fissures travel afterwards as
        // effects.
        if (tick == 0) {
            faceTowards(target);
            anim("slam_raise");
            level.playSound(null, blockPosition(), SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 1.0F, 0.6F);
        }
        if (tick < 10) faceTowards(target); // keep locked on during the raise
        final int slam = 10;
        if (tick == slam) {
            anim("ground_punch");
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.2F, 0.5F);
            level.playSound(null, blockPosition(), SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 1.5F, 0.5F);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OBSIDIAN.defaultBlockState()),
                    getX(), getY() + 0.2, getZ(), 40, 0.8, 0.1, 0.8, 0.15);
            HerobrineFx.burst(level, position(), getPhase().ordinal(), 2.2F);

            // Faces the target horizontally, or uses his own facing when standing on top of it.
            Vec3 toTarget = horizontal(target.position().subtract(position()));
            Vec3 forward = toTarget.lengthSqr() < 1.0E-4 ? forward() : toTarget.normalize();
            // Fissures start 1.5 blocks ahead, so the first eruption is not under his own feet.
            Vec3 origin = position().add(forward.scale(1.5));
            // Main crack heads toward the target.
            effects.add(new Fissure(origin, forward, 22, target));
            // The two flanking fissures are shorter (18 steps) and do not home; only the main one
            // steers toward the target.
            if (getPhase() == Phase.PHASE_2) {
                // Two flanking fissures at ±30 degrees.
                effects.add(new Fissure(origin, forward.yRot((float) Math.toRadians(30)), 18, null));
                effects.add(new Fissure(origin, forward.yRot((float) Math.toRadians(-30)), 18, null));
            }
        }
        return tick >= slam + 6;
    }

    /**
     * Shard storm — shards rise around the boss, then get thrown at the
     * target one at a time.
     */
    private boolean tickShardStorm(ServerLevel level, LivingEntity target, int tick) {
        // Base and phase 1 throw 5 shards, 5 ticks apart; phase 2 throws 8, 3 ticks apart. Throws
        // start at tick 22, so phase 2 throws at 22, 25, … 43 and ends at tick 50.
        int count = getPhase() == Phase.PHASE_2 ? 8 : 5; // shards that erupt and get thrown
        final int liftEnd = 22;
        int gap = getPhase() == Phase.PHASE_2 ? 3 : 5;   // ticks between throws
        if (tick == 0) {
            anim("lift");
            level.playSound(null, blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 1.2F, 0.6F);
            level.playSound(null, blockPosition(), SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 1.5F, 0.5F);
            // Spawn a fresh set of orbiting shards.
            moveShards.clear();
            // Shards are spaced evenly round the circle; a display that fails to spawn leaves a
            // shorter list, and throw indices past its end are skipped.
            for (int i = 0; i < count; i++) {
                Shard shard = Shard.orbiting(this, level, i, count);
                if (shard != null) {
                    effects.add(shard);
                    moveShards.add(shard);
                }
            }
        }
        // Faces the target every tick, so throws and the final hand-off go toward them.
        faceTowards(target);
        // Throw the shards one at a time; the boss faces the target so they launch forward.
        if (tick >= liftEnd && (tick - liftEnd) % gap == 0) {
            int idx = (tick - liftEnd) / gap;
            if (idx < moveShards.size()) {
                Shard shard = moveShards.get(idx);
                // Only a shard still orbiting is thrown; one that already launched itself or
                // shattered is skipped, leaving that throw slot empty.
                if (shard.mode == 0) {
                    shard.launchAt(target);
                    HerobrineFx.sparks(level, shard.pos, getPhase().ordinal(), 8, 0.2F, 0.35F);
                    anim("throw");
                    level.playSound(null, blockPosition(), SoundEvents.SHULKER_SHOOT, SoundSource.HOSTILE, 1.2F, 0.6F);
                }
            }
        }
        // Ends 4 ticks after the last throw slot; finishMove launches or shatters any shard still
        // held.
        return tick >= liftEnd + count * gap + 4;
    }

    /**
     * Meteor rain — the boss climbs to a hover and calls down three waves of
     * meteors, each wave one meteor larger. The first meteor of every wave
     * leads the target with its current velocity; the rest scatter around it.
     */
    private boolean tickMeteorRain(ServerLevel level, LivingEntity target, int tick) {
        // Waves fall at ticks 12, 34 and 56 with 5, 6 and 7 meteors; the channel pose returns at
        // 24, 46 and 68, the hover is released at 90 and the move ends at 94.
        final int perWave = 5;
        final int gap = 22;
        final int slam = 12;
        if (tick == 0) {
            anim("channel");
            setNoGravity(true);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.0F, 0.5F);
        }
        // Climb to the hover point, then hold steady for the barrage.
        setDeltaMovement(tick < slam ? new Vec3(0, 0.12, 0) : Vec3.ZERO);
        // Gravity is off, so the 0.12 climb over 12 ticks raises him about 1.44 blocks; fall
        // distance is cleared every tick.
        fallDistance = 0.0F;
        faceTowards(target);
        Vec3 above = new Vec3(getX(), getY() + 2.4, getZ());
        if (tick % 3 == 0) HerobrineFx.embers(level, above, getPhase().ordinal(), 5, 0.5F, 0.1F);
        for (int wave = 0; wave < 3; wave++) {
            if (tick == slam + wave * gap) {
                anim("call_down"); // restart the barrage pose each wave
                HerobrineFx.pillar(level, above, getPhase().ordinal(), 0.45F, 40.0F, 9);
                spawnMeteorWave(level, target, perWave + wave); // each wave adds one meteor
                level.playSound(null, target.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 1.5F, 0.5F);
            }
            if (tick == 2 * slam + wave * gap) anim("channel");
        }
        // Gravity returns 4 ticks before the end, so he is already falling when the move finishes.
        if (tick == 90) {
            stopTriggeredAnim("action", "channel"); // release the hover
            setNoGravity(false);
        }
        return tick >= 94;
    }

    private void spawnMeteorWave(ServerLevel level, LivingEntity target, int count) {
        // The first meteor's lead and every meteor's fall speed assume this 26-tick fall.
        final int flightTicks = 26; // ticks a meteor takes to fall
        for (int i = 0; i < count; i++) {
            Vec3 impact;
            if (i == 0) {
                // First meteor of every wave lands where the target is headed.
                impact = target.position().add(targetVelocity.x * flightTicks, 0,
                        targetVelocity.z * flightTicks);
            } else {
                double angle = random.nextDouble() * Math.PI * 2.0;
                double radius = 2.0 + random.nextDouble() * 5.0;
                impact = target.position().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            }
            // Each impact point is dropped to the ground near the target's height, so meteors land
            // on the floor and not in mid-air.
            impact = new Vec3(impact.x, groundY(level, impact.x, impact.z, target.getY()), impact.z);
            // Meteors start 20 blocks above with up to 5 blocks of sideways offset, so they fall
            // at a slant.
            Vec3 start = impact.add((random.nextDouble() - 0.5) * 10.0, 20.0,
                    (random.nextDouble() - 0.5) * 10.0);
            Shard meteor = Shard.meteor(this, level, start, impact, flightTicks);
            if (meteor != null) effects.add(meteor);
        }
    }

    /**
     * Floating debris stops spawning while this many Debris effects are alive.
     */
    private static final int DEATH_MAX_DEBRIS = 160;

    /**
     * +1 or -1. Chosen at random at the start of each hunt; it sets the orbit direction.
     */
    private int skyOrbitDir = 1;
    /**
     * Counts every smash, hit or miss; more smashes give shorter circling and apex times.
     */
    private int skySmashes;        // slams so far in the hunt
    /**
     * The moveTick of the last smash; isDisplacingPlayers treats the next 30 ticks as knockback
     * time. -100 means no smash yet.
     */
    private int skyLastSmashTick = -100;
    private boolean skyComboLap;   // the current dive is a follow-up combo dive
    private boolean skyLastHit;    // did the last slam connect?
    private boolean skyFinal;      // the next slam is the final one
    /**
     * Counts down while circling; a firework boost fires at zero and resets it.
     */
    private int skyRocketTimer;
    /**
     * Recent chest positions; skyTrail draws from the oldest to the next.
     */
    private final ArrayDeque<Vec3> skyTrailPoints = new ArrayDeque<>();

    /**
     * The tick of the death cinematic at which deathClimax ends the fight.
     */
    private static final int DEATH_CLIMAX_TICK = 110;

    private boolean tickSkyHunt(ServerLevel level, LivingEntity target, int tick) {
        // Timeline: a 50-tick taunt, then laps of ascend or circle, apex, dive, grounded and
        // rebound. Combo bounces are allowed until tick 530; the next normal rebound after that
        // makes the final lap. The hunt ends 30 ticks after the final smash, or at tick 850 at the
        // latest.
        if (tick == 0) {
            setSkyStage(SkyStage.TAUNT);
        }
        fallDistance = 0.0F;
        // Post-increment, so each stage's own first tick reads s = 0 after setSkyStage reset the
        // counter.
        int s = skyStageTick++;
        switch (skyStage) {
            case TAUNT:
                getNavigation().stop();
                setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
                faceTowards(target);
                if (s == 0) {
                    anim("roar");
                    eyeFlash(level);
                    level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 1.5F, 0.7F);
                    for (ServerPlayer player : getBossBarPlayers()) {
                        player.sendSystemMessage(Component.translatable("message.legendarybosses.herobrine.sky_hunt_taunt")
                                .withStyle(ChatFormatting.DARK_RED));
                    }
                }
                // The taunt lasts 50 ticks before the boss takes off.
                if (s >= SKY_TAUNT_TICKS) beginSkyHunt(level, target);
                break;
            case ASCEND: {
                // Climb away from the target until cruise height is reached.
                Vec3 out = horizontal(position().subtract(target.position()));
                // Climbs away from the target, or backwards when directly above it.
                out = out.lengthSqr() < 1.0E-4 ? forward().reverse() : out.normalize();
                steer(new Vec3(out.x * 0.35, 1.15, out.z * 0.35), 0.35);
                skyTrail(level, 0.12F, 8);
                // Starts circling when within a block of cruise height, after 30 ticks, or on
                // hitting a ceiling.
                if (getY() >= skyCruiseY - 1.0 || s >= 30 || verticalCollision) {
                    startCircling(target);
                }
                break;
            }
            case CIRCLE: {
                // Laps get shorter with every smash landed.
                int circleTicks = skyFinal ? 44 : Math.max(16, 36 - skySmashes * 3);
                // Laps shorten by 3 ticks per smash, down to 16 ticks. For example, after 4
                // smashes a lap lasts 24 ticks; the final lap lasts 44.
                skyOrbitAngle += skyOrbitDir * 0.1;
                Vec3 spot = new Vec3(target.getX() + Math.cos(skyOrbitAngle) * SKY_ORBIT_RADIUS, skyCruiseY,
                        target.getZ() + Math.sin(skyOrbitAngle) * SKY_ORBIT_RADIUS);
                // The pull toward the orbit point is 30% of the gap, capped at 1.4, then blended
                // into the current velocity.
                steer(capLength(spot.subtract(position()).scale(0.3), 1.4), 0.3);
                skyTrail(level, 0.12F, 8);
                if (--skyRocketTimer <= 0) boostRocket(level);
                if (s >= circleTicks) setSkyStage(SkyStage.APEX);
                break;
            }
            case APEX: {
                // Hover length before the dive: 20 ticks for the final, 6 for a combo, 10 after
                // five or more smashes, otherwise 13.
                int apexTicks = skyFinal ? 20 : skyComboLap ? SKY_COMBO_APEX : skySmashes >= 5 ? 10 : 13;
                if (s == 0) {
                    // A combo lap keeps the glide look; a normal dive folds the wings.
                    if (!skyComboLap) setFlightLook(FLIGHT_FOLDED);
                    anim("mace_raise");
                    eyeFlash(level);
                    level.playSound(null, blockPosition(), SoundEvents.PHANTOM_SWOOP, SoundSource.HOSTILE, 2.0F,
                            skyComboLap ? 0.9F : 0.6F);
                }
                steer(new Vec3(0, 0.04, 0), skyComboLap ? 0.6 : 0.35);
                faceTowards(target);
                // Keep tracking the landing spot until shortly before the dive.
                if (!skyComboLap && s < apexTicks - 7 || skyAim == null) {
                    // Java binds && before ||, so the aim updates while a normal apex is more than
                    // 7 ticks from its end, or whenever no aim exists. A 13-tick apex tracks
                    // through s = 5 and then holds the aim for the last 7 ticks; combo laps keep
                    // the aim their rebound set.
                    skyAim = predictLanding(level, target, 8);
                }
                drawSmashTell(level);
                if (s >= apexTicks) {
                    // The start height of the dive; skySmash uses the drop since then to scale
                    // damage.
                    skyDiveStartY = getY();
                    level.playSound(null, blockPosition(), SoundEvents.MACE_SMASH_AIR, SoundSource.HOSTILE, 2.0F, 0.7F);
                    setSkyStage(SkyStage.DIVE);
                }
                break;
            }
            case DIVE: {
                // Dive speed ramps per tick: normal dives go 0.9, 1.3, … up to 3.2; combo dives go
                // 1.8, 2.3, … up to 3.4.
                double speed = skyComboLap ? Math.min(3.4, 1.8 + s * 0.5) : Math.min(3.2, 0.9 + s * 0.4);
                Vec3 to = skyAim.subtract(position());
                drawSmashTell(level);
                skyTrail(level, 0.3F, 9);
                boolean arrived = to.length() <= speed;
                // Keeps flying unless he has arrived, touched ground, hit a ceiling, hit a wall
                // after the first 2 ticks, or dived for more than 40 ticks.
                if (!arrived && !onGround() && !verticalCollision && (!horizontalCollision || s <= 2) && s <= 40) {
                    setDeltaMovement(to.normalize().scale(speed));
                    break;
                }
                // Snap onto the aim point if it is reachable this tick.
                if (arrived && level.noCollision(this, getBoundingBox().move(to))) {
                    // Snaps onto the aim point only when the final step is free of collision;
                    // otherwise he smashes where he stopped.
                    setPos(skyAim.x, skyAim.y, skyAim.z);
                }
                setDeltaMovement(Vec3.ZERO);
                skySmash(level, target);
                setSkyStage(SkyStage.GROUNDED);
                break;
            }
            case GROUNDED: {
                // Grounded stages re-enable gravity; windBurst turns it off again for the rebound.
                setNoGravity(false);
                setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
                // Time stuck on the ground: 30 after the final smash, 12 after a normal one, and
                // after a combo 2 if it hit or 16 if it missed.
                int stuck = skyFinal ? 30 : !skyComboLap ? 12 : skyLastHit ? 2 : 16;
                if (s >= stuck) {
                    // The final smash ends the hunt once its grounded time is over.
                    if (skyFinal) return true;
                    // Another combo bounce is allowed only before tick 530; after that the rebound
                    // leads into a normal lap.
                    skyComboLap = tick < 530;
                    if (skyComboLap) skyCruiseY = cruiseY(level, target, SKY_COMBO_HEIGHT);
                    windBurst(level);
                    setSkyStage(SkyStage.REBOUND);
                }
                break;
            }
            case REBOUND: {
                Vec3 out = horizontal(position().subtract(target.position()));
                out = out.lengthSqr() < 1.0E-4 ? forward().reverse() : out.normalize();
                if (skyComboLap) {
                    // Combo lap: bounce straight back up into another smash.
                    if (s == 0) boostRocket(level);
                    // Combo rebounds climb steeply, keep re-aiming and go straight back to APEX,
                    // skipping the circling.
                    steer(new Vec3(out.x * 0.55, 1.6, out.z * 0.55), 0.45);
                    skyTrail(level, 0.12F, 8);
                    skyAim = predictLanding(level, target, 8);
                    drawSmashTell(level);
                    if (getY() >= skyCruiseY - 1.0 || s >= 12 || verticalCollision) {
                        setSkyStage(SkyStage.APEX);
                    }
                    break;
                }
                // A normal rebound climbs for at least 10 ticks, ending early only on a ceiling
                // hit.
                steer(new Vec3(out.x * 0.4, 1.0, out.z * 0.4), 0.25);
                skyTrail(level, 0.12F, 8);
                if (s < 10 && !verticalCollision) break;
                // The first normal rebound at or after tick 530 makes the next lap the final one.
                skyFinal = tick >= 530;
                boostRocket(level);
                startCircling(target);
                break;
            }
            default:
                break;
        }
        // The tilt is written every tick of the hunt, so clients follow the current velocity.
        updateFlightTilt();
        // The hunt is cut off at tick 850 even without a final smash.
        return tick >= 850;
    }

    private void beginSkyHunt(ServerLevel level, LivingEntity target) {
        // Resets all lap state, so a new hunt does not inherit smash counts or flags from the last
        // one.
        skySmashes = 0;
        skyComboLap = false;
        skyFinal = false;
        skyLastSmashTick = -100;
        skyAim = null;
        skyOrbitDir = random.nextBoolean() ? 1 : -1;
        // Swaps the weapon for a glinting mace; endSkyHunt's applyPhaseLook restores the phase
        // weapon.
        ItemStack mace = new ItemStack(Items.MACE);
        mace.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        setItemSlot(EquipmentSlot.MAINHAND, mace);
        setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        setNoGravity(true);
        setFlightLook(FLIGHT_GLIDE);
        anim("glide");
        // The first cruise height uses the full 16-block limit.
        skyCruiseY = cruiseY(level, target, SKY_MAX_HEIGHT);
        setSkyStage(SkyStage.ASCEND);
        // Takes off with 0.9 upward speed, which ASCEND's steering then takes over.
        setDeltaMovement(0.0, 0.9, 0.0);
        boostRocket(level);
        level.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_ELYTRA.value(), SoundSource.HOSTILE,
                2.0F, 0.8F);
        skyGust(level);
        for (ServerPlayer player : getBossBarPlayers()) {
            player.sendSystemMessage(Component.translatable("message.legendarybosses.herobrine.sky_hunt")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        }
    }

    private void endSkyHunt() {
        // Clears the stage so no stale stage survives into the next hunt.
        skyStage = null;
        setFlightLook(FLIGHT_NONE);
        // Resets the synced tilt, so clients ease back to upright.
        entityData.set(DATA_FLIGHT_TILT, 0.0F);
        applyPhaseLook(getPhase());
        // Meteor Rain waits at least 300 ticks after a hunt; a longer remaining cooldown is kept.
        moveCooldowns.put(Move.METEOR_RAIN, Math.max(cooldown(Move.METEOR_RAIN), 300));
    }

    private void startCircling(LivingEntity target) {
        if (level() instanceof ServerLevel level) {
            // The final lap cruises 5 blocks higher than normal laps.
            skyCruiseY = cruiseY(level, target, SKY_MAX_HEIGHT + (skyFinal ? SKY_FINAL_EXTRA_HEIGHT : 0.0));
        }
        // Starts the orbit angle where the boss already is relative to the target, so circling
        // begins without a jump.
        skyOrbitAngle = Math.atan2(getZ() - target.getZ(), getX() - target.getX());
        skyComboLap = false;
        setFlightLook(FLIGHT_GLIDE);
        anim("glide");
        setSkyStage(SkyStage.CIRCLE);
    }

    private Vec3 predictLanding(ServerLevel level, LivingEntity target, int leadTicks) {
        // Eight ticks of lead; at 0.25 blocks per tick the aim sits 2 blocks ahead of the target,
        // dropped to the ground.
        double x = target.getX() + targetVelocity.x * leadTicks;
        double z = target.getZ() + targetVelocity.z * leadTicks;
        return new Vec3(x, groundY(level, x, z, target.getY()), z);
    }

    private void setSkyStage(SkyStage stage) {
        skyStage = stage;
        skyStageTick = 0;
    }

    private void setFlightLook(byte look) {
        entityData.set(DATA_FLIGHT, look);
    }

    private void boostRocket(ServerLevel level) {
        // Every boost restarts the 22-tick circling timer.
        skyRocketTimer = SKY_ROCKET_INTERVAL;
        // A firework made with a living shooter attaches to that entity, so it boosts the boss as
        // it would an elytra flyer.
        level.addFreshEntity(new FireworkRocketEntity(level, new ItemStack(Items.FIREWORK_ROCKET), this));
        HerobrineFx.sparks(level, position().add(0, 0.6, 0), getPhase().ordinal(), 10, 0.2F, 0.25F);
    }

    private void skyTrail(ServerLevel level, float size, int lifetime) {
        // The trail lags a few ticks: once more than three points are stored, each call draws from
        // the oldest point to the next and drops the oldest.
        skyTrailPoints.add(position().add(0, 1.0, 0));
        if (skyTrailPoints.size() > 3) {
            HerobrineFx.streak(level, skyTrailPoints.poll(), skyTrailPoints.peek(), getPhase().ordinal(), size, lifetime);
        }
    }

    private void skyGust(ServerLevel level) {
        HerobrineFx.sweep(level, position(), getPhase().ordinal(), 0.8F, 5.0F);
        HerobrineFx.dust(level, position(), 8, 0.8F, 0.5F);
        // Clears the trail, so no streak is drawn across the jump a gust starts.
        skyTrailPoints.clear();
    }

    private void drawSmashTell(ServerLevel level) {
        // Redrawn every other stage tick with a 6-tick life, so the warning zone stays visible and
        // follows aim changes.
        if (skyAim == null || skyStageTick % 2 != 0) return;
        double radius = skyFinal ? SKY_FINAL_SMASH_RADIUS : SKY_SMASH_RADIUS;
        HerobrineFx.trackedZone(level, this, skyAim, getPhase().ordinal(), (float) radius, 6, 0.5F);
    }

    private double cruiseY(ServerLevel level, LivingEntity target, double maxAbove) {
        // Finds the open height above the target, up to maxAbove + 3 blocks, and cruises 3 below
        // it, between 3 and maxAbove. For example, a ceiling 10 above gives a rise of 9, so 6
        // above; open sky with max 16 gives 16; a block right overhead still gives 3.
        BlockPos base = target.blockPosition();
        int rise = 0;
        for (int y = 1; y <= (int) maxAbove + 3; y++) {
            BlockPos up = base.above(y);
            if (!level.getBlockState(up).getCollisionShape(level, up).isEmpty()) break;
            rise = y;
        }
        return target.getY() + Mth.clamp(rise - 3, 3, maxAbove);
    }

    private void steer(Vec3 desired, double blend) {
        // Blends the velocity toward the desired value, so the flight curves instead of turning
        // sharply.
        Vec3 next = getDeltaMovement().lerp(desired, blend);
        setDeltaMovement(next);
        hasImpulse = true;
        // Turns to face the direction of travel only when the horizontal speed is above 0.05, so
        // near-vertical motion does not jitter the yaw.
        if (next.horizontalDistanceSqr() > 0.0025) {
            float yaw = (float) (Math.toDegrees(Math.atan2(next.z, next.x)) - 90.0);
            setYRot(yaw);
            yBodyRot = yaw;
            yHeadRot = yaw;
        }
    }

    private static Vec3 capLength(Vec3 v, double max) {
        double len = v.length();
        // Scales down only when the vector is too long; shorter vectors are returned unchanged.
        return len > max ? v.scale(max / len) : v;
    }

    /**
     * Tilts the renderer to match flight: while soaring with the Elytra pose,
     * derive the pitch from the actual velocity so he banks through dives and
     * climbs instead of gliding level.
     */
    private void updateFlightTilt() {
        // Only the glide look tilts; folded or normal looks send 0. Level flight gives -90, a
        // 45-degree climb gives -45, and a steep dive is held at -150.
        float tilt = 0.0F;
        if (getFlightLook() == FLIGHT_GLIDE) {
            Vec3 motion = getDeltaMovement();
            double climb = Math.toDegrees(Math.atan2(motion.y, Math.sqrt(motion.horizontalDistanceSqr())));
            tilt = (float) Mth.clamp(-90.0 + climb, -150.0, -15.0);
        }
        entityData.set(DATA_FLIGHT_TILT, tilt);
    }

    /**
     * Landing slam during a sky dive: a radial blast that hits and knocks back whatever
     * is close. The FINAL slam of a Sky Hunt adds lightning, a fire pillar and a meteor wave.
     */
    private void skySmash(ServerLevel level, LivingEntity target) {
        // Every smash counts and resets skyLastHit; a hit below sets it again.
        skySmashes++;
        skyLastHit = false;
        skyLastSmashTick = moveTick;
        setFlightLook(FLIGHT_FOLDED);
        anim("slam_down");

        // The drop is measured from the height where the dive started and is never negative.
        double drop = Math.max(0.0, skyDiveStartY - getY());
        // Follow-up combo dives hit softer; the final slam hits harder. Longer drops hit harder.
        float power = skyComboLap
                ? (float) Mth.clamp(0.55 + drop * 0.025, 0.55, 0.8)
                : (float) Mth.clamp(0.80 + drop * 0.025, 0.80, 1.2) + (skyFinal ? 0.2f : 0f);
        // Normal smashes deal 0.80 + 0.025 per block dropped, capped at 1.2, and the final adds
        // 0.2; combos deal 0.55 to 0.8. A 10-block normal drop gives 1.05.
        double radius = skyFinal ? SKY_FINAL_SMASH_RADIUS : SKY_SMASH_RADIUS;

        level.playSound(null, blockPosition(), SoundEvents.MACE_SMASH_GROUND_HEAVY,
                SoundSource.HOSTILE, 2.5f, skyFinal ? 0.6f : 0.85f);
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, skyFinal ? 1.6f : 0.9f, 0.8f);

        HerobrineFx.burst(level, position(), getPhase().ordinal(), (float) radius);
        HerobrineFx.shock(level, position(), getPhase().ordinal(), 1.1f, (float) radius + 1.0f, 0.8f);

        // Crater dust from the ground below (obsidian if there is none).
        BlockState ground = level.getBlockState(blockPosition().below());
        // Falls back to obsidian particles when the block under him is air.
        if (ground.isAir()) ground = Blocks.OBSIDIAN.defaultBlockState();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                getX(), getY() + 0.2, getZ(), skyFinal ? 160 : 90,
                radius * 0.4, 0.2, radius * 0.4, 0.25);

        // Full power within 1.5 blocks, falling to half at the edge. For example, radius 3.5 at
        // distance 2.5 gives 0.75.
        for (LivingEntity e : victims(getBoundingBox().inflate(radius, 3.0, radius))) {
            Vec3 dir = horizontal(e.position().subtract(position()));
            double dist = dir.length();
            if (dist > radius + e.getBbWidth() * 0.5) continue;
            float falloff = dist < 1.5 ? 1.0f
                    : (float) Mth.lerp((dist - 1.5) / Math.max(0.1, radius - 1.5), 1.0, 0.5);
            if (strike(e, power * falloff)) {
                skyLastHit = true;
                // Knockback grows the closer the victim stood: 0.7 plus 0.12 per block inside the
                // radius.
                knock(e, dir.lengthSqr() < 1.0e-4 ? forward() : dir, 0.7 + (radius - dist) * 0.12, 0.75);
            }
        }

        if (skyFinal) {
            // The final smash adds visual-only lightning, a pillar and a 7-meteor wave around the
            // target.
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            if (bolt != null) {
                bolt.moveTo(getX(), getY(), getZ());
                bolt.setVisualOnly(true);
                level.addFreshEntity(bolt);
            }
            HerobrineFx.pillar(level, position(), getPhase().ordinal(), 2.0f, 40f, 20);
            spawnMeteorWave(level, target, 7);
            level.playSound(null, target.blockPosition(), SoundEvents.BLAZE_SHOOT,
                    SoundSource.HOSTILE, 1.5f, 0.5f);
            setFlightLook(FLIGHT_NONE);
        }
    }

    // ==================================================================
    //  BOSS MOVES — wind burst / judgment / execution / counter / phase shift
    // ==================================================================

    /**
     * WIND BURST — the boss launches itself upward into a glide and releases a gust.
     */
    private void windBurst(ServerLevel level) {
        // Launches at 1.5 upward with gravity off, so the rebound starts as a jump.
        setNoGravity(true);
        setFlightLook(FLIGHT_GLIDE);
        anim("glide");
        setDeltaMovement(0.0, 1.5, 0.0);
        hasImpulse = true;
        skyGust(level);
        level.playSound(null, blockPosition(),
                SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.HOSTILE, 1.5f, 0.9f);
    }

    /**
     * JUDGMENT — the boss hovers at a fixed anchor and drags everything nearby toward it
     * for 3.5s, then slams down: a heavy strike and knockback within 8.5 blocks.
     */
    private boolean tickJudgment(ServerLevel level, int t) {
        // Timeline: anchor and warnings at tick 0, a rise of about 1 block over 10 ticks, a pull
        // every 3 ticks until tick 69, the strike at tick 70 and the end at tick 80. hurt scales
        // incoming damage by 0.4 for the whole move.
        if (t == 0) {
            moveAnchor = position();
            anim("channel");
            setNoGravity(true);
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 3f, 0.5f);
            for (ServerPlayer p : getBossBarPlayers())
                p.sendSystemMessage(Component.translatable("message.legendarybosses.herobrine.judgment")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        }
        Vec3 c = moveAnchor;   // the centre is FIXED where the boss stood

        // Telegraph: the warning zone and vortex for the whole pull.
        if (t == 0) {
            // Both effects are sized to the 70-tick channel, so they expire at the strike.
            HerobrineFx.zone(level, this, c, getPhase().ordinal(), 8f, JUDGMENT_CHANNEL_TICKS, 0.9f);
            HerobrineFx.vortex(level, this, c.add(0, 1.5, 0), getPhase().ordinal(), 16f, 3f, JUDGMENT_CHANNEL_TICKS);
        }

        // Hover in the centre for the duration.
        setDeltaMovement(t < 10 ? new Vec3(0, 0.1, 0) : Vec3.ZERO);
        // Fall distance is cleared every tick while gravity is off.
        fallDistance = 0;

        if (t < JUDGMENT_CHANNEL_TICKS) {
            // Pull victims toward the centre (every 3t).
            if (t % 3 == 0) {
                // The 44 by 44 box covers the 22-block pull range; entities closer than 1.5 blocks
                // are left alone so they are not jittered at the centre.
                for (LivingEntity e : victims(AABB.ofSize(c, 44, 16, 44))) {
                    Vec3 d = horizontal(c.subtract(e.position()));
                    double dist = d.length();
                    if (dist < 1.5 || dist > JUDGMENT_PULL_RANGE) continue;
                    Vec3 pull = d.normalize().scale(0.24);
                    // Sets rather than adds velocity, 0.24 per pull; airborne victims also sink at
                    // 0.08.
                    e.setDeltaMovement(pull.x, e.onGround() ? 0.0 : -0.08, pull.z);
                    e.hurtMarked = true;
                }
            }
            // The warden's heartbeat tightening (every 10t → every 5t).
            int beatEvery = t >= 50 ? 5 : 10;
            // The heartbeat speeds up from every 10 ticks to every 5 after tick 50, with its pitch
            // rising from 0.6 toward 1.6.
            if (t % beatEvery == 0)
                level.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 3f, 0.6f + (t / 70f));
        }

        // Strike: the boss slams down, a pillar, shockwave and burst erupt at the centre.
        if (t == JUDGMENT_CHANNEL_TICKS) {
            // Gravity returns at the strike, so the boss drops during the last 10 ticks.
            stopTriggeredAnim("action", "channel");
            anim("slam_down");
            setNoGravity(false);
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 3f, 0.6f);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3f, 0.5f);
            int ph = getPhase().ordinal();
            Vec3 hi = c.add(0, 1.0, 0);
            HerobrineFx.pillar(level, c, ph, 2.6f, 48f, 26);
            HerobrineFx.shock(level, c, ph, 1.9f, 8.5f, 1.7f);
            HerobrineFx.burst(level, c, ph, 6.0f);
            HerobrineFx.flare(level, hi, ph, 6.0f, 10);
            HerobrineFx.sparks(level, hi, ph, 90, 2.0f, 1.1f);
            // Hits within 8.5 blocks horizontally at 1.8 times base damage, with strong knockback.
            for (LivingEntity e : victims(AABB.ofSize(c, 17, 10, 17))) {
                Vec3 dir = horizontal(e.position().subtract(c));
                if (dir.length() <= 8.5 && strike(e, 1.8f))
                    knock(e, dir.lengthSqr() < 1.0e-4 ? forward() : dir, 2.0, 0.9);
            }
        }
        return t >= 80;
    }

    /**
     * EXECUTION — a 1.5s grab combo: blink up close, bind and LIFT the target,
     * then SLAM them down in front of the boss.
     */
    private boolean tickExecution(ServerLevel level, LivingEntity target, int t) {
        // Timeline: blink and bind at tick 0, lift on ticks 0–18, slam pose at 18, slam at 21, end
        // at 30.
        if (t == 0) {
            Vec3 d = horizontal(position().subtract(target.position()));
            Vec3 off = d.lengthSqr() < 1.0e-4 ? forward().scale(-1) : d.normalize();
            blinkTo(level, target.position().add(off.scale(1.4)));
            faceTowards(target);
            anim("grab");
            level.playSound(null, blockPosition(), SoundEvents.EVOKER_FANGS_ATTACK, SoundSource.HOSTILE, 1.3f, 0.6f);
            // BOUND for 40 ticks outlasts the 30-tick move.
            target.addEffect(new MobEffectInstance(ModEffects.BOUND, 40, 0));
            strike(target, 0.4f);
        }

        // Lift them over 0.9s, held in front of the boss.
        if (t <= 18) {
            // The victim is held 1.3 blocks in front, rising from 0.4 to 2.4 blocks above the
            // boss's feet. For example, t = 9 gives 1.4.
            Vec3 hold = position().add(forward().scale(1.3)).add(0, 0.4 + (t / 18.0) * 2.0, 0);
            target.teleportTo(hold.x, hold.y, hold.z);
            target.setDeltaMovement(Vec3.ZERO);
            // Clearing fall distance while held means the lift adds no fall damage to the slam.
            target.fallDistance = 0;
            if (t % 2 == 0)
                HerobrineFx.sparks(level, target.position().add(0, 1.0, 0), getPhase().ordinal(), 3, 0.4f, 0.08f);
        }
        if (t == 18) {
            anim("execute_slam");
        }
        // The slam: hurl them to the ground in front — the "execution" strike.
        if (t == 21) {
            Vec3 front = position().add(forward().scale(1.3));
            // Puts the target on the ground in front before the 1.8 strike.
            target.teleportTo(front.x, groundY(level, front.x, front.z, getY()), front.z);
            strike(target, 1.8f);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5f, 0.7f);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.3f, 0.5f);
            HerobrineFx.burst(level, new Vec3(front.x, target.getY(), front.z), getPhase().ordinal(), 2.6f);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.OBSIDIAN.defaultBlockState()),
                    front.x, target.getY() + 0.2, front.z, 50, 0.8, 0.1, 0.8, 0.2);
        }
        return t >= 30;
    }

    /**
     * COUNTER — a 0.7s reaction: blink behind the target, then a spin-slash and a
     * close cone strike.
     */
    private boolean tickCounter(ServerLevel level, LivingEntity target, int t) {
        // Timeline: blink at tick 0, hit at 6, end at 14. hurt starts this move from a direct
        // close hit, with the attacker as its target.
        if (t == 0) {
            // Snap behind them, or — if that fails — to their side.
            Vec3 behind = target.position().add(facing(target.getYRot()).scale(-1.8));
            // Tries 1.8 blocks behind the target's facing, then 1.8 to one side.
            if (!blinkTo(level, behind))
                blinkTo(level, target.position().add(facing(target.getYRot() + 90f).scale(1.8)));
            faceTowards(target);
            anim("counter");
        }
        if (t == 6) {
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.2f, 1.4f);
            slashArc(level, 2.4, -70, 70, 1.1);   // the spin-slash visual
            coneStrike(3.5, 70, 0.8f, 0.6, 0.25); // close strike
        }
        return t >= 14;
    }

    /**
     * PHASE SHIFT — a 2.6s transition: the boss rises and channels inside a vortex,
     * then releases the phase burst.
     */
    private boolean tickPhaseShift(ServerLevel level, int t) {
        // Timeline: rise of 0.08 per tick for 20 ticks (1.6 blocks), thunder every 10 ticks,
        // phaseBurst at 36, end at 52. hurt ignores all but unstoppable damage during this move.
        if (t == 0) {
            anim("channel");
            setNoGravity(true);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 2f, 0.5f);
            HerobrineFx.vortex(level, this, position().add(0, 2.0, 0), getPhase().ordinal(), 9f, 3.5f, 36);
        }
        setDeltaMovement(t < 20 ? new Vec3(0, 0.08, 0) : Vec3.ZERO);
        fallDistance = 0;
        // Thunder rolls (every 10t, falling in pitch).
        if (t % 10 == 0)
            level.playSound(null, blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 0.6f, 1.4f - t * 0.01f);
        if (t == 36) {
            phaseBurst(level);
        }
        return t >= 52;
    }

    // ==================================================================
    //  DEATH
    // ==================================================================

    /** Advancement granted to the boss-bar players when Herobrine falls. */
    private static final ResourceLocation SLAYER_ADVANCEMENT =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "herobrine_slayer");

    /** Death-cinematic flags. */
    private boolean finishingDeath;
    /**
     * Set at tick 80 of the death cinematic; read by every Debris tick to switch to the faster
     * climb.
     */
    private boolean debrisAscending;
    /**
     * The source of the lethal hit, used for the real death when no player can be credited.
     */
    private DamageSource deathSource;
    /**
     * The player credited at the climax: the attacker of the lethal hit, or otherwise the last
     * player to hurt the boss.
     */
    private Player deathKiller;
    /**
     * Squared in tellParticles, so players within 64 blocks receive the forced particles.
     */
    private static final double TELL_PARTICLE_RANGE = 64.0;

    /**
     * A killing blow does not kill Herobrine outright: it holds the boss at 1 HP and
     * starts the death cinematic, which finishes the death itself. Unstoppable sources
     * die normally.
     */
    @Override
    public void die(DamageSource source) {
        // Passes through to the vanilla death on the client, on the second call that deathClimax
        // makes, and for unstoppable sources.
        if (!(level() instanceof ServerLevel level) || finishingDeath || isUnstoppable(source)) {
            super.die(source);
            return;
        }
        // Restoring 1 HP brings the boss back out of its dying state, so aiStep keeps running the
        // cinematic.
        setHealth(1.0f);
        if (currentMove == Move.DEATH) {
            return; // cinematic already rolling: extra lethal hits are shrugged off
        }
        deathSource = source;
        // Credit goes to the player behind the lethal source when there is one, otherwise to the
        // last player that hurt the boss.
        deathKiller = source.getEntity() instanceof Player p ? p : lastHurtByPlayer;
        beginDeathCinematic(level);
    }

    private void beginDeathCinematic(ServerLevel level) {
        // The death cinematic does not set DATA_CINEMA, so any cinematic flag still on is cleared
        // here.
        cinema(false);

        // Everything stops: moves end, effects vanish, shards shatter, temporary blocks go.
        if (currentMove == Move.SKY_HUNT) endSkyHunt();
        // currentMove is cleared directly, so finishMove's chains (barrage, Equality, BROKEN)
        // cannot fire.
        currentMove = null;
        pendingPhase = null;
        HerobrineFx.cancel(level, this);
        // Passing false ends Equality without the announcement and without starting the Sky Hunt.
        if (isEqualityActive()) endEquality(level, false);
        if (inBarrage) {
            inBarrage = false;
            stopTriggeredAnim("action", "channel");
            stopTriggeredAnim("action", "volley");
        }
        for (Shard s : moveShards) s.shatter(level);
        moveShards.clear();
        for (Effect e : effects) e.discard();
        effects.clear();
        clearPincerBlocks(level, true);
        pincerStage = PincerStage.IDLE;
        // Removes each temporary block that is still obsidian, with crumble particles.
        for (TempBlock tb : tempBlocks) removeTempBlock(level, tb.pos(), true);
        tempBlocks.clear();

        // DEATH has no name key and a cooldown of 0; tickCurrentMove keeps it running without a
        // target.
        startMove(Move.DEATH, getTarget());
    }

    /** The collapse cinematic — ALWAYS returns false (the death never commits here). */
    private boolean tickDeathCinematic(ServerLevel level, int t) {
        // Timeline: rise and rays from tick 0, debris until tick 99, faster debris from 80,
        // lightning every 14 ticks from 7, growl at 50, fade at 95, climax at 110.
        if (t == 0) {
            moveAnchor = position();
            anim("death");
            setNoGravity(true);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_DEATH, SoundSource.HOSTILE, 2.5f, 0.6f);
            HerobrineFx.rays(level, this, getPhase().ordinal(), 110);
            for (ServerPlayer p : getBossBarPlayers()) {
                p.sendSystemMessage(Component.translatable("message.legendarybosses.herobrine.death_line")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 120, 0, false, false));
            }
        }
        Vec3 c = moveAnchor;
        // Rise ~4 blocks over 2s above the anchor, with a growing shudder.
        double rise = Math.min(1.0, t / 40.0) * 4.0;
        // The boss rises 4 blocks over 40 ticks and then holds. The shudder grows from 0.04 to
        // 0.172 blocks at t = 110.
        double shake = 0.04 + t * 0.0012;
        // Position is set directly each tick around the fixed anchor, so knockback cannot move the
        // boss.
        setPos(c.x + (random.nextDouble() - 0.5) * shake,
                c.y + rise,
                c.z + (random.nextDouble() - 0.5) * shake);
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0;

        // Floating debris torn from the ground around the anchor, up to 160 at once.
        long alive = effects.stream().filter(e -> e instanceof Debris).count();
        // Spawns 1 + t / 18 pieces per tick (1 at first, 6 by t = 90) over a radius that grows by
        // 0.17 per tick, 13.2 blocks at t = 60, up to 160 alive.
        if (t < 100 && alive < DEATH_MAX_DEBRIS) {
            int spawn = 1 + t / 18;
            for (int i = 0; i < spawn; i++) spawnDebris(level, c, 3.0 + t * 0.17);
        }
        if (t == 80) debrisAscending = true;   // the debris now rises faster
        // Lightning around the arena; the heartbeat quickens; the Ender Dragon's growl.
        if (t % 14 == 7) {
            // Visual-only bolts land 6 to 18 blocks from the anchor at random angles, on the
            // ground.
            double ang = random.nextDouble() * Math.PI * 2;
            double dist = 6 + random.nextDouble() * 12;
            double hx = c.x + Math.cos(ang) * dist, hz = c.z + Math.sin(ang) * dist;
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            if (bolt != null) {
                bolt.moveTo(hx, groundY(level, hx, hz, c.y), hz);
                bolt.setVisualOnly(true);
                level.addFreshEntity(bolt);
            }
        }
        // The heartbeat interval shrinks from 16 ticks toward at least 4, reached at t = 96.
        int beatEvery = Math.max(4, 16 - t / 8);
        if (t % beatEvery == 0)
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 3f, 0.5f + (t / 110f));
        if (t == 50) level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3f, 0.5f);
        if (t == 95) level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3f, 0.5f);

        if (t == DEATH_CLIMAX_TICK) deathClimax(level, c);
        // Never reports done: the climax's real death ends the entity, and with it this move.
        return false;
    }

    /** Lifts a random solid block near the centre into a floating debris display. */
    private void spawnDebris(ServerLevel level, Vec3 center, double radius) {
        // Picks a random point within the radius and takes the block just below its ground height.
        double ang = random.nextDouble() * Math.PI * 2;
        double dist = random.nextDouble() * radius;
        double x = center.x + Math.cos(ang) * dist, z = center.z + Math.sin(ang) * dist;
        BlockPos pos = BlockPos.containing(x, groundY(level, x, z, center.y) - 0.5, z);
        BlockState state = level.getBlockState(pos);
        // Skips air and blocks that do not render as a plain model, so only solid-looking blocks
        // are lifted.
        if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) return;
        Vec3 at = Vec3.atCenterOf(pos);
        // Each piece is scaled 0.55 to 1.0 and is not glowing.
        Display.BlockDisplay display = spawnBlockDisplay(level, state, at, 0.55f + random.nextFloat() * 0.45f, false);
        if (display == null) return;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                at.x, at.y + 0.5, at.z, 8, 0.3, 0.1, 0.3, 0.05);
        // Rise speed 0.03–0.09 per tick, life 40–79 ticks, with a random spin on each axis per
        // tick.
        effects.add(new Debris(this, display, state, at, 0.03 + random.nextDouble() * 0.06, 40 + random.nextInt(40),
                (random.nextFloat() - 0.5f) * 20f, (random.nextFloat() - 0.5f) * 16f));
    }

    /**
     * A block torn off the ground as a spinning BlockDisplay: it drifts upward, rises
     * faster once the debris ascends, and shatters when its life runs out.
     */
    private static final class Debris extends Effect {
        /**
         * Read only for its debrisAscending flag.
         */
        private final HerobrineEntity owner;
        private final Display.BlockDisplay display;
        private final BlockState state;
        private Vec3 pos, vel;
        private final int life;
        private final float spinY, spinX;

        Debris(HerobrineEntity owner, Display.BlockDisplay display,
               BlockState state, Vec3 pos, double riseSpeed, int life, float spinY, float spinX) {
            this.owner = owner;
            this.display = display;
            this.state = state;
            this.pos = pos;
            this.vel = new Vec3(0, riseSpeed, 0);
            this.life = life;
            this.spinY = spinY;
            this.spinX = spinX;
        }

        @Override
        boolean tick(ServerLevel level) {
            // If the display was removed elsewhere, the effect ends without particles.
            if (display.isRemoved()) return true;
            // Slow drift, then a faster climb once the debris ascends.
            vel = vel.add(0, owner.debrisAscending ? 0.02 : 0.004, 0);
            // The climb accelerates. For example, starting at 0.05, after 20 ticks it is 0.13
            // before the ascent and 0.45 after it.
            pos = pos.add(vel);
            display.moveTo(pos.x, pos.y, pos.z,
                    display.getYRot() + spinY, Mth.wrapDegrees(display.getXRot() + spinX));
            // When its life runs out the piece bursts into block particles and the display is
            // removed.
            if (age >= life) {
                shatter(level);
                return true;
            }
            return false;
        }

        void shatter(ServerLevel level) {
            // Particles use the lifted block's own state, so each burst matches its block.
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    pos.x, pos.y, pos.z, 10, 0.3, 0.3, 0.3, 0.1);
            display.discard();
        }

        @Override
        void discard() {
            // Removes only the display, with no particles; used when clean-up drops the effect
            // silently.
            display.discard();
        }
    }

    /**
     * The end of the death cinematic: the final eruption, clear skies, the slayer
     * advancement, and then the real death with the killer credited.
     */
    private void deathClimax(ServerLevel level, Vec3 c) {
        // A world-wide vanilla level event played at the boss's position.
        level.globalLevelEvent(1028, blockPosition(), 0);
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 4f, 0.5f);
        // The ground under the death anchor, where the final eruption is drawn.
        Vec3 g = new Vec3(c.x, groundY(level, c.x, c.z, c.y), c.z);   // the ground below the anchor
        Vec3 heart = position().add(0, 1.0, 0);
        HerobrineFx.pillar(level, g, 3, 4.0f, 70f, 34);
        HerobrineFx.shock(level, g, 3, 1.3f, 30.0f, 1.8f);
        HerobrineFx.sweep(level, g, 3, 0.8f, 18f);
        HerobrineFx.burst(level, g, 3, 7.0f);
        HerobrineFx.flare(level, heart, 3, 9.0f, 14);
        HerobrineFx.sparks(level, heart, 3, 220, 1.5f, 1.7f);

        // Every floating chunk still alive shatters with the eruption.
        for (Effect e : effects) {
            // Debris shatters with particles; any other effect is dropped silently.
            if (e instanceof Debris d) d.shatter(level); else e.discard();
        }
        effects.clear();

        // Clear the weather, and if it is night in the overworld, skip ahead to morning.
        level.setWeatherParameters(12000, 0, false, false);
        var overworld = level.getServer().overworld();
        long dayTime = overworld.getDayTime();
        // Position within the current day. Before 1000 it jumps to 1000 of the same day; after
        // 11000 it jumps to 1000 of the next day. For example, day time 60000 has dayTick 12000,
        // which becomes 48000 + 25000 = 73000.
        long dayTick = dayTime % 24000L;
        if (dayTick < 1000L || dayTick > 11000L)
            overworld.setDayTime((dayTime - dayTick) + (dayTick < 1000L ? 1000L : 25000L));

        // Lift the darkness, announce the defeat and grant the advancement.
        AdvancementHolder slayerAdv = level.getServer().getAdvancements().get(SLAYER_ADVANCEMENT);
        // Players tracking the boss bar lose their darkness, see the defeat line, and are given
        // the advancement when it exists on the server.
        for (ServerPlayer p : getBossBarPlayers()) {
            p.removeEffect(MobEffects.DARKNESS);
            p.sendSystemMessage(Component.translatable("message.legendarybosses.herobrine.defeated")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            if (slayerAdv != null)
                p.getAdvancements().award(slayerAdv, "slay_herobrine");
        }

        // The real death, credited to the killer when there is one.
        setInvisible(true);
        // Invisible with gravity restored, so the vanilla death that follows does not show the
        // boss mid-air.
        setNoGravity(false);
        // Makes the next die call skip the cinematic and run the vanilla death.
        finishingDeath = true;
        DamageSource src;
        if (deathKiller != null) {
            lastHurtByPlayer = deathKiller;                          // kill credit
            // Recording the killer as the last attacker within the window credits the kill to
            // them.
            lastHurtByPlayerTime = 100;
            src = damageSources().playerAttack(deathKiller);
        } else {
            src = deathSource != null ? deathSource : damageSources().generic();
        }
        // Health is forced to 0 before die, so the vanilla death runs on a dead entity.
        setHealth(0.0f);
        die(src);
    }

    /** =============================== PHASES =============================== */

    private void phaseBurst(ServerLevel level) {
        // Called at tick 36 of PHASE_SHIFT. It applies the queued phase, or re-applies the current
        // one when none is pending, and clears the pending marker so threshold checks can resume.
        Phase next = pendingPhase != null ? pendingPhase : getPhase();
        pendingPhase = null;
        setPhase(next);
        stopTriggeredAnim("action", "channel");
        anim("roar");
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(getX(), getY(), getZ());
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_GROWL,
            SoundSource.HOSTILE, 2.0F, next == Phase.PHASE_2 ? 0.5F : 0.8F);
        // All bursts are drawn at ground level in the new phase's colour.
        Vec3 floor = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
        HerobrineFx.pillar(level, floor, next.ordinal(), 1.8F, 40.0F, 22);
        HerobrineFx.shock(level, floor, next.ordinal(), 1.0F, 12.0F, 1.2F);
        HerobrineFx.burst(level, floor, next.ordinal(), 4.0F);
        HerobrineFx.sparks(level, position().add(0, 1.0, 0), next.ordinal(), 60, 1.0F, 0.9F);
        // Shove everyone nearby outward; anyone standing dead center is pushed forward.
        for (LivingEntity victim : victims(getBoundingBox().inflate(8.0))) {
            // Everyone within 8 blocks takes a light 0.3 hit and a strong push outward, or forward
            // when standing at the centre.
            Vec3 away = horizontal(victim.position().subtract(position()));
            strike(victim, 0.3F);
            knock(victim, away.lengthSqr() < 0.0001 ? forward() : away, 2.4, 0.6);
        }
        String messageKey = next == Phase.PHASE_1 ? "message.legendarybosses.herobrine.phase1"
            : "message.legendarybosses.herobrine.phase2";
        for (ServerPlayer p : getBossBarPlayers()) {
            p.sendSystemMessage(Component.translatable(messageKey));
        }
        // Permanent buffs that never expire: phase 1 gives Strength I; phase 2 gives Resistance II
        // and Strength II along with a storm.
        if (next == Phase.PHASE_1) {
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, Integer.MAX_VALUE, 0, false, false));
        } else if (next == Phase.PHASE_2) {
            triggerBloodMoon(level);
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, Integer.MAX_VALUE, 1, false, false));
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, Integer.MAX_VALUE, 1, false, false));
        }
    }

    /** Queues a phase shift once health drops below two thirds, then one third. */
    private void checkPhaseThresholds() {
        // Skipped while already shifting, dying, in the barrage or with a shift queued, so a
        // threshold is acted on only once.
        if (currentMove == Move.PHASE_SHIFT || currentMove == Move.DEATH || inBarrage || pendingPhase != null) return;
        float healthFraction = getHealth() / getMaxHealth();
        Phase phase = getPhase();
        // Each check advances at most one phase. A big hit from full health to below 33% enters
        // PHASE_1 first; PHASE_2 follows at the next check after that shift and its barrage have
        // ended.
        if (phase == Phase.BASE && healthFraction <= PHASE_1_HEALTH_FRACTION) {
            beginPhaseShift(Phase.PHASE_1);
        } else if (phase == Phase.PHASE_1 && healthFraction <= PHASE_2_HEALTH_FRACTION) {
            beginPhaseShift(Phase.PHASE_2);
        }
    }

    private void beginPhaseShift(Phase next) {
        // Finishes any running move first so its clean-up runs; startMove below then overwrites
        // whatever that finish may have chained.
        if (currentMove != null && level() instanceof ServerLevel serverLevel) {
            finishMove(serverLevel);
        }
        pendingPhase = next;
        startMove(Move.PHASE_SHIFT, getTarget());
    }

    private void triggerBloodMoon(ServerLevel serverLevel) {
        // A thunderstorm lasting 6000 ticks.
        serverLevel.setWeatherParameters(0, 6000, true, true);
        // Six ember clouds at random points up to 10 blocks sideways and 6–12 blocks up.
        for (int i = 0; i < 6; i++) {
            double ox = (random.nextDouble() - 0.5) * 20.0;
            double oz = (random.nextDouble() - 0.5) * 20.0;
            HerobrineFx.embers(serverLevel,
                new Vec3(getX() + ox, getY() + 6.0 + random.nextDouble() * 6.0, getZ() + oz),
                Phase.PHASE_2.ordinal(), 24, 2.5F, 0.12F);
        }
    }

    private void playEntrance(ServerLevel serverLevel) {
        // Visual-only lightning, a burst and a push that moves living entities within 4 blocks
        // away with 1.2 speed and 0.4 of lift.
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(serverLevel);
        if (bolt != null) {
            bolt.moveTo(getX(), getY(), getZ());
            bolt.setVisualOnly(true);
            serverLevel.addFreshEntity(bolt);
        }
        serverLevel.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.HOSTILE, 1.0F, 0.7F);
        eyeFlash(serverLevel);
        HerobrineFx.burst(serverLevel, position(), getPhase().ordinal(), 3.0F);
        List<Entity> nearby = serverLevel.getEntitiesOfClass(Entity.class, getBoundingBox().inflate(4.0),
            e -> e != this && e instanceof LivingEntity);
        for (Entity entity : nearby) {
            Vec3 push = entity.position().subtract(position()).normalize().scale(1.2);
            entity.setDeltaMovement(push.x, 0.4, push.z);
            entity.hurtMarked = true;
        }
    }

    /** =============================== EQUALITY =============================== */

    /** Runs one tick of the Equality cast; returns true once the cast is over. */
    private boolean tickEquality(ServerLevel level, int k) {
        // Timeline: channel and warning at tick 0, Equality begins at 14, roar at 16, end at 36.
        // Started by finishMove after the PHASE_2 shift.
        getNavigation().stop();
        // The boss stands still for the cast, keeping only vertical motion.
        setDeltaMovement(0, getDeltaMovement().y, 0);
        if (k == 0) {
            anim("channel");
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.HOSTILE, 2.0F, 0.5F);
            level.playSound(null, blockPosition(), SoundEvents.ILLUSIONER_PREPARE_MIRROR,
                SoundSource.HOSTILE, 2.0F, 0.6F);
            for (ServerPlayer p : getBossBarPlayers()) {
                p.sendSystemMessage(Component.translatable("message.legendarybosses.herobrine.equality")
                    .withStyle(ChatFormatting.DARK_RED));
            }
        }
        if (k == 0) {
            HerobrineFx.shock(level, position(), getPhase().ordinal(), 3.5F, 46.0F, 0.6F);
        }
        if (k == 14) {
            startEquality(level);
        }
        if (k == 16) {
            stopTriggeredAnim("action", "channel");
            anim("roar");
            level.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR,
                SoundSource.HOSTILE, 2.0F, 0.6F);
        }
        return k >= 36;
    }

    private void startEquality(ServerLevel level) {
        // Each counted fighter gets chestplate item particles, sent by tellParticles so that
        // players within range see them.
        ItemParticleOption shards = new ItemParticleOption(ParticleTypes.ITEM,
            new ItemStack(Items.NETHERITE_CHESTPLATE));
        int fighters = 0;
        // Every living survival player within 64 blocks horizontally counts as a fighter.
        for (ServerPlayer player : level.players()) {
            // A fighter is a living, non-creative, non-spectator player within 64 blocks
            // horizontally, compared as a squared length against 4096.
            if (player.isAlive() && !player.isCreative() && !player.isSpectator()
                && !(horizontal(player.position().subtract(position())).lengthSqr() > 4096.0)) {
                fighters++;
                tellParticles(level, shards, player.getX(), player.getY() + 1.0, player.getZ(), 24, 0.3, 0.5, 0.3, 0.1);
                Vec3 chest = player.position().add(0, 1.0, 0);
                HerobrineFx.flare(level, chest, getPhase().ordinal(), 1.5F, 10);
                HerobrineFx.sparks(level, chest, getPhase().ordinal(), 14, 0.5F, 0.25F);
                level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ARMOR_EQUIP_NETHERITE,
                    SoundSource.HOSTILE, 1.5F, 0.8F);
                player.displayClientMessage(Component.translatable("message.legendarybosses.herobrine.equality_you")
                    .withStyle(new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.BOLD}), true);
            }
        }
        // Equality lasts for 70 HP per fighter, but never more than 40% of the current health.
        float lasts = Math.min(EQUALITY_HEALTH_PER_FIGHTER * Math.max(1, fighters), getHealth() * EQUALITY_MAX_HEALTH_SHARE);
        // Equality lasts for a share of health that grows with the fighter count. Zero fighters
        // count as one, so 2600 HP and 3 fighters give min(210, 1040) and end at 2390.
        equalityEndHealth = getHealth() - lasts;
        // The flag is set before applyPhaseLook, so the rebuild equips the statless kit.
        entityData.set(DATA_EQUALITY, true);
        applyPhaseLook(getPhase());
        level.sendParticles(shards, getX(), getY() + 1.0, getZ(), 40, 0.4, 0.6, 0.4, 0.15);
        HerobrineFx.burst(level, position(), getPhase().ordinal(), 2.0F);
        level.playSound(null, blockPosition(), SoundEvents.SMITHING_TABLE_USE, SoundSource.HOSTILE, 1.6F, 0.6F);
        level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.8F, 0.7F);
    }

    private void endEquality(ServerLevel level, boolean announced) {
        // Resets before the gear rebuild, so applyPhaseLook returns the phase gear.
        equalityEndHealth = -1F;
        entityData.set(DATA_EQUALITY, false);
        applyPhaseLook(getPhase());
        // The silent path, used by the death cinematic, skips the announcement and the Sky Hunt.
        if (!announced) return;
        level.playSound(null, blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2.0F, 0.5F);
        level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 1.5F, 0.7F);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.NETHERITE_CHESTPLATE)),
            getX(), getY() + 1.0, getZ(), 50, 0.5, 0.7, 0.5, 0.25);
        HerobrineFx.flare(level, position().add(0, 1.0, 0), getPhase().ordinal(), 3.0F, 10);
        HerobrineFx.sparks(level, position().add(0, 1.0, 0), getPhase().ordinal(), 40, 0.8F, 0.6F);
        for (ServerPlayer p : getBossBarPlayers()) {
            p.sendSystemMessage(Component.translatable("message.legendarybosses.herobrine.equality_end")
                .withStyle(ChatFormatting.DARK_RED));
        }
        // An announced end replaces any running move with the Sky Hunt against a live target.
        if (currentMove != null) {
            finishMove(level);
        }
        if (getTarget() != null && getTarget().isAlive()) {
            startMove(Move.SKY_HUNT, getTarget());
        }
    }

    public boolean isEqualityActive() {
        // Reads the synced flag, so the value is the same on client and server.
        return entityData.get(DATA_EQUALITY);
    }

    public boolean isTakingEqualHit() {
        return takingEqualHit;
    }

    /**
     * Damage of one hit during Equality: the player's own swing for melee, nothing for thorns,
     * a flat amount for anything else, then reduced through the kit armor.
     */
    private float equalHitDamage(Player player, DamageSource source) {
        // A player's direct melee hit uses their own swing damage on an 8 base; thorns deal
        // nothing; anything else deals a flat 4. All go through the kit armor at the end.
        float base;
        if (source.is(DamageTypes.PLAYER_ATTACK) && source.getDirectEntity() == player) {
            base = EqualityHandler.swingDamage(player, EQUAL_SWORD_DAMAGE);
        } else if (source.is(DamageTypes.THORNS)) {
            // Zero makes hurt return false, so thorns never damage the boss during Equality.
            return 0.0F;
        } else {
            base = EQUAL_OTHER_DAMAGE;
        }
        return EqualityHandler.throughKitArmor(this, source, base);
    }

    private void startBedrockBarrage(ServerLevel serverLevel) {
        // Started by finishMove after the PHASE_1 shift. Barrage state lives outside currentMove,
        // so tickBarrage runs instead of moves.
        inBarrage = true;
        barrageTicks = 0;
        barrageVolleyIndex = 0;
        barrageStartY = getY();
        // The hover height is computed once from the headroom at the start.
        barrageHoverY = getY() + findHoverClearance(serverLevel);
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        getNavigation().stop();
        serverLevel.playSound(null, blockPosition(), SoundEvents.WITHER_SPAWN,
            SoundSource.HOSTILE, 1.5F, 0.6F);
        HerobrineFx.dust(serverLevel, position(), 10, 1.2F, 0.6F);
        HerobrineFx.sparks(serverLevel, position().add(0, 1.0, 0), getPhase().ordinal(), 16, 0.6F, 0.3F);
        anim("channel");
        for (ServerPlayer p : getBossBarPlayers()) {
            p.sendSystemMessage(Component.translatable("message.legendarybosses.herobrine.barrage"));
        }
    }

    /** Free height above the feet (up to 15 blocks) less 3 blocks, capped at 12. */
    private double findHoverClearance(ServerLevel serverLevel) {
        // Counts the open blocks straight above the feet, up to 15, stopping at the first one with
        // collision. It returns that count minus 3, between 0 and 12: 10 open gives 7, 15 open
        // gives 12, 2 open gives 0 and no rise.
        BlockPos feet = blockPosition();
        int clear = 0;
        for (int dy = 1; dy <= 15; dy++) {
            BlockPos pos = feet.above(dy);
            if (serverLevel.getBlockState(pos).getCollisionShape(serverLevel, pos).isEmpty()) {
                clear = dy;
            } else {
                break;
            }
        }
        double headroom = Math.max(0, clear - 3);
        return Math.max(0, Math.min(BARRAGE_HEIGHT, headroom));
    }

    private void tickBarrage() {
        // Runs only on the server, where the barrage state is kept.
        if (!(level() instanceof ServerLevel serverLevel)) return;
        getNavigation().stop();
        // Hold still in the air while hovering.
        setDeltaMovement(Vec3.ZERO);
        // Velocity is zeroed and fall distance cleared each tick; height comes only from setPos
        // below.
        fallDistance = 0;
        // Ease up to the hover height over the first 20 ticks.
        double rise = Math.min(1.0, barrageTicks / 20.0);
        // Ease-out over 20 ticks: at tick 10 the rise is 0.5, eased to 0.75 of the way up.
        double eased = 1 - (1 - rise) * (1 - rise);
        setPos(getX(), barrageStartY + (barrageHoverY - barrageStartY) * eased, getZ());
        LivingEntity target = getTarget();
        // Losing the target ends the barrage early, with the same drop back down.
        if (target == null || !target.isAlive()) {
            endBarrage(serverLevel);
            return;
        }
        faceTowards(target);
        if (barrageTicks >= BARRAGE_RISE_TICKS) {
            int firingTick = barrageTicks - BARRAGE_RISE_TICKS;
            if (firingTick % 3 == 0) {
                // Flares at each origin grow with the charge before every volley.
                float charge = (firingTick % 10) / 10.0F;
                // Every 3 firing ticks each origin flares, sized by (firingTick % 10) / 10. For
                // example, firing tick 9 gives 0.45 + 0.54.
                for (int i = 0; i < 3; i++) {
                    HerobrineFx.flare(serverLevel, barrageOrigin(i), getPhase().ordinal(), 0.45F + 0.6F * charge, 5);
                }
            }
            // A volley on firing tick 200 still fires before the end check, so there are 21
            // volleys.
            if (firingTick % BARRAGE_VOLLEY_INTERVAL == 0) {
                fireVolley(serverLevel, target);
            }
            if (firingTick >= BARRAGE_DURATION_TICKS) {
                endBarrage(serverLevel);
                return;
            }
        }
        // Counting only advances after the checks, so firing tick 0 falls on the 21st barrage
        // tick.
        barrageTicks++;
    }

    private void fireVolley(ServerLevel serverLevel, LivingEntity target) {
        // Volleys whose index modulo 4 is 3 mark only the third, overhead skull as dangerous.
        boolean blueVolley = barrageVolleyIndex % BARRAGE_BLUE_SKULL_EVERY == 3;
        for (int i = 0; i < 3; i++) {
            fireWitherSkull(serverLevel, target, barrageOrigin(i), blueVolley && i == 2);
        }
        barrageVolleyIndex++;
        anim("volley");
        serverLevel.playSound(null, blockPosition(), SoundEvents.WITHER_SHOOT,
            SoundSource.HOSTILE, 1.2F, 0.8F + random.nextFloat() * 0.3F);
    }

    /** The three skull origins around the chest: left, right, overhead. */
    private Vec3 barrageOrigin(int index) {
        // Left and right origins sit 2.5 blocks to each side and 1.5 forward at chest height; the
        // third sits 2.5 above the chest.
        Vec3 fwd = forward();
        Vec3 right = right();
        Vec3 chest = position().add(0, 1.5, 0);
        return switch (index) {
            case 0 -> chest.add(fwd.scale(1.5)).add(right.scale(-2.5));
            case 1 -> chest.add(fwd.scale(1.5)).add(right.scale(2.5));
            default -> chest.add(0, 2.5, 0);
        };
    }

    private void fireWitherSkull(ServerLevel serverLevel, LivingEntity target, Vec3 origin, boolean dangerous) {
        // Lead the target by its velocity over the flight time, with some random jitter.
        Vec3 aimPoint = target.position().add(0, target.getBbHeight() * 0.5, 0);
        // Estimates flight time as distance / 1.8 ticks and leads by that much target velocity;
        // for example, 18 blocks gives 10 ticks of lead, plus up to 0.75 of random jitter.
        double flightTicks = aimPoint.distanceTo(origin) / 1.8;
        aimPoint = aimPoint.add(targetVelocity.x * flightTicks, 0, targetVelocity.z * flightTicks);
        aimPoint = aimPoint.add((random.nextDouble() - 0.5) * 1.5, 0, (random.nextDouble() - 0.5) * 1.5);
        Vec3 dir = aimPoint.subtract(origin).normalize();
        BedrockSkull skull = new BedrockSkull(ModEntityTypes.BEDROCK_SKULL.get(), serverLevel);
        skull.setOwner(this);
        // Spawned with the boss's rotation and given the initial speed and per-tick acceleration
        // set here.
        skull.moveTo(origin.x, origin.y, origin.z, getYRot(), getXRot());
        skull.setDeltaMovement(dir.scale(SKULL_LAUNCH_SPEED));
        skull.accelerationPower = SKULL_ACCELERATION;
        skull.setDangerous(dangerous);
        serverLevel.addFreshEntity(skull);
        HerobrineFx.sparks(serverLevel, origin, getPhase().ordinal(), 6, 0.2F, 0.3F);
    }

    private void endBarrage(ServerLevel serverLevel) {
        // Cleared first, so aiStep returns to moves and threshold checks on the next tick.
        inBarrage = false;
        stopTriggeredAnim("action", "channel");
        stopTriggeredAnim("action", "volley");
        setNoGravity(false);
        fallDistance = 0;
        // Drop straight back to the starting height.
        Vec3 hover = position();
        // Teleports straight back to the starting height rather than falling, so no fall is
        // involved.
        teleportTo(getX(), barrageStartY, getZ());
        HerobrineFx.blink(serverLevel, this, hover, position(), getPhase().ordinal());
        anim("slam_down");
        serverLevel.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.HOSTILE, 1.0F, 1.2F);
        HerobrineFx.burst(serverLevel, position(), getPhase().ordinal(), 2.2F);
        // A fixed 20-tick pause before the next move, instead of one from the combat flow.
        recoveryTicks = 20;
    }

    private void obsidianPincer(LivingEntity target) {
        // Does nothing outside the server or while another pincer runs.
        if (!(level() instanceof ServerLevel serverLevel)) return;
        if (pincerStage != PincerStage.IDLE) return;
        Vec3 toTarget = target.position().subtract(position());
        // When the target is offset more along z than x, the walls close along X and span along Z,
        // so they rise on the target's left and right as seen from the boss. For example, a target
        // 10 south and 2 east gets walls east and west of it.
        boolean closeAlongX = Math.abs(toTarget.z) >= Math.abs(toTarget.x);
        pincerCloseDir = closeAlongX ? Direction.EAST : Direction.SOUTH;
        pincerLineDir = closeAlongX ? Direction.SOUTH : Direction.EAST;
        // The trap springs where the target stood at cast time, not where they walk after.
        pincerCenter = target.blockPosition();
        // The walls start at offset 4 and stay there for the 12-tick warning.
        pincerOffset = PINCER_START_OFFSET;
        pincerTicks = PINCER_WARNING_TICKS;
        pincerStage = PincerStage.WARNING;
        serverLevel.playSound(null, pincerCenter, SoundEvents.RESPAWN_ANCHOR_CHARGE,
            SoundSource.HOSTILE, 1.5F, 0.5F);
        placePincerWalls(serverLevel);
        // The zone outlives each countdown by 3 ticks, so it stays visible until the next redraw.
        markPincerZone(serverLevel, pincerTicks + 3);
    }

    /** Marks the floor area between the walls at their current offset. */
    private void markPincerZone(ServerLevel serverLevel, int life) {
        // The marked size shrinks along the closing axis with the walls (3.5 at offset 4, 0.5 at
        // offset 1) while staying 3.5 along the seven-column wall.
        float close = pincerOffset - 0.5F;
        float line = 3.5F;
        boolean alongX = pincerCloseDir.getAxis() == Direction.Axis.X;
        HerobrineFx.rect(serverLevel, this, Vec3.atBottomCenterOf(pincerCenter),
            getPhase().ordinal(), alongX ? close : line, alongX ? line : close, life);
    }

    private void tickPincer() {
        // Decrements first and acts only when the countdown hits zero, so a 12-tick countdown
        // steps on its 12th call.
        if (pincerStage == PincerStage.IDLE || !(level() instanceof ServerLevel serverLevel)) return;
        if (--pincerTicks > 0) return;
        switch (pincerStage) {
            case WARNING, CLOSING -> {
                // Step order: the old walls are cleared, victims at or beyond the new offset are
                // shoved inside, then the walls are rebuilt one column closer.
                pincerOffset--;
                clearPincerBlocks(serverLevel, false);
                shoveIntoPincer();
                placePincerWalls(serverLevel);
                serverLevel.playSound(null, pincerCenter, SoundEvents.PISTON_EXTEND,
                    SoundSource.HOSTILE, 1.4F, 0.5F);
                // At offset 1 the walls meet the centre column: crush, then hold for 20 ticks
                // before clean-up.
                if (pincerOffset <= 1) {
                    crushPincer(serverLevel);
                    pincerStage = PincerStage.HOLDING;
                    pincerTicks = PINCER_HOLD_TICKS;
                    markPincerZone(serverLevel, 3);
                } else {
                    pincerStage = PincerStage.CLOSING;
                    pincerTicks = PINCER_STEP_TICKS;
                    markPincerZone(serverLevel, pincerTicks + 3);
                }
            }
            case HOLDING -> endPincer(serverLevel);
            default -> { }
        }
    }

    /** Finds the first air block above a solid one within 3 blocks of the column, else the column itself. */
    private BlockPos pincerColumnBase(ServerLevel serverLevel, int k, int a) {
        // Looks from 3 above to 3 below the column for the highest air block resting on a non-air
        // block, so walls follow slopes; the unchanged column is used if none is found.
        BlockPos col = pincerCenter.relative(pincerCloseDir, k).relative(pincerLineDir, a);
        for (int dy = 3; dy >= -3; dy--) {
            BlockPos pos = col.above(dy);
            if (serverLevel.getBlockState(pos).isAir() && !serverLevel.getBlockState(pos.below()).isAir()) {
                return pos;
            }
        }
        return col;
    }

    private void placePincerWalls(ServerLevel serverLevel) {
        // Two walls, one on each side of the center at the current offset along the closing
        // direction, each seven columns wide along the line direction and three blocks high.
        for (int side : new int[]{-1, 1}) {
            // Places obsidian only into air, recording each block so that only blocks the pincer
            // placed are later removed.
            for (int a = -PINCER_HALF_LENGTH; a <= PINCER_HALF_LENGTH; a++) {
                BlockPos base = pincerColumnBase(serverLevel, side * pincerOffset, a);
                for (int dy = 0; dy < PINCER_HEIGHT; dy++) {
                    BlockPos pos = base.above(dy);
                    if (serverLevel.getBlockState(pos).isAir()) {
                        serverLevel.setBlockAndUpdate(pos, Blocks.OBSIDIAN.defaultBlockState());
                        pincerBlocks.add(pos);
                    }
                }
                // Dust on every other column, at -2, 0 and 2, to mark the wall line.
                if (a % 2 == 0) {
                    HerobrineFx.dust(serverLevel, Vec3.atBottomCenterOf(base), 1, 0.3F, 0.5F);
                }
            }
        }
    }

    /** Moves anyone at or beyond the closing walls back inside them. */
    private void shoveIntoPincer() {
        // Checks entities up to one column past the new wall. Anyone at or beyond it is moved
        // inward by |k| - offset + 1 blocks; for example, at offset 2 an entity at k = 3 moves 2
        // blocks to k = 1.
        for (LivingEntity v : pincerVictims(pincerOffset + 1)) {
            int k = pincerCloseCoord(v);
            if (Math.abs(k) < pincerOffset) {
                continue;
            }
            // The sign of k picks the side, so victims on each side are moved toward the centre.
            int inward = k > 0 ? -1 : 1;
            Vec3 shift = Vec3.atLowerCornerOf(pincerCloseDir.getNormal()).scale(inward * (Math.abs(k) - pincerOffset + 1));
            v.teleportTo(v.getX() + shift.x, v.getY(), v.getZ() + shift.z);
            v.hurtMarked = true;
        }
    }

    /** The walls meet: damage and slow everyone caught in the middle. */
    private void crushPincer(ServerLevel level) {
        // Hits everyone within 1.5 blocks of the centre along the closing axis.
        level.playSound(null, pincerCenter, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.6f, 0.5f);
        level.playSound(null, pincerCenter, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.8f, 1.4f);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OBSIDIAN.defaultBlockState()),
                pincerCenter.getX() + 0.5, pincerCenter.getY() + 1.0, pincerCenter.getZ() + 0.5, 80, 0.4, 0.8,
                1.7999999999999998, 0.2);
        Vec3 clash = Vec3.atBottomCenterOf(pincerCenter).add(0, 1.2, 0);
        HerobrineFx.flare(level, clash, getPhase().ordinal(), 4.0f, 10);
        HerobrineFx.sparks(level, clash, getPhase().ordinal(), 40, 1.0f, 0.6f);
        for (LivingEntity v : pincerVictims(1)) {
            // 40 damage scaled by getDamageScale, plus Slowness III for 2 seconds.
            v.hurt(damageSources().mobAttack(this), PINCER_DAMAGE * getDamageScale());
            v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2));
            HerobrineFx.sparks(level, v.position().add(0, 1.0, 0), getPhase().ordinal(), 18, 0.3f, 0.4f);
        }
    }

    /** Entities within {@code maxK} blocks of the center along the closing axis. */
    private List<LivingEntity> pincerVictims(int maxK) {
        // The zone reaches maxK + 0.5 along the closing axis and 3.5 along the wall, from 3 below
        // to 6 above the centre block. For example, maxK 1 gives a 3 by 7 area.
        Vec3 c = Vec3.atLowerCornerOf(pincerCloseDir.getNormal());
        Vec3 l = Vec3.atLowerCornerOf(pincerLineDir.getNormal());
        Vec3 center = Vec3.atBottomCenterOf(pincerCenter);
        Vec3 half = c.scale(maxK + 0.5).add(l.scale(3.5));
        AABB zone = new AABB(center.x - Math.abs(half.x), center.y - 3.0, center.z - Math.abs(half.z),
                center.x + Math.abs(half.x), center.y + 3.0 + 3.0, center.z + Math.abs(half.z));
        return victims(zone);
    }

    /** Signed block offset of the entity from the center along the closing axis. */
    private int pincerCloseCoord(Entity entity) {
        // Signed whole-block offset from the centre along the closing axis; positive means east or
        // south.
        BlockPos pos = entity.blockPosition();
        return pincerCloseDir.getAxis() == Direction.Axis.X ? pos.getX() - pincerCenter.getX()
                : pos.getZ() - pincerCenter.getZ();
    }

    private void endPincer(ServerLevel level) {
        // Removes the remaining walls with particles and frees the pincer for the next cast.
        clearPincerBlocks(level, true);
        pincerStage = PincerStage.IDLE;
        pincerTicks = 0;
    }

    /** Removes the obsidian walls that are still standing, optionally with crumble particles. */
    private void clearPincerBlocks(ServerLevel level, boolean crumble) {
        // Removes a block only if it is loaded and still obsidian, so a block replaced in the
        // meantime is left alone.
        for (BlockPos pos : pincerBlocks) {
            if (level.isLoaded(pos) && level.getBlockState(pos).is(Blocks.OBSIDIAN)) {
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                if (crumble) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OBSIDIAN.defaultBlockState()),
                            pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 4, 0.3, 0.3, 0.3, 0.05);
                }
            }
        }
        pincerBlocks.clear();
    }

    private void tickEffects(ServerLevel level) {
        // Ticks over a copy, so an effect may add to the list while ticking without breaking
        // iteration. A finished effect is discarded and removed; age grows after each tick.
        if (effects.isEmpty()) {
            return;
        }
        List<Effect> snapshot = new ArrayList<>(effects);
        for (Effect e : snapshot) {
            boolean done = e.tick(level);
            e.age++;
            if (done) {
                e.discard();
                effects.remove(e);
            }
        }
    }

    /** Expanding ring of damage along the ground. */
    private final class Ring extends Effect {
        /**
         * The ring starts at radius 0.5 and grows by speed each tick until maxRadius. For example,
         * speed 0.6 and max 14 take 23 ticks.
         */
        private final Vec3 center;
        private final double speed;
        private final double maxRadius;
        private final float damageMult;
        /**
         * Entity ids already hit; each entity is hit at most once per ring.
         */
        private final Set<Integer> hit = new HashSet<>();
        private double radius = 0.5;

        Ring(Vec3 center, double speed, double maxRadius, float damageMult) {
            this.center = center;
            this.speed = speed;
            this.maxRadius = maxRadius;
            this.damageMult = damageMult;
        }

        @Override
        boolean tick(ServerLevel level) {
            // The previous radius bounds the band hit this tick: from prev - 0.6 to radius + 0.6.
            double prev = radius;
            radius += speed;
            if (age == 0) {
                HerobrineFx.shock(level, center, getPhase().ordinal(), (float) speed, (float) maxRadius);
            }
            for (LivingEntity v : victims(AABB.ofSize(center, radius * 2 + 2, 5, radius * 2 + 2))) {
                if (hit.contains(v.getId())) {
                    continue;
                }
                double dist = Math.hypot(v.getX() - center.x, v.getZ() - center.z);
                // Only grounded entities within 1.5 blocks of the ring's height are hit, so
                // jumping over the ring avoids it.
                if (dist < prev - 0.6 || dist > radius + 0.6 || !v.onGround() || Math.abs(v.getY() - center.y) > 1.5) {
                    continue;
                }
                hit.add(v.getId());
                if (strike(v, damageMult)) {
                    knock(v, new Vec3(v.getX() - center.x, 0, v.getZ() - center.z), 0.9, 0.75);
                }
            }
            return radius >= maxRadius;
        }
    }

    /**
     * A slow crescent blade: advances and stops at the first solid block so it never phases through
     * walls.
     */
    private final class Crescent extends Effect {
        /**
         * The blade hits within 2.2 + 0.4 blocks to either side of its path.
         */
        private static final double HALF_WIDTH = 2.2;
        private Vec3 pos;
        private final Vec3 dir;
        private final Vec3 perp;
        private final int life;
        private final float damageMult;
        private final Set<Integer> hit = new HashSet<>();

        /**
         * perp is the horizontal normal of dir; the hit test measures sideways distance along it.
         */
        Crescent(Vec3 pos, Vec3 dir, int life, float damageMult) {
            this.pos = pos;
            this.dir = dir;
            this.perp = new Vec3(-dir.z, 0, dir.x);
            this.life = life;
            this.damageMult = damageMult;
        }

        @Override
        boolean tick(ServerLevel level) {
            // Advances 1.1 blocks per tick; the crescent's aim lead assumes this speed.
            Vec3 next = pos.add(dir.scale(1.1));
            BlockPos nb = BlockPos.containing(next);
            // If the next point is inside a block with collision, the blade sparks and ends before
            // moving.
            if (!level.getBlockState(nb).getCollisionShape(level, nb).isEmpty()) {
                HerobrineFx.sparks(level, pos, getPhase().ordinal(), 24, 0.7f, 0.45f);
                return true;
            }
            if (age == 0) {
                // The drawn blade bows randomly 10–24 degrees to either side; this only changes
                // the look.
                float bow = (random.nextBoolean() ? 1 : -1) * (10 + random.nextFloat() * 14f);
                HerobrineFx.crescent(level, pos, dir, getPhase().ordinal(), 1.1f, 2.2f, bow, life);
            }
            pos = next;
            for (LivingEntity v : victims(AABB.ofSize(pos, HALF_WIDTH * 2 + 1, 3, HALF_WIDTH * 2 + 1))) {
                if (hit.contains(v.getId())) {
                    continue;
                }
                Vec3 rel = v.position().add(0, v.getBbHeight() * 0.5, 0).subtract(pos);
                double lateral = rel.dot(perp);
                double along = rel.dot(dir);
                // The hit area around the blade is 2.6 either side, from 1.2 behind to 1.4 ahead,
                // and 1.6 up or down from the victim's middle.
                if (Math.abs(lateral) > HALF_WIDTH + 0.4 || along < -1.2 || along > 1.4 || Math.abs(rel.y) > 1.6) {
                    continue;
                }
                hit.add(v.getId());
                if (strike(v, damageMult)) {
                    knock(v, dir, 0.9, 0.3);
                }
            }
            // Lives 22 ticks, about 24 blocks, unless a block stops it first.
            return age >= life;
        }
    }

    /** Ground fissure: each segment erupts at its point. */
    private final class Fissure extends Effect {
        /**
         * The current eruption point, kept at ground height after each step.
         */
        private Vec3 pos;
        private Vec3 dir;
        /**
         * Eruptions left. Steps happen only on even ticks, so 22 steps take about 44 ticks.
         */
        private int stepsLeft;
        /**
         * Null for the flanking fissures, which keep a straight heading.
         */
        private final LivingEntity homingTarget;
        /**
         * Each entity is hit once across the whole fissure.
         */
        private final Set<Integer> hit = new HashSet<>();

        Fissure(Vec3 start, Vec3 dir, int steps, LivingEntity homingTarget) {
            this.pos = start;
            this.dir = dir;
            this.stepsLeft = steps;
            this.homingTarget = homingTarget;
        }

        @Override
        boolean tick(ServerLevel level) {
            if (age % 2 != 0) {
                // On odd ticks only telegraph the next segment.
                Vec3 ahead = pos.add(dir.scale(1.5));
                double gy = groundY(level, ahead.x, ahead.z, pos.y);
                BlockPos under = BlockPos.containing(ahead.x, gy - 0.5, ahead.z);
                net.minecraft.world.level.block.state.BlockState there = level.getBlockState(under);
                if (!there.isAir()) {
                    tellParticles(level, new BlockParticleOption(ParticleTypes.BLOCK, there), ahead.x, gy + 0.1, ahead.z, 6, 0.3, 0.0, 0.3, 0.05);
                }
                Vec3 next = pos.add(dir);
                HerobrineFx.crack(level, pos, new Vec3(next.x, groundY(level, next.x, next.z, pos.y), next.z), getPhase().ordinal(), 0.75f, 34);
                return false;
            }
            // Turns toward a live homing target by at most 12 degrees per step.
            if (homingTarget != null && homingTarget.isAlive()) {
                Vec3 dt = horizontal(homingTarget.position().subtract(pos));
                if (dt.lengthSqr() > 1.0E-4) {
                    double cur = Math.atan2(dir.z, dir.x);
                    double want = Math.atan2(dt.z, dt.x);
                    double diff = Mth.wrapDegrees(Math.toDegrees(want - cur));
                    diff = Mth.clamp(diff, -12, 12);
                    double ang = cur + Math.toRadians(diff);
                    dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                }
            }
            pos = pos.add(dir);
            // The point is dropped to ground height after each step, so the fissure follows
            // terrain.
            double gy = groundY(level, pos.x, pos.z, pos.y);
            pos = new Vec3(pos.x, gy, pos.z);
            level.playSound(null, BlockPos.containing(pos), SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 1.0f, 0.6f);
            // Each eruption is 1 to 3 blocks tall.
            erupt(level, pos, 1 + random.nextInt(3));
            stepsLeft--;
            return stepsLeft <= 0;
        }

        /**
         * The column is one block wide and as tall as the eruption, widened by 0.3.
         */
        private void erupt(ServerLevel level, Vec3 at, int height) {
            BlockPos base = BlockPos.containing(at);
            AABB area = new AABB(base.getX(), base.getY(), base.getZ(),
                    base.getX() + 1, base.getY() + height, base.getZ() + 1).inflate(0.3);
            List<LivingEntity> inColumn = victims(area);
            for (LivingEntity v : inColumn) {
                // hit.add returns false for repeats, so each entity is struck at most once; a
                // struck entity is launched up at 1.05 with most horizontal speed removed.
                if (hit.add(v.getId()) && strike(v, 0.6f)) {
                    v.setDeltaMovement(v.getDeltaMovement().x * 0.2, 1.05, v.getDeltaMovement().z * 0.2);
                    v.hurtMarked = true;
                }
            }
            if (inColumn.isEmpty()) {
                // nobody in the column: raise a short-lived obsidian pillar
                for (int i = 0; i < height; i++) {
                    // Temporary obsidian appears only where no one stands, lasting 30–39 ticks and
                    // only in air blocks.
                    placeTempBlock(level, base.above(i), 30 + random.nextInt(10));
                }
            }
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OBSIDIAN.defaultBlockState()),
                    at.x, at.y + 0.5, at.z, 12, 0.3, 0.4, 0.3, 0.1);
            HerobrineFx.sparks(level, new Vec3(at.x, at.y + height, at.z), getPhase().ordinal(), 5, 0.25f, 0.22f);
        }
    }

    /** Obsidian shard: orbiting warning -> flies toward the player -> breaks on hit or on a block. */
    private static final class Shard extends Effect {
        /**
         * The mode values are compared directly by finishMove and tickShardStorm, where 0 means
         * still orbiting.
         */
        static final int ORBIT = 0,
                FLY = 1,
                METEOR = 2;
        private final HerobrineEntity owner;
        private final Display.BlockDisplay display;
        private Vec3 pos;
        private Vec3 vel = Vec3.ZERO;
        /**
         * Package-visible so the boss can test whether a shard is still orbiting.
         */
        int mode;
        private int index;
        /**
         * Orbit slot and total, which set the shard's angle round the boss.
         */
        private int count;
        private Vec3 impact;
        /**
         * Ticks left before a meteor detonates.
         */
        private int fallTicks;
        /**
         * Set by shatter, discard and detonation; later ticks and shatters do nothing.
         */
        private boolean finished;

        private Shard(HerobrineEntity owner, Display.BlockDisplay display, Vec3 pos, int mode) {
            this.owner = owner;
            this.display = display;
            this.pos = pos;
            this.mode = mode;
        }

        static Shard orbiting(HerobrineEntity owner, ServerLevel level, int index, int count) {
            // Slot i of count starts at angle 2πi/count, 2.4 blocks out.
            double ang = Math.PI * 2 * index / count;
            Vec3 start = owner.position().add(Math.cos(ang) * 2.4, 0, Math.sin(ang) * 2.4);
            // A 0.8 obsidian display without glow; null when the display entity cannot be created.
            Display.BlockDisplay d = spawnBlockDisplay(level, Blocks.OBSIDIAN.defaultBlockState(), start, 0.8f, false);
            if (d == null) {
                return null;
            }
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OBSIDIAN.defaultBlockState()),
                    start.x, start.y + 0.2, start.z, 10, 0.3, 0.1, 0.3, 0.1);
            HerobrineFx.dust(level, start, 3, 0.4f, 0.45f);
            Shard s = new Shard(owner, d, start, ORBIT);
            s.index = index;
            s.count = count;
            return s;
        }

        /** Meteor: falls from {@code start} to {@code impact} over {@code fallTicks}, then detonates. */
        static Shard meteor(HerobrineEntity owner, ServerLevel level, Vec3 start, Vec3 impact, int fallTicks) {
            // Meteors use a larger glowing crying-obsidian display.
            Display.BlockDisplay d = spawnBlockDisplay(level, Blocks.CRYING_OBSIDIAN.defaultBlockState(), start, 1.6f, true);
            if (d == null) {
                return null;
            }
            Shard s = new Shard(owner, d, start, METEOR);
            s.impact = impact;
            s.fallTicks = fallTicks;
            // A constant per-tick step from start to impact, so the meteor arrives exactly after
            // fallTicks ticks.
            s.vel = impact.subtract(start).scale(1.0 / fallTicks);
            int phase = owner.getPhase().ordinal();
            // Mark the impact zone for the whole fall.
            HerobrineFx.zone(level, owner, impact, phase, 2.2f, fallTicks, 0.35f);
            // A comet follows the falling path.
            HerobrineFx.comet(level, owner, start, s.vel, phase, 1.0f, fallTicks);
            return s;
        }

        /** Launches the shard at the target, leading its horizontal movement. */
        void launchAt(LivingEntity target) {
            Vec3 aim = target.position().add(0, target.getBbHeight() * 0.5, 0);
            // Account for the target's predictive velocity horizontally (time-to-impact approximation)
            double eta = aim.distanceTo(pos) / 1.4;
            aim = aim.add(owner.targetVelocity.x * eta, 0, owner.targetVelocity.z * eta);
            vel = aim.subtract(pos).normalize().scale(1.4);
            mode = FLY;
            // Age restarts so the 80-tick flight limit counts from launch.
            age = 0;
        }

        @Override
        boolean tick(ServerLevel level) {
            // Also ends a shard whose display disappeared elsewhere.
            if (finished || display.isRemoved()) {
                return true;
            }
            Vec3 prev = pos;
            switch (mode) {
                case ORBIT -> {
                    // Rises to 2.9 blocks over 12 ticks while circling at 0.18 radians per tick,
                    // with a small bob offset by slot.
                    double rise = Math.min(1, age / 12.0);
                    double ang = Math.PI * 2 * index / count + age * 0.18;
                    pos = owner.position().add(Math.cos(ang) * 2.4, 0.3 + rise * 2.6 + Math.sin(age * 0.3 + index) * 0.15,
                            Math.sin(ang) * 2.4);
                    HerobrineFx.streak(level, prev, pos, owner.getPhase().ordinal(), 0.09f, 7);
                    // A shard never thrown launches itself after 120 ticks of orbit, or shatters
                    // if there is no live target.
                    if (age > 120) { // orbited long enough: launch at the target if there is one, otherwise shatter
                        LivingEntity t = owner.getTarget();
                        if (t != null && t.isAlive()) {
                            launchAt(t);
                        } else {
                            shatter(level);
                            return true;
                        }
                    }
                }
                case FLY -> {
                    // Gravity of 0.012 per tick bends the flight into a slight arc.
                    vel = vel.add(0, -0.012, 0); // slight arc
                    pos = pos.add(vel);
                    // A ray from the old to the new position catches any block passed in between,
                    // so fast shards do not skip through walls.
                    HitResult hr = level.clip(new ClipContext(prev, pos, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, owner));
                    if (hr.getType() != HitResult.Type.MISS) {
                        pos = hr.getLocation();
                        shatter(level);
                        return true;
                    }
                    // The first entity in the box ends the shard even if strike fails, for example
                    // when the victim is immune.
                    for (LivingEntity v : owner.victims(AABB.ofSize(pos, 1.3, 1.3, 1.3))) {
                        if (owner.strike(v, 0.55f)) {
                            owner.knock(v, vel, 0.8, 0.3);
                        }
                        shatter(level);
                        return true;
                    }
                    HerobrineFx.streak(level, prev, pos, owner.getPhase().ordinal(), 0.22f, 10);
                    // Shatters after 80 ticks of flight even if nothing was hit.
                    if (age > 80) {
                        shatter(level);
                        return true;
                    }
                }
                case METEOR -> {
                    pos = pos.add(vel);
                    fallTicks--;
                    if (fallTicks <= 0) {
                        // Detonate at the impact point.
                        HerobrineFx.quietExplosion(level, owner, new Vec3(impact.x, impact.y + 0.5, impact.z), 2.4f,
                                net.minecraft.world.level.Explosion.BlockInteraction.KEEP);
                        HerobrineFx.burst(level, impact, owner.getPhase().ordinal(), 2.4f, 3);
                        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.CRYING_OBSIDIAN.defaultBlockState()),
                                impact.x, impact.y + 0.5, impact.z, 40, 0.8, 0.4, 0.8, 0.2);
                        finished = true;
                        return true;
                    }
                }
            }
            // tumble
            display.moveTo(pos.x, pos.y, pos.z, display.getYRot() + 23f, Mth.wrapDegrees(display.getXRot() + 17f));
            return false;
        }

        void shatter(ServerLevel level) {
            // Guarded by finished, so a shard shattered twice, for example by finishMove and then
            // its own tick, only bursts once.
            if (finished) {
                return;
            }
            finished = true;
            level.playSound(null, BlockPos.containing(pos), SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 1.2f, 0.7f);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OBSIDIAN.defaultBlockState()),
                    pos.x, pos.y, pos.z, 20, 0.3, 0.3, 0.3, 0.15);
            HerobrineFx.sparks(level, pos, owner.getPhase().ordinal(), 12, 0.3f, 0.35f);
            display.discard();
        }

        @Override
        void discard() {
            // Marks the shard finished without particles, so its own later tick ends it at once.
            finished = true;
            display.discard();
        }
    }

    private static Display.BlockDisplay spawnBlockDisplay(ServerLevel level, net.minecraft.world.level.block.state.BlockState block,
            Vec3 pos, float size, boolean glow) {
        // Builds the display from NBT: the shared tag list, the block, a centring translation of
        // -size/2 with uniform scale, and identity rotations (0, 0, 0, 1), so the block spins
        // about its own middle.
        Display.BlockDisplay d = EntityType.BLOCK_DISPLAY.create(level);
        if (d == null) {
            return null;
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Tags", FxCleanup.tagList());
        tag.put("block_state", NbtUtils.writeBlockState(block));
        CompoundTag tf = new CompoundTag();
        tf.put("translation", floatList(-size / 2f, -size / 2f, -size / 2f));
        tf.put("scale", floatList(size, size, size));
        tf.put("left_rotation", floatList(0, 0, 0, 1));
        tf.put("right_rotation", floatList(0, 0, 0, 1));
        tag.put("transformation", tf);
        // Glowing displays get full block and sky brightness, so meteors stay bright in the dark.
        if (glow) {
            CompoundTag br = new CompoundTag();
            br.putInt("block", 15);
            br.putInt("sky", 15);
            tag.put("brightness", br);
        }
        // The NBT is loaded before placement and spawning, so the display appears already
        // configured.
        d.load(tag);
        d.moveTo(pos.x, pos.y, pos.z, 0, 0);
        level.addFreshEntity(d);
        return d;
    }

    private static ListTag floatList(float... values) {
        // Turns the floats into the NBT list form that the transformation fields read.
        ListTag list = new ListTag();
        for (float v : values) {
            list.add(FloatTag.valueOf(v));
        }
        return list;
    }

    private void placeTempBlock(ServerLevel level, BlockPos pos, int lifeTicks) {
        // Only replaces air and records the block with its expiry tick.
        if (level.getBlockState(pos).isAir()) {
            level.setBlockAndUpdate(pos, Blocks.OBSIDIAN.defaultBlockState());
            tempBlocks.add(new TempBlock(pos, tickCount + lifeTicks));
        }
    }

    /** Removes temporary obsidian whose time has run out. */
    private void tickTempBlocks(ServerLevel level) {
        // The iterator lets expired entries be removed while looping; each expired block is
        // cleared with particles.
        if (tempBlocks.isEmpty()) return;
        Iterator<TempBlock> iterator = tempBlocks.iterator();
        while (iterator.hasNext()) {
            TempBlock temp = iterator.next();
            if (tickCount >= temp.expireTick()) {
                removeTempBlock(level, temp.pos(), true);
                iterator.remove();
            }
        }
    }

    /**
     * Shatters boss-made obsidian at a position: pincer walls first, then temporary blocks.
     * Returns false when the position belongs to neither.
     */
    public boolean shatterObsidian(ServerLevel level, BlockPos pos) {
        if (pincerBlocks.remove(pos)) { removeTempBlock(level, pos, true); return true; }
        Iterator<TempBlock> it = tempBlocks.iterator();
        while (it.hasNext()) {
            if (it.next().pos().equals(pos)) {
                it.remove();
                removeTempBlock(level, pos, true);
                return true;
            }
        }
        return false;
    }

    /** Clears the block if it is still obsidian, optionally with crumble particles. */
    private void removeTempBlock(ServerLevel level, BlockPos pos, boolean crumble) {
        // Never removes a block that was replaced meanwhile or lies in an unloaded chunk.
        if (level.isLoaded(pos) && level.getBlockState(pos).is(Blocks.OBSIDIAN)) {
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            if (crumble) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OBSIDIAN.defaultBlockState()),
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 5, 0.3, 0.3, 0.3, 0.05);
            }
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        if (level() instanceof ServerLevel serverLevel) {
            // Cancel scheduled FX and clear placed blocks and running effects.
            HerobrineFx.cancel(serverLevel, this);
            // Walls and temporary blocks are removed without particles, and effects are discarded,
            // so nothing the boss placed outlives it.
            clearPincerBlocks(serverLevel, false);
            pincerStage = PincerStage.IDLE;
            for (TempBlock temp : tempBlocks) removeTempBlock(serverLevel, temp.pos(), false);
            tempBlocks.clear();
            for (Effect effect : effects) effect.discard();
            effects.clear();
        }
        // The clean-up runs before the base removal, while the level is still reachable.
        super.remove(reason);
    }

    // ---- math helpers ----

    private static Vec3 facing(double yawDegrees) {
        // Minecraft yaw: 0 faces +z (south), 90 faces -x (west). For example, yaw 90 gives (-1, 0,
        // 0).
        double rad = Math.toRadians(yawDegrees);
        return new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
    }

    /**
     * The boss's horizontal facing from its current yaw.
     */
    private Vec3 forward() { return facing(getYRot()); }
    /** Horizontal right-hand normal to the facing. */
    private Vec3 right() { Vec3 f = forward(); return new Vec3(-f.z, 0.0, f.x); }
    /**
     * Drops the vertical part, so distances and directions built on it are horizontal.
     */
    private static Vec3 horizontal(Vec3 v) { return new Vec3(v.x, 0.0, v.z); }

    private void faceTowards(LivingEntity target) {
        // atan2(dz, dx) - 90 converts to Minecraft yaw; a target due south (dx 0, dz 1) gives 90 -
        // 90 = 0.
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        setYRot(yaw);
        // Body, head and entity yaw are all snapped, so animations face the target on the same
        // tick.
        yBodyRot = yaw;
        yHeadRot = yaw;
        getLookControl().setLookAt(target, 30.0F, 30.0F);
    }

    private void lunge(double speed) {
        Vec3 fwd = forward();
        // Overwrites the velocity with a forward push and a 0.1 hop.
        setDeltaMovement(fwd.x * speed, 0.1, fwd.z * speed);
        hasImpulse = true;
    }

    private void trackTargetVelocity(LivingEntity target) {
        // Each tick blends 40% of the latest step into the estimate; a steady 0.3 per tick gives
        // 0.12, 0.192, 0.235 and so on toward 0.3.
        Vec3 now = target.position();
        if (lastTargetPos != null) {
            Vec3 delta = now.subtract(lastTargetPos);
            // Jumps of more than 2 blocks (squared length over 4) count as zero, so a teleport
            // does not throw the estimate off.
            if (delta.lengthSqr() > 4.0) delta = Vec3.ZERO; // ignore teleports
            targetVelocity = targetVelocity.scale(0.6).add(delta.scale(0.4));
        }
        lastTargetPos = now;
    }

    private List<LivingEntity> victims(AABB area) {
        // All area damage goes through here, so canHarm's rules apply to every move.
        return level().getEntitiesOfClass(LivingEntity.class, area, this::canHarm);
    }

    private boolean canHarm(LivingEntity e) {
        // Excludes the boss itself, dead entities, spectators and any Herobrine.
        return e != this && e.isAlive() && !e.isSpectator() && !(e instanceof HerobrineEntity);
    }

    private void facePoint(Vec3 point) {
        // Snaps yaw like faceTowards, but to a point and without touching the look control.
        float yaw = (float) (Math.toDegrees(Math.atan2(
                point.z - getZ(), point.x - getX())) - 90.0);
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    /** Deals move melee damage and records the hit in the combat flow. */
    private boolean strike(LivingEntity victim, float multiplier) {
        // Damage is base times multiplier: 20 × 0.8 = 16 normally, 8 × 0.8 = 6.4 during Equality,
        // using the attribute value including any modifiers.
        float base = isEqualityActive() ? EQUAL_SWORD_DAMAGE : (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        float damage = base * multiplier;
        boolean hurt = victim.hurt(damageSources().mobAttack(this), damage);
        // Only hits that land are reported to the combat flow.
        if (hurt) flow.hit(victim);
        return hurt;
    }

    /** Throws a victim with an explicit horizontal direction. */
    private void knock(LivingEntity victim, Vec3 direction, double strength, double lift) {
        // Overwrites the victim's velocity: normalized horizontal direction times strength, plus
        // the given lift. A zero direction gives only the lift.
        Vec3 push = horizontal(direction);
        push = push.lengthSqr() < 0.0001 ? Vec3.ZERO : push.normalize().scale(strength);
        victim.setDeltaMovement(push.x, lift, push.z);
        victim.hurtMarked = true;
    }

    /** {@code halfAngleDeg} of 180 means omnidirectional (radius-only hit). */
    private void coneStrike(double range, double halfAngleDeg, float mult, double knock, double lift) {
        // An entity within 0.8 blocks is always hit; farther ones must be within halfAngleDeg of
        // the facing, which at 65 degrees means a dot product of at least 0.423.
        Vec3 fwd = forward();
        double minDot = Math.cos(Math.toRadians(halfAngleDeg));
        for (LivingEntity v : victims(getBoundingBox().inflate(range, 1.5, range))) {
            Vec3 to = horizontal(v.position().subtract(position()));
            double dist = to.length();
            if (dist > range + v.getBbWidth() * 0.5) continue;
            if (dist > 0.8 && to.normalize().dot(fwd) < minDot) continue;
            if (!strike(v, mult)) continue;
            // Pushes outward from the boss, or forward for a victim standing at his centre.
            knock(v, dist > 0.001 ? to : fwd, knock, lift);
        }
    }

    // ---- spectacle ----

    /** An arc slash effect sweeping from {@code startDeg} to {@code endDeg} in facing space. */
    private void slashArc(ServerLevel level, double radius, double startDeg,
                          double endDeg, double yOffset) {
        // A sweep of more than 200 degrees counts as a spin, drawn with a fixed roll and a wider
        // arc.
        boolean spin = Math.abs(endDeg - startDeg) > 200.0;
        // Ordinary slashes roll 18–30 degrees, the sign following the sweep direction.
        float roll = spin ? 7.0F : (endDeg > startDeg ? -1.0F : 1.0F)
                * (18.0F + random.nextFloat() * 12.0F);
        HerobrineFx.slash(level, position().add(0.0, yOffset, 0.0), forward(),
                getPhase().ordinal(), roll, (float) radius, spin ? 1.5F : 1.35F,
                (float) startDeg, (float) endDeg);
    }

    /** Sends forced particles to every player within 64 blocks. */
    private static void tellParticles(ServerLevel level, ParticleOptions particle,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Forced particles are sent to each player within 64 blocks, so players in range see them.
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(x, y, z) < TELL_PARTICLE_RANGE * TELL_PARTICLE_RANGE) {
                level.sendParticles(player, particle, true, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    private void slamImpact(ServerLevel level, double radius, float mult) {
        // Grounded slam: burst and dust, then a full hit and push within the radius, outward or
        // forward at the centre.
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 1.3F, 0.7F);
        level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                SoundSource.HOSTILE, 1.0F, 0.5F);
        HerobrineFx.burst(level, position(), getPhase().ordinal(), (float) radius);
        BlockState ground =
                level.getBlockState(blockPosition().below());
        if (ground.isAir()) ground = Blocks.OBSIDIAN.defaultBlockState();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                getX(), getY() + 0.2, getZ(), 80, radius * 0.4, 0.2, radius * 0.4, 0.2);

        for (LivingEntity v : victims(getBoundingBox().inflate(radius, 2.0, radius))) {
            Vec3 away = horizontal(v.position().subtract(position()));
            // A horizontal cylinder test inside the taller box.
            if (away.length() > radius) continue;
            if (!strike(v, mult)) continue;
            knock(v, away.lengthSqr() < 0.0001 ? forward() : away, 1.1, 0.55);
        }
    }

    // ---- teleportation ----

    /** Phases through space to a free position near {@code dest}; afterimage FX. */
    private boolean blinkTo(ServerLevel level, Vec3 dest) {
        // Tries the destination's block height and then +1, -1, +2, -2, +3, -3, taking the first
        // spot where the boss fits and the block below has collision.
        Vec3 from = position();
        for (int dy : new int[] {0, 1, -1, 2, -2, 3, -3}) {
            Vec3 candidate = new Vec3(dest.x, Math.floor(dest.y) + dy, dest.z);
            var box = getDimensions(getPose()).makeBoundingBox(candidate);
            if (level.noCollision(this, box)
                    && !level.getBlockState(BlockPos.containing(candidate.x, candidate.y - 0.5, candidate.z))
                            .getCollisionShape(level, BlockPos.containing(candidate.x, candidate.y - 0.5, candidate.z)).isEmpty()) {
                teleportTo(candidate.x, candidate.y, candidate.z);
                // Pathing is stopped after the teleport, so the boss does not walk back toward an
                // old goal.
                getNavigation().stop();
                afterimage(level, from, candidate);
                level.playSound(null, from.x, from.y, from.z,
                        SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.8F, 1.5F);
                return true;
            }
        }
        // Returns false when no height works, leaving the boss in place; many callers then try a
        // second spot.
        return false;
    }

    private void afterimage(ServerLevel level, Vec3 from, Vec3 to) {
        HerobrineFx.blink(level, this, from, to, getPhase().ordinal());
    }

    private void eyeFlash(ServerLevel level) {
        HerobrineFx.eyeFlare(level, this, getPhase().ordinal(), 1.0F, 14);
    }

    /** Top of the first solid block with open space above, scanning down from {@code refY + 3}. */
    private double groundY(ServerLevel level, double x, double z, double refY) {
        // Scans down from refY + 3 over 11 blocks for the top of a solid block with open space
        // above; the highest scanned block counts as having open space. For example, refY 64.2
        // with solid at 63 and air above gives 64.0; with no such block it returns refY.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int top = Mth.floor(refY) + 3;
        boolean aboveOpen = true;
        for (int y = top; y >= top - 10; y--) {
            pos.set(Mth.floor(x), y, Mth.floor(z));
            boolean solid = !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
            if (solid && aboveOpen) return y + 1.0;
            aboveOpen = !solid;
        }
        return refY;
    }

    private DustParticleOptions phaseDust(float size) {
        // The same per-phase colours as the rest of the phase styling: cyan, violet, red.
        Vector3f color = switch (getPhase()) {
            case BASE -> new Vector3f(0.35F, 0.9F, 1.0F);
            case PHASE_1 -> new Vector3f(0.55F, 0.3F, 1.0F);
            case PHASE_2 -> new Vector3f(0.85F, 0.05F, 0.1F);
        };
        return new DustParticleOptions(color, size);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Ignores damage the boss causes itself.
        if (source.getEntity() == this) return false;
        if (currentMove == Move.DEATH && !isUnstoppable(source)) return false;
        if (currentMove == Move.PHASE_SHIFT && !isUnstoppable(source)) return false;
        // A raised guard blocks the hit entirely before any other rule applies.
        if (guardBlocks(source)) return false; // guard raised — the hit is blocked
        // Clash: a direct player melee hit late in the duel is parried once.
        if (currentMove == Move.DUEL && moveTick >= 80 && !clashed
                && !isUnstoppable(source)
                && source.is(DamageTypes.PLAYER_ATTACK) && source.getEntity() instanceof Player
                && source.getDirectEntity() == source.getEntity()) {
            // Parries exactly one direct player melee hit at moveTick 80 or later of a duel;
            // tickDuel reacts on its next tick.
            clashed = true;
            return false;
        }

        // Broken and executed states leave the boss open to extra damage.
        boolean opening = currentMove == Move.BROKEN || currentMove == Move.EXECUTED;
        // The finisher is found before the amount is changed and is never found for unstoppable
        // damage.
        Player finisher = isUnstoppable(source) ? null
                : execution.finisher(source, currentMove == Move.BROKEN, moveTick);
        boolean equal = false;

        if (isEqualityActive() && source.getEntity() instanceof Player player) {
            // Unstoppable or exempt damage keeps its amount even during Equality.
            if (isUnstoppable(source) || EqualityHandler.exempt(player)) {
                // unstoppable or exempt damage keeps its amount
            } else {
                amount = equalHitDamage(player, source);
                // A converted amount of zero (thorns) is refused outright.
                if (amount <= 0.0F) return false;
                equal = true;
            }
        }

        // Only direct hits from a living attacker can be countered or absorbed.
        if (level() instanceof ServerLevel serverLevel
                && source.getDirectEntity() instanceof LivingEntity attacker
                && source.getEntity() == attacker && !isUnstoppable(source)) {
            // The chance to counter a direct hit rises with the phase.
            float counterChance = 0.15F + 0.05F * getPhase().ordinal();
            // 15%, 20% or 25% by phase, while idle and outside the barrage, within 5 blocks and
            // off cooldown: the hit is dodged and COUNTER starts against the attacker.
            if (currentMove == null && !inBarrage && counterCooldown <= 0
                    && distanceTo(attacker) < 5.0F && random.nextFloat() < counterChance) {
                counterCooldown = Move.COUNTER.cooldown;
                startMove(Move.COUNTER, attacker);
                return false;
            }
            // Phase 2, outside the open states: a hit is sometimes caught and mostly absorbed.
            if (getPhase() == Phase.PHASE_2 && !opening && random.nextFloat() < 0.15F) {
                Vec3 spark = position().add(0.0, 1.3, 0.0);
                HerobrineFx.flare(serverLevel, spark, getPhase().ordinal(), 1.2F, 8);
                HerobrineFx.sparks(serverLevel, spark, getPhase().ordinal(), 14, 0.25F, 0.4F);
                serverLevel.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                        SoundSource.HOSTILE, 1.0F, 1.4F);
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 4));
                // The absorbed hit deals 5%, so 100 becomes 5, and it skips the Judgment and
                // opening multipliers below.
                return takeHit(source, amount * 0.05F, equal);
            }
        }

        // Judgment damage reduction: 100 becomes 40.
        if (currentMove == Move.JUDGMENT) amount *= 0.4F;

        if (finisher != null) {
            // A finisher deals the execution's finishing damage.
            amount = execution.finishingDamage(amount);
        } else if (opening) {
            // Open states without a finisher take 1.5 times damage.
            amount *= 1.5F;
        }

        // Damage goes through takeHit, so the Equality flag is visible during the base call.
        boolean hurt = takeHit(source, amount, equal);
        // A finisher during BROKEN that does not kill ends the stagger and starts the executed
        // sequence.
        if (hurt && finisher != null && currentMove == Move.BROKEN
                && !isDeadOrDying() && level() instanceof ServerLevel serverLevel) {
            finishMove(serverLevel);                       // a finisher that didn't kill starts the execution
            execution.begin(finisher);
            startMove(Move.EXECUTED, getTarget());
        }
        return hurt;
    }

    /** Guard FX: phase-coloured sparks, plus a shield sound when {@code extras} is set. */
    @Override
    protected void playGuardFx(ServerLevel level, Vec3 at, boolean extras) {
        // The extra version uses more sparks and a shield sound with a slightly random pitch.
        HerobrineFx.sparks(level, at, getPhase().ordinal(), extras ? 9 : 4, 0.12F, 0.28F);
        if (extras) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.SHIELD_BLOCK,
                    SoundSource.HOSTILE, 1.0F, 0.9F + random.nextFloat() * 0.3F);
        }
    }

    /** Applies the hit through the base class, flagged as an equality hit meanwhile. */
    private boolean takeHit(DamageSource source, float amount, boolean equal) {
        // The flag is reset in finally, so an exception cannot leave it set.
        takingEqualHit = equal;
        try {
            return super.hurt(source, amount);
        } finally {
            takingEqualHit = false;
        }
    }

    /**
     * The flight watch treats these windows as the boss's own launching, not as player flight.
     */
    @Override
    protected boolean isDisplacingPlayers() {
        // rising dragon, execution, or shortly after a sky hunt smash
        return currentMove == Move.RISING_DRAGON || currentMove == Move.EXECUTION
                || (currentMove == Move.SKY_HUNT
                        && moveTick - skyLastSmashTick < 30);
    }

    private void tickFlightWatch(ServerPlayer target) {
        // Counts ticks the target hovers in the air without falling or an ordinary reason.
        boolean airborne = !target.onGround() && !target.isInWater() && !target.isInLava()
                && !target.onClimbable() && target.getVehicle() == null
                && !target.hasEffect(MobEffects.SLOW_FALLING)
                && !target.hasEffect(MobEffects.LEVITATION);
        // Any ground contact, ordinary support, displacement by the boss or a fall of more than
        // 0.05 resets the count; only continuous floating counts.
        if (!airborne || isDisplacingPlayers() || target.fallDistance > 0.05F) {
            flightSuspicionTicks = 0;
        } else {
            flightSuspicionTicks++;
        }
        // After 30 ticks of floating, the count resets and punishFlight fires, then waits 200
        // ticks before another punishment.
        if (flightSuspicionTicks >= FLIGHT_SUSPICION_THRESHOLD && flightAbilityCooldown <= 0) {
            flightSuspicionTicks = 0;
            flightAbilityCooldown = FLIGHT_ABILITY_COOLDOWN;
            punishFlight(target);
        }
    }

    private void tickGearWatch(ServerPlayer target) {
        // Checked only off cooldown, and the cooldown restarts only when the compat check finds
        // the gear.
        if (gearAbilityCooldown > 0) return;
        if (AvaritiaCompat.isWieldingInfinityGear(target)) {
            gearAbilityCooldown = GEAR_ABILITY_COOLDOWN;
            punishInfinityGear(target);
        }
    }

    private void punishFlight(ServerPlayer target) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        anim("cast");
        serverLevel.playSound(null, blockPosition(), SoundEvents.WITHER_SPAWN,
                SoundSource.HOSTILE, 0.6F, 1.3F);
        Vec3 struck = target.position().add(0.0, 1.0, 0.0);
        // A streak from above strikes the target, then an impact flare.
        HerobrineFx.streak(serverLevel, struck.add(0.0, 10.0, 0.0), struck,
                getPhase().ordinal(), 0.5F, 9);
        HerobrineFx.flare(serverLevel, struck, getPhase().ordinal(), 3.0F, 10);
        HerobrineFx.sparks(serverLevel, struck, getPhase().ordinal(), 30, 0.5F, 0.7F);
        target.sendSystemMessage(Component.translatable(
                "message.legendarybosses.herobrine.no_fly." + random.nextInt(TAUNT_LINE_COUNT)));
        // Turns off ability flight and syncs the change to the client.
        if (target.getAbilities().flying) {
            target.getAbilities().flying = false;
            target.onUpdateAbilities();
        }
        // Forces a fast drop at -1.4, keeping 30% of horizontal speed, with fall distance cleared
        // beforehand.
        target.setDeltaMovement(target.getDeltaMovement().x * 0.3, -1.4,
                target.getDeltaMovement().z * 0.3);
        target.hurtMarked = true;
        target.fallDistance = 0.0F;
        // GROUNDED lasts until onFightEndedFor removes it; Weakness II lasts 5 seconds.
        target.addEffect(new MobEffectInstance(ModEffects.GROUNDED,
                GROUNDED_DURATION, 0));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1));
    }

    private void punishInfinityGear(ServerPlayer target) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        anim("cast");
        serverLevel.playSound(null, blockPosition(), SoundEvents.CONDUIT_DEACTIVATE,
                SoundSource.HOSTILE, 0.8F, 0.7F);
        Vec3 bound = target.position().add(0.0, 1.0, 0.0);
        HerobrineFx.flare(serverLevel, bound, getPhase().ordinal(), 2.0F, 12);
        HerobrineFx.sparks(serverLevel, bound, getPhase().ordinal(), 18, 0.5F, 0.15F);
        target.sendSystemMessage(Component.translatable(
                "message.legendarybosses.herobrine.gear." + random.nextInt(TAUNT_LINE_COUNT)));
        // BOUND lasts 160 ticks, and the fight's end removes it sooner.
        target.addEffect(new MobEffectInstance(ModEffects.BOUND,
                BOUND_DURATION, 0));
    }

    @Override
    protected void onFightEndedFor(ServerPlayer player) {
        // Removes both punishment effects when the fight ends for a player; this is what ends
        // GROUNDED's endless duration.
        player.removeEffect(ModEffects.GROUNDED);
        player.removeEffect(ModEffects.BOUND);
    }

}
