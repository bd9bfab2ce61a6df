/*
 * Runs a three-phase sword boss on the server. Each aiStep plays the entrance once, then ticks
 * lingering ground hazards, cooldowns, poise and the phase checks. After that it either advances
 * the running move or, once a recovery countdown runs out, rolls a weighted move for the current
 * phase. Every move is a per-tick state machine keyed on moveTick and ends through finishMove,
 * which sets recovery, opens a punish window and may chain into BROKEN or DISARMED. hurt applies
 * the guard ward, openings, executions and poise, while die holds him at 1 HP until the death
 * cinematic's climax calls die again for real.
 */
package com.jalberen.legendarybosses.entity.boss;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.BlackboneGuardEntity;
import com.jalberen.legendarybosses.entity.fx.BlackBoneFx;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.event.BlackBoneCrater;
import com.jalberen.legendarybosses.registry.ModEffects;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModItems;
import com.jalberen.legendarybosses.util.AvaritiaCompat;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * BlackBone: a three-phase sword knight (COMMANDER, SILENT, LAST_STAND) who
 * raises and commands guards, builds poise toward a stagger, can be disarmed
 * and executed, and plays cinematics for his intro, phase shifts and death.
 */
public class BlackBoneEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

    /**
     * GeckoLib state for this entity, handed out by getAnimatableInstanceCache and driven by the
     * controllers built in registerControllers.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    // ---------------------------------------------------------------- phases

    public enum Phase { COMMANDER, SILENT, LAST_STAND }

    /**
     * Phase ordinal mirrored to clients; getPhase clamps whatever it reads into the enum range, so
     * an out-of-range value reads as the nearest valid phase.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(BlackBoneEntity.class, EntityDataSerializers.INT);
    /**
     * Written only by pulse as sequence times four plus a kind from 1 to 3, so every write yields
     * a new value even when the same kind repeats back to back.
     */
    private static final EntityDataAccessor<Integer> DATA_PULSE =
            SynchedEntityData.defineId(BlackBoneEntity.class, EntityDataSerializers.INT);
    /**
     * Synced flag set by cinema(); it is separate from Move.cinematic(), which is what hurt and
     * the stagger checks actually test.
     */
    private static final EntityDataAccessor<Boolean> DATA_CINEMA =
            SynchedEntityData.defineId(BlackBoneEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * False while the sword is out of his hand (thrown, knocked away or flung at death); it starts
     * true and readAdditionalSaveData forces it back to true.
     */
    private static final EntityDataAccessor<Boolean> DATA_ARMED =
            SynchedEntityData.defineId(BlackBoneEntity.class, EntityDataSerializers.BOOLEAN);
    /** Client flag: set during the death cinematic. */
    private static final EntityDataAccessor<Boolean> DATA_EYES_OUT =
            SynchedEntityData.defineId(BlackBoneEntity.class, EntityDataSerializers.BOOLEAN);
    /** Poise meter, 0..100; {@value #POISE_MAX} staggers him. */
    private static final EntityDataAccessor<Integer> DATA_POISE =
            SynchedEntityData.defineId(BlackBoneEntity.class, EntityDataSerializers.INT);

    /** Awarded to the boss-bar players when he dies. */
    private static final ResourceLocation SLAYER_ADVANCEMENT =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "blackbone_slayer");

    /**
     * One fixed hitbox, 0.72 wide and 2.25 tall, returned for every pose.
     */
    private static final EntityDimensions SIZE = EntityDimensions.scalable(0.72F, 2.25F);

    // ------------------------------------------------------------ tuning knobs

    private static final float SILENT_HEALTH_FRACTION = 0.60f;
    /**
     * checkPhaseThresholds compares health over max health against these: at or below 0.60
     * COMMANDER shifts to SILENT, at or below 0.30 SILENT shifts to LAST_STAND, which with the
     * base 6500 health from createAttributes is 3900 and 1950 HP.
     */
    private static final float LAST_STAND_HEALTH_FRACTION = 0.30f;

    /** Guards raised by the intro, and the most that can ever stand at once. */
    private static final int GUARD_COUNT = 4;
    /**
     * raiseGuards only fills the room left under this cap, so with 4 guards alive a request for 4
     * raises just 2.
     */
    private static final int GUARD_CAP = 6;
    /** Damage reduction per guard within {@link #WARD_RANGE} blocks. */
    private static final float WARD_PER_GUARD = 0.08f;
    /**
     * Compared against squared guard distance in guardWard and wardFx, so the real test is
     * distance squared under 576.
     */
    private static final double WARD_RANGE = 24.0;
    /** Minimum gap between guard waves raised by a Rally order. */
    private static final int RALLY_COOLDOWN = 500;

    /** Poise: 0..100. Filling it staggers him. */
    private static final int POISE_MAX = 100;
    /** Ticks without poise gain before the meter starts to drain. */
    private static final int POISE_QUIET = 80;
    /** Ticks after a stagger during which poise cannot build. */
    private static final int POISE_LOCK = 140;
    /** After a strike, heavy or closer, hits build extra poise for this long. */
    private static final int PUNISH_TICKS = 24;
    /** Guard stance length. */
    private static final int STANCE_TICKS = 44;

    /**
     * The wave fires on move tick 11 and each wave effect then moves 0.8 blocks a tick for 26
     * ticks, about 20.8 blocks, which is why the scar laid behind it is 20.8 long and grows 0.8 a
     * tick.
     */
    private static final int WAVE_AT = 11;
    private static final double WAVE_SPEED = 0.8;
    private static final int WAVE_TICKS = 26;
    /**
     * The sword leaves his hand on move tick 10 of the throw, and its display flies for 8 ticks to
     * the landing point.
     */
    private static final int THROW_AT = 10;
    private static final int THROW_FLIGHT = 8;
    private static final int THROW_RETURN = 46;
    private static final float THROW_RING = 5.5F;
    private static final int TOUCH_WITHER_TICKS = 60;
    /**
     * Thirty consecutive hovering ticks trigger punishFlight, which then cannot fire again for 200
     * ticks; the gear check repeats at most every 220 ticks and applies BOUND for 160.
     */
    private static final int FLIGHT_SUSPICION_THRESHOLD = 30;
    private static final int FLIGHT_ABILITY_COOLDOWN = 200;
    private static final int GEAR_ABILITY_COOLDOWN = 220;
    private static final int BOUND_DURATION = 160;
    private static final int TAUNT_LINE_COUNT = 3;

    /**
     * Each Vow sweep starts at 34 plus i times 22 and strikes 11 ticks later, so the arcs of
     * radius 4.5, 6 and 7.5 land on move ticks 45, 67 and 89; the long cleave winds up on tick 100
     * and lands on 116.
     */
    private static final int VOW_WARN = 11;
    private static final int VOW_RISE = 24;
    private static final int VOW_FIRST_CUT = 34;
    private static final int VOW_CUT_GAP = 22;
    private static final float[] VOW_RADII = {4.5F, 6.0F, 7.5F};
    private static final int VOW_CLEAVE = 100;
    private static final int VOW_CLEAVE_HIT = 116;
    private static final double VOW_CLEAVE_LENGTH = 10.0;
    private static final double VOW_CLEAVE_HALF_WIDTH = 1.4;

    /**
     * On a disarm he reels for 16 ticks while the sword flies for 14, then rams toward it; if he
     * has not reached it by move tick 70 he picks it up where he stands, and the pickup lasts 16
     * ticks.
     */
    private static final int DISARM_STAGGER = 16;
    private static final int DISARM_FLIGHT = 14;
    private static final int DISARM_MAX = 70;
    private static final int PICKUP_TICKS = 16;

    /** Phase bits for {@link Move#phases}. */
    private static final int C = 1;
    /**
     * The bits line up with phaseBit: COMMANDER is 1 << 0 = 1, SILENT 1 << 1 = 2, LAST_STAND 1 <<
     * 2 = 4.
     */
    private static final int S = 2;
    private static final int L = 4;

    // ------------------------------------------------------------------ moves

    /**
     * {@code phases} is a bitmask of the phases a move may be chosen in;
     * {@code weight} 0 = never picked at random.
     */
    private enum Move {
        /**
         * Arguments are the phase mask, the minimum and maximum target distance in blocks, the
         * cooldown in ticks (set when the move starts), the random weight, and the key suffix used
         * to announce the move, where null announces nothing.
         */
        SHOULDER_CUTS(C | S, 0, 4.6, 34, 7,              null),
        RELENTLESS   (L, 0, 5.0, 34, 7,                  null),
        CLEAVE       (C | S | L, 0, 5.0, 50, 7,          "cleave"),
        THRUST       (C | S | L, 2.5, 11.0, 50, 7,       "thrust"),
        POMMEL       (C | S | L, 0, 2.8, 60, 6,          "pommel"),
        REND         (C | S | L, 3, 18,  90, 7,          "rend"),
        COMMAND      (C | S | L, 3, 30, 160, 6,          "command"),
        WITHER_HEART (C | S | L, 0, 6.0, 180, 6,         "wither_heart"),
        WHIRL         (S | L, 0,  8.0, 110, 7,         "whirl"),
        DRAG_CHARGE   (S | L, 4.5, 20, 90,  7,         "drag_charge"),
        GUILLOTINE    (S | L, 3,  16, 100,  7,         "guillotine"),
        SHIELDBREAKER (S | L, 0,  4.5, 140, 6,         "shieldbreaker"),
        /**
         * Vow has the longest cooldown at 620 ticks and the lowest weight, 4, so it comes up
         * rarely even when in range.
         */
        VOW           (S | L, 0,  12, 620, 4,          "vow"),
        GUARD_STANCE  (C | S | L, 0,  6.0, 170, 6,     "guard_stance"),
        WITHER_WAVE   (C | S | L, 5, 22, 110, 7,       "wither_wave"),
        CALIBURN_THROW(S | L, 6, 24, 210, 6,           "caliburn_throw"),
        // cinematics and states (weight 0)
        INTRO       (0, 0, 0, 0, 0, null),
        SHIFT_SILENT(0, 0, 0, 0, 0, null),
        SHIFT_LAST  (0, 0, 0, 0, 0, null),
        DEATH       (0, 0, 0, 0, 0, null),
        BROKEN      (0, 0, 0, 0, 0, null),
        DISARMED    (0, 0, 0, 0, 0, null),
        EXECUTED    (0, 0, 0, 0, 0, null),
        STAGGERED   (0, 0, 0, 0, 0, null); // poise-break stun (execution window)

        final int phases; final double minRange; final double maxRange;
        final int cooldown; final int weight; final String nameKey;

        Move(int phases, double minRange, double maxRange, int cooldown, int weight, String nameKey) {
            this.phases = phases; this.minRange = minRange; this.maxRange = maxRange;
            this.cooldown = cooldown; this.weight = weight; this.nameKey = nameKey;
        }

        /**
         * Cinematic moves shrug off all but unstoppable damage in hurt, block phase checks,
         * staggers and parries, and keep running without a target.
         */
        boolean cinematic() { return this == INTRO || this == SHIFT_SILENT
                || this == SHIFT_LAST || this == DEATH; }

        /** Lowest phase this move can start in. */
        int firstPhase() { return (phases & 1) != 0 ? 0 : (phases & 2) != 0 ? 1 : 2; }
    }

    // ------------------------------------------------------------------ state

    /** Per-move cooldowns (ticks). */
    private final EnumMap<Move, Integer> moveCooldowns = new EnumMap<>(Move.class);
    /**
     * Move currently being ticked, or null between moves; FootworkGoal and the move roll in aiStep
     * only act while it is null.
     */
    private Move currentMove;
    /**
     * Pacing helper told of each move start, hit and finish; chooseMove asks it to reshape weights
     * and finishMove asks it for the recovery pause.
     */
    private final CombatFlow flow = new CombatFlow();
    /**
     * Execution handler: the stun states open it, hurt asks it for a finishing blow, EXECUTED
     * ticks it and finishMove ends it.
     */
    private final LegendExecution execution = new LegendExecution(this, LegendExecution.Tier.BLACKBONE);
    /**
     * Remembered so chooseMove can drop it from the candidates whenever another move is also
     * available.
     */
    private Move lastMove;
    /**
     * Groups moves into the roles CombatFlow weighs; null, cinematics and stun states all map to
     * NONE.
     */
    private static CombatFlow.Role role(Move move) {
        if (move == null) return CombatFlow.Role.NONE;
        return switch (move) {
            case SHOULDER_CUTS, RELENTLESS -> CombatFlow.Role.COMBO;
            case CLEAVE, POMMEL, WHIRL, SHIELDBREAKER, GUARD_STANCE -> CombatFlow.Role.STRIKE;
            case THRUST, DRAG_CHARGE -> CombatFlow.Role.CLOSER;
            case REND, COMMAND, WITHER_WAVE, CALIBURN_THROW -> CombatFlow.Role.RANGED;
            case WITHER_HEART, GUILLOTINE, VOW -> CombatFlow.Role.HEAVY;
            default -> CombatFlow.Role.NONE;
        };
    }
    /** Reach of the combo move available in the current phase. */
    private double comboReach() {
        // Reach handed to CombatFlow: 5.0 blocks in the last stand, where RELENTLESS is the combo,
        // and 4.6 otherwise.
        return getPhase() == Phase.LAST_STAND ? Move.RELENTLESS.maxRange : Move.SHOULDER_CUTS.maxRange;
    }
    /**
     * Counts down in aiStep only while no move runs; starts at 40, is reset by finishMove and
     * drops to 5 when no move fits.
     */
    private int recoveryTicks = 40;

    /**
     * Phase a shift is heading to, set by beginPhaseShift and cleared when the shift move applies
     * it or finishes; while set it blocks further phase checks, staggers and parries.
     */
    private Phase pendingPhase;

    // ------------------------------------------------------------- move state

    private float cinemaYaw;
    /**
     * Grows on every pulse so consecutive synced pulse values always differ.
     */
    private int pulseSeq;
    /**
     * Bodies already struck by the running move, cleared at each start, so the charge, leap and
     * ram hit any body at most once.
     */
    private final Set<LivingEntity> moveHits = new HashSet<>();
    /**
     * Move tick at which a second stage began (upswing, slam or counter), or -1 before it; the
     * drag charge, guillotine and guard stance branch on it.
     */
    private int swingAt = -1;
    /**
     * Set only when the Vow cleave lands; finishMove reads and clears it to start BROKEN.
     */
    private boolean vowLanded;

    /** Where the sword is currently stuck in the world (display entity anchor). */
    @Nullable private Vec3 swordSpot;
    /**
     * Sword display while it is thrown, flung or falling; killed by dropSwordDisplay, the throw's
     * pull-out or the death shatter.
     */
    @Nullable private DisplayFx.Handle swordDisplay;
    /**
     * When true, DISARMED just walks to the sword: no reel, no execution window and no disarm
     * message, as after an execution.
     */
    private boolean fetchOnly;
    /** >=0 once he has reached the sword and started to pick it up. */
    private int pickupAt = -1;

    // ----------------------------------------------------------------- poise

    private boolean poiseBroken;
    /**
     * Ticks since poise last rose; it only counts while poise is above zero, and the meter drains
     * once it passes POISE_QUIET.
     */
    private int poiseQuiet;
    /**
     * Counts down from POISE_LOCK after a stagger; addPoise ignores every gain while it is
     * positive.
     */
    private int poiseLock;
    /**
     * While positive, each landed player melee hit adds 8 extra poise.
     */
    private int punishTicks;

    // ----------------------------------------------------------- guards/order

    private Order order = Order.CHARGE;
    /**
     * Last Command order, kept across commands so that with both guard kinds alive volleys and
     * charges alternate; rallyCooldown gates the next Rally.
     */
    private int rallyCooldown;
    /**
     * Lets the ward message reach players only once per entity instance.
     */
    private boolean wardTold;

    // -------------------------------------------------------------- utility

    private final List<UUID> guards = new ArrayList<>();

    /**
     * Saved with the entity; set by the first aiStep or by directorHold, and while false aiStep
     * starts the intro.
     */
    private boolean playedEntrance;
    /** Set by the director: stand still and pick no moves. */
    private boolean directorHold;

    /**
     * Consecutive ticks the watched player has been aloft; any grounded tick, or a target that is
     * not a watched player, resets it.
     */
    private int flightSuspicionTicks;
    private int flightAbilityCooldown;
    private int gearAbilityCooldown;
    /** Tracked target velocity (blocks/tick, smoothed). */
    private Vec3 lastTargetPos;
    /**
     * Smoothed per-tick displacement of the target; Guillotine leads by 6 ticks of it and the
     * sword throw by 5.
     */
    private Vec3 targetVelocity = Vec3.ZERO;

    /**
     * Lingering hazards (tears, scars, waves) that outlive the move that spawned them; tickEffects
     * runs them and death or removal discards them.
     */
    private final List<Effect> effects = new ArrayList<>();

    /**
     * Both helpers are built on first use, and vfx casts the level to ServerLevel, so they must
     * only be reached from server-side code.
     */
    private DisplayFx fx;
    private BlackBoneFx dfx;

    /**
     * The boss bar is set red for every phase.
     */
    public BlackBoneEntity(EntityType<? extends BlackBoneEntity> type, Level level) {
        super(type, level);
        setBossBarColor(BossEvent.BossBarColor.RED);
    }

    // --------------------------------------------------------------- attrs

    public static AttributeSupplier.Builder createAttributes() {
        // Adds his own values to the shared base: 6500 health, 22 attack damage that strike
        // multiplies, full knockback resistance, 60 armour and a 1.2 block step height.
        return AbstractLegendBoss.createBaseAttributes()
                .add(Attributes.MAX_HEALTH, 6500.0)
                .add(Attributes.ATTACK_DAMAGE, 22.0)
                .add(Attributes.MOVEMENT_SPEED, 0.36)
                .add(Attributes.ARMOR, 60.0)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.STEP_HEIGHT, 1.2);
    }

    /**
     * Each accessor needs its default registered here before entityData can read it; he starts in
     * COMMANDER, armed, with the eyes lit and no poise.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE, Phase.COMMANDER.ordinal());
        builder.define(DATA_PULSE, 0);
        builder.define(DATA_CINEMA, false);
        builder.define(DATA_ARMED, true);
        builder.define(DATA_EYES_OUT, false);
        builder.define(DATA_POISE, 0);
    }

    /**
     * Footwork outranks the idle stroll, and the stroll also refuses to run while he has a target;
     * for targets, retaliation comes first, then the nearest player.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new FootworkGoal());
        goalSelector.addGoal(2, new WaterAvoidingRandomStrollGoal(this, 0.7) {
            @Override public boolean canUse() { return getTarget() == null && super.canUse(); }
        });
        goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 16f));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Movement between moves: closes in on the target, then circles it at
     * close range, backing off when it gets very close.
     */
    private final class FootworkGoal extends Goal {
        /**
         * Ticks left before the circling side is re-rolled, each time to a value from 30 to 69.
         */
        private int circleTimer;
        private float circleSide = 1f;

        FootworkGoal() {
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        /**
         * Runs only between moves and outside a director hold, so pathing never fights a move's
         * own motion.
         */
        @Override
        public boolean canUse() {
            LivingEntity target = getTarget();
            return target != null && target.isAlive()
                    && currentMove == null && !directorHold;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        /**
         * Clears both the path and any strafe so a starting move begins from rest.
         */
        @Override
        public void stop() {
            getNavigation().stop();
            getMoveControl().strafe(0f, 0f);
        }

        @Override
        public void tick() {
            LivingEntity target = getTarget();
            if (target == null) return;
            getLookControl().setLookAt(target, 30f, 30f);
            // Beyond 3.6 blocks he paths toward the target at speed 1.5 past 12 blocks, otherwise
            // 1.3 in the last stand or 1.1 before it; inside 3.6 he stops pathing and circles.
            double dist = distanceTo(target);
            double closeEnough = 3.6;
            if (dist > closeEnough) {
                getNavigation().moveTo(target, dist > 12.0 ? 1.5D
                        : getPhase() == Phase.LAST_STAND ? 1.3D : 1.1D);
                return;
            }
            getNavigation().stop();
            // Every 30 to 69 ticks the circling direction is rolled again, either side with even
            // odds.
            if (--circleTimer <= 0) {
                circleTimer = 30 + random.nextInt(40);
                circleSide = random.nextBoolean() ? 1f : -1f;
            }
            // close enough: circle the target
            turnToward(target, 30f);
            // Forward strafe is -0.4 (backing off) when closer than 2.2 blocks and 0 otherwise;
            // the sideways component is 0.45 in the rolled direction.
            getMoveControl().strafe(dist < 2.2 ? -0.4f : 0f, 0.45f * circleSide);
        }
    }

    // --------------------------------------------------------------- views

    @Override protected EntityDimensions getDefaultDimensions(Pose pose) { return SIZE; }

    public boolean isArmed() { return entityData.get(DATA_ARMED); }

    private void setArmed(boolean armed) { entityData.set(DATA_ARMED, armed); }

    public boolean areEyesOut() { return entityData.get(DATA_EYES_OUT); }

    /**
     * Guards count as allies, so hurt ignores damage they cause and victims never returns them.
     */
    @Override
    public boolean isAlliedTo(net.minecraft.world.entity.Entity other) {
        return other instanceof BlackboneGuardEntity || super.isAlliedTo(other);
    }

    /**
     * Holding also marks the entrance as played, so the intro never starts once a director has
     * taken over.
     */
    @Override public void directorHold(boolean hold) {
        this.directorHold = hold;
        if (hold) {
            this.playedEntrance = true;
            getNavigation().stop();
        }
    }

    /**
     * Any running move is finished first, so its chains (a landed Vow into BROKEN, an execution
     * into fetching) can fire before the requested move replaces them.
     */
    @Override public void directorMove(String name) {
        if (currentMove != null && level() instanceof ServerLevel sl) finishMove(sl);
        // Move.valueOf throws for a name that is not a Move. Example: VOW asked for in COMMANDER
        // has mask 6, and 6 AND 1 is 0, so firstPhase gives 1 and the phase switches to SILENT
        // before the move starts.
        Move move = Move.valueOf(name);
        // switch to the move's first valid phase if it cannot fire in the current one
        if ((move.phases & phaseBit(getPhase())) == 0 && move.phases != 0)
            directorPhase(Phase.values()[move.firstPhase()]);
        // The target may be null; any non-cinematic, non-stun move then ends on its first tick in
        // tickCurrentMove.
        startMove(move, getTarget());
    }

    public void directorPhase(Phase phase) {
        setPhase(phase);
    }

    /**
     * Maps a phase to its mask bit: COMMANDER 1, SILENT 2, LAST_STAND 4.
     */
    private static int phaseBit(Phase phase) { return 1 << phase.ordinal(); }

    /**
     * Built once from the sixteen moves with weight above zero, in declaration order; each is
     * named by its key or, failing that, its lower-cased enum name, such as shoulder_cuts, with
     * the first phase it can start in.
     */
    private static final List<ShowcaseMove> SHOWCASE_MOVES = java.util.Arrays.stream(Move.values())
            .filter(move -> move.weight > 0)
            .map(move -> new ShowcaseMove(move.name(),
                    move.nameKey != null ? move.nameKey : move.name().toLowerCase(java.util.Locale.ROOT),
                    move.firstPhase()))
            .toList();

    @Override public List<ShowcaseMove> showcaseMoves() { return SHOWCASE_MOVES; }
    @Override public int showcasePhase() { return getPhase().ordinal(); }
    @Override public int showcasePhaseCount() { return Phase.values().length; }
    /**
     * Health fraction at which the next phase begins; the last stand has no next phase and reports
     * 0.
     */
    @Override protected float showcaseNextPhaseHealth() {
        return switch (getPhase()) {
            case COMMANDER -> SILENT_HEALTH_FRACTION;
            case SILENT -> LAST_STAND_HEALTH_FRACTION;
            case LAST_STAND -> 0f;
        };
    }

    /**
     * A pending phase shift counts as busy even before its shift move has started.
     */
    @Override protected boolean isPerformingMove() { return currentMove != null || pendingPhase != null; }

    /**
     * Locked during the four cinematic moves or while a phase shift is pending, though not during
     * stun states.
     */
    @Override public boolean showcaseLocked() {
        return (currentMove != null && currentMove.cinematic()) || pendingPhase != null;
    }
    @Override protected boolean inDeathCinematic() { return currentMove == Move.DEATH; }
    @Override protected String victoryAnim() { return "taunt"; }

    /**
     * The departure clip and sound play only on its first tick; from tick 12 on, ash and smoke
     * puff out every third tick.
     */
    @Override protected void tickDeparture(ServerLevel level, int elapsed) {
        if (elapsed == 0) {
            anim("depart");
            level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_AMBIENT,
                    SoundSource.HOSTILE, 2.0F, 0.5F);
        }
        if (elapsed > 10 && elapsed % 3 == 0) {
            level.sendParticles(ParticleTypes.ASH, getX(), getY() + 1.0, getZ(), 12, 0.5, 1.0, 0.5, 0.02);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.4, getZ(), 2, 0.5, 0.3, 0.5, 0.01);
        }
    }
    @Override protected void playVanishFx(ServerLevel level) {
        level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1.0, getZ(), 30, 0.6, 1.0, 0.6, 0.02);
        level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_STEP,
                SoundSource.HOSTILE, 1.5F, 0.5F);
    }

    @Override public int barPhase() { return getPhase().ordinal(); }
    /**
     * Maps synced poise from 0..100 onto 0..1 for the bar, so 45 reads as 0.45.
     */
    @Override public float barPoise() {
        return entityData.get(DATA_POISE) / 100f;
    }

    /**
     * Clamps the synced index before indexing the enum, so an out-of-range value reads as the
     * nearest phase rather than throwing.
     */
    public Phase getPhase() {
        int index = entityData.get(DATA_PHASE);
        return Phase.values()[Mth.clamp(index, 0, Phase.values().length - 1)];
    }

    /** Pulse: seq*4+kind. */
    @Override public int getPulse() { return entityData.get(DATA_PULSE); }

    @Override public boolean isCinematic() { return entityData.get(DATA_CINEMA); }

    @Override
    public int flashColor() {
        return 0xC8C8C8;
    }

    /**
     * Example: on the fifth pulse with kind 2 the synced value is 5*4+2 = 22; a kind below 4 stays
     * in the low two bits.
     */
    private void pulse(int kind) {
        this.pulseSeq++;
        entityData.set(DATA_PULSE, pulseSeq * 4 + kind);
    }

    private void cinema(boolean on) { entityData.set(DATA_CINEMA, on); }

    private void setPhase(Phase phase) { entityData.set(DATA_PHASE, phase.ordinal()); }

    @Override protected LBConfig.Boss bossConfig() { return LBConfig.BLACKBONE; }

    // ------------------------------------------------------------- save / sfx

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only the phase and the entrance flag are saved; move state, poise, guards and the sword
        // display are not.
        super.addAdditionalSaveData(tag);
        tag.putInt("BlackbonePhase", getPhase().ordinal());
        tag.putBoolean("PlayedEntrance", this.playedEntrance);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // The phase is restored through directorPhase, and he is rearmed because no sword state is
        // saved.
        super.readAdditionalSaveData(tag);
        if (tag.contains("BlackbonePhase"))
            directorPhase(Phase.values()[Mth.clamp(tag.getInt("BlackbonePhase"), 0, Phase.values().length - 1)]);
        this.playedEntrance = tag.getBoolean("PlayedEntrance");
        setArmed(true);
    }

    @Override public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    @Nullable @Override protected SoundEvent getAmbientSound() { return SoundEvents.WITHER_SKELETON_AMBIENT; }
    @Nullable @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.WITHER_SKELETON_HURT; }
    @Override protected void playStepSound(BlockPos pos, BlockState state) { playSound(SoundEvents.WITHER_SKELETON_STEP, 0.6F, 0.7F); }

    // ----------------------------------------------------------- animation

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * Animation time follows the entity's own tick count.
     */
    @Override public double getTick(Object animatable) { return tickCount; }

    /**
     * Every clip the action controller can trigger, registered as animation.blackbone.<name>; anim
     * only plays names that appear here.
     */
    private static final String[] ACTION_ANIMS = {
            "sweep", "backhand", "overhead", "q_sweep", "q_back", "q_over",
            "cleave", "thrust", "pommel", "rend", "command", "plant", "spin",
            "leap", "slam", "charge", "upswing", "chop3", "vow_kneel", "vow_rise",
            "vow_sweep", "vow_cleave", "broken", "executed", "disarmed", "pickup",
            "u_run", "ram", "intro", "shift_silent", "shift_last", "death",
            "taunt", "depart", "stance", "wave", "throw", "tearout", "reel",
    };
    /** Held clips, stopped explicitly when a move ends. */
    private static final String[] HELD_ANIMS =
            {"spin", "leap", "charge", "vow_kneel", "vow_rise", "vow_cleave", "broken",
             "u_run", "ram", "depart", "stance", "throw", "reel"};

    /**
     * Three layers: the looping movement clips chosen by movementPredicate with a 5-tick blend,
     * the named action clips, and a guard loop that plays while isGuarding holds.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "movement", 5, this::movementPredicate));
        ActionController<BlackBoneEntity> action = new ActionController<>(this);
        for (String move : ACTION_ANIMS) {
            action.triggerableAnim(move, RawAnimation.begin().thenPlay("animation.blackbone." + move));
        }
        controllers.add(action);
        controllers.add(ActionController.loopWhile(this, "guard", GUARD, this::isGuarding));
    }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.blackbone.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.blackbone.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.blackbone.run");
    private static final RawAnimation L_IDLE = RawAnimation.begin().thenLoop("animation.blackbone.l_idle");
    private static final RawAnimation L_WALK = RawAnimation.begin().thenLoop("animation.blackbone.l_walk");
    private static final RawAnimation L_RUN = RawAnimation.begin().thenLoop("animation.blackbone.l_run");
    private static final RawAnimation GUARD = RawAnimation.begin().thenLoop("animation.blackbone.guard");

    /**
     * The last stand swaps in the low-stance set; a limb swing above 0.55 counts as running rather
     * than walking.
     */
    private PlayState movementPredicate(AnimationState<BlackBoneEntity> state) {
        boolean fast = state.getLimbSwingAmount() > 0.55f;
        boolean low = getPhase() == Phase.LAST_STAND;
        if (!state.isMoving()) {
            return state.setAndContinue(low ? L_IDLE : IDLE);
        }
        if (fast) return state.setAndContinue(low ? L_RUN : RUN);
        return state.setAndContinue(low ? L_WALK : WALK);
    }

    /**
     * Fires a named clip on the action controller; clips listed in HELD_ANIMS keep playing until
     * finishMove or the move stops them.
     */
    private void anim(String move) { triggerAnim("action", move); }

    @Override
    protected int getAbilityInterval() { return 100; }

    /** He has no random special abilities; his moves are chosen in {@link #chooseMove}. */
    @Override protected void performSpecialAbility() { }

    /** Blade trail length: shorter in the last stand. */
    private int trail() { return getPhase() == Phase.LAST_STAND ? 5 : 8; }

    /**
     * Created on the first call from the server level and reused after that.
     */
    private DisplayFx vfx() {
        if (this.fx == null) this.fx = new DisplayFx((ServerLevel) level());
        return this.fx;
    }

    /**
     * Wraps the shared display helper with his random source and entity id; built on first use.
     */
    private BlackBoneFx dfx() {
        if (this.dfx == null) this.dfx = new BlackBoneFx(vfx(), this.random, getId());
        return this.dfx;
    }

    // ----------------------------------------------------------------- AI

    @Override
    public void aiStep() {
        // The parent step runs first; everything below is server-only and stops once he is dead or
        // dying.
        super.aiStep();
        if (!(level() instanceof ServerLevel level) || isDeadOrDying()) return;

        // The intro starts on the first living server tick unless the saved flag or a director
        // hold says it already ran.
        if (!playedEntrance) {
            playedEntrance = true;
            startMove(Move.INTRO, getTarget());
        }

        LivingEntity target = getTarget();
        // Tracked every tick with a target so the smoothing in trackTargetVelocity has continuous
        // samples.
        if (target != null) trackTargetVelocity(target);

        vfx().tick();
        tickEffects(level);

        // Every move cooldown drops by one per tick, floored at zero.
        moveCooldowns.replaceAll((m, v) -> Math.max(0, v - 1));
        if (rallyCooldown > 0) rallyCooldown--;
        // Ward smoke lines are drawn once a second.
        if (tickCount % 20 == 0) wardFx(level);
        tickPoise(level);
        if (flightAbilityCooldown > 0) flightAbilityCooldown--;
        if (gearAbilityCooldown > 0) gearAbilityCooldown--;

        // Phase checks run before the move tick, so a shift started here plays its tick 0 on this
        // same tick.
        checkPhaseThresholds();

        if (currentMove != null) {
            tickCurrentMove(level);
        } else if (!directorHold && target != null && target.isAlive() && --recoveryTicks <= 0) {
            // Reached only when no move runs, there is no director hold, the target is alive and
            // the recovery countdown has hit zero.
            chooseMove(target);
        }

        // Ambient ash every 7 ticks; it stops once he turns invisible at the death climax.
        if (!isInvisible() && tickCount % 7 == 0) {
            level.sendParticles(ParticleTypes.ASH,
                    getX() + (random.nextDouble() - 0.5) * 0.8, getY() + 0.6 + random.nextDouble() * 1.4,
                    getZ() + (random.nextDouble() - 0.5) * 0.8, 2, 0.1, 0.1, 0.1, 0.0);
        }

        // Flight and gear are watched only on a player target that is neither in creative nor
        // spectating; otherwise the flight count resets.
        if (getTarget() instanceof ServerPlayer watched
                && !watched.isCreative() && !watched.isSpectator()) {
            tickFlightWatch(watched);
            tickGearWatch(watched);
        } else {
            flightSuspicionTicks = 0;
        }
    }

    /**
     * Filters moves by phase bit, cooldown, distance window, guard availability and line of sight,
     * drops the last move when others remain, then rolls among the rest by weight.
     */
    private void chooseMove(LivingEntity target) {
        double dist = distanceTo(target);
        int phase = phaseBit(getPhase());

        List<Move> candidates = new ArrayList<>();
        for (Move move : Move.values()) {
            if (move.weight <= 0 || (move.phases & phase) == 0) continue;
            if (cooldown(move) > 0) continue;
            if (dist < move.minRange || dist > move.maxRange) continue;
            // Command is dropped only when he has no live guard and Rally is still cooling down;
            // with guards, or with Rally ready, it stays in.
            if (move == Move.COMMAND && liveGuards().isEmpty() && rallyCooldown > 0) continue;
            // ranged moves need line of sight to the target
            if ((move == Move.REND || move == Move.WITHER_WAVE || move == Move.CALIBURN_THROW)
                    && !hasLineOfSight(target)) continue;
            candidates.add(move);
        }
        // avoid repeating the last move when there is a choice
        if (candidates.size() > 1) candidates.remove(lastMove);
        // When nothing fits he tries again in 5 ticks instead of waiting a full recovery.
        if (candidates.isEmpty()) { recoveryTicks = 5; return; }

        int[] weights = new int[candidates.size()];
        int total = 0;
        for (int i = 0; i < weights.length; i++) {
            Move move = candidates.get(i);
            int weight = move.weight;
            // Situational bonuses: pommel +4 under 2 blocks, guillotine +8 when the target is more
            // than 2.5 blocks above him, and gap closers and ranged moves +4 beyond 8 blocks;
            // CombatFlow then reshapes each weight.
            if (move == Move.POMMEL && dist < 2.0) weight += 4;
            if (move == Move.GUILLOTINE && target.getY() - getY() > 2.5) weight += 8;
            if (dist > 8.0 && (move == Move.THRUST || move == Move.DRAG_CHARGE
                    || move == Move.GUILLOTINE || move == Move.REND
                    || move == Move.WITHER_WAVE || move == Move.CALIBURN_THROW)) weight += 4;
            weights[i] = flow.weigh(weight, role(move), dist, comboReach());
            total += weights[i];
        }
        // Cumulative roll: with weights 7, 11 and 6 (total 24), a roll of 9 passes the first
        // (9-7=2) and lands in the second (2-11<0). If all weights are 0, the total is floored to
        // 1, the roll is 0, nothing goes below zero and the fallback below picks the last
        // candidate.
        int roll = random.nextInt(Math.max(1, total));
        for (int i = 0; i < weights.length; i++) {
            roll -= weights[i];
            if (roll < 0) { startMove(candidates.get(i), target); return; }
        }
        // Fallback pick when the roll never drops below zero, which happens when every weight is
        // zero.
        startMove(candidates.get(candidates.size() - 1), target);
    }

    /**
     * Moves with no entry yet count as ready.
     */
    private int cooldown(Move move) { return moveCooldowns.getOrDefault(move, 0); }

    /**
     * Resets all per-move state and starts the cooldown now, so a cooldown counts from the move's
     * start: a CLEAVE begun on tick 0 can be picked again from tick 50.
     */
    private void startMove(Move move, LivingEntity target) {
        this.currentMove = move;
        this.lastMove = move;
        this.moveTick = 0;
        this.moveTarget = target;
        this.moveAnchor = null;
        this.moveDir = null;
        this.swingAt = -1;
        this.moveHits.clear();
        moveCooldowns.put(move, move.cooldown);
        // Combo moves pick their sequence of cuts once at start, and tickCombo reads comboNow for
        // the whole move.
        if (move == Move.SHOULDER_CUTS) this.comboNow = pickCombo(SHOULDER_COMBOS);
        else if (move == Move.RELENTLESS) this.comboNow = pickCombo(RELENTLESS_COMBOS);
        this.flow.start(target);
        getNavigation().stop();
        getMoveControl().strafe(0f, 0f);
        // Announced only for moves with a name key, and only when the config option to show move
        // names is on.
        if (move.nameKey != null && LBConfig.SHOW_MOVE_NAMES.get()) announce(move.nameKey);
    }

    /**
     * Shown on the action bar of boss-bar players, bold, in red during the last stand and gray
     * before it.
     */
    private void announce(String nameKey) {
        ChatFormatting color =
                getPhase() == Phase.LAST_STAND ? ChatFormatting.RED : ChatFormatting.GRAY;
        Component text = Component.literal("« ")
                .append(Component.translatable("move.legendarybosses.blackbone." + nameKey))
                .append(" »").withStyle(color, ChatFormatting.BOLD);
        for (ServerPlayer player : getBossBarPlayers()) {
            player.displayClientMessage(text, true);
        }
    }

    /** Sends a {@code message.legendarybosses.blackbone.<key>} line to the boss-bar players. */
    private void tell(String key, ChatFormatting... style) {
        Component text = Component.translatable("message.legendarybosses.blackbone." + key).withStyle(style);
        for (ServerPlayer player : getBossBarPlayers()) player.sendSystemMessage(text);
    }

    // ========================================================= move runtime

    private LivingEntity moveTarget;
    /**
     * Ticks since the current move began; tickCurrentMove raises it after each call, so a move
     * sees 0 on its first tick.
     */
    private int moveTick;
    /**
     * Per-move ground point or direction fixed on one tick and read on later ones; both are
     * cleared at every start.
     */
    @Nullable private Vec3 moveAnchor;
    @Nullable private Vec3 moveDir;

    /**
     * Dispatches one tick to the running move's handler, then advances moveTick and finishes the
     * move when the handler reports done.
     */
    private void tickCurrentMove(ServerLevel level) {
        LivingEntity target = moveTarget;
        // cinematics and stun states run without a target; other moves end when it is gone
        if (!currentMove.cinematic() && currentMove != Move.BROKEN
                && currentMove != Move.EXECUTED && currentMove != Move.DISARMED
                && currentMove != Move.STAGGERED
                && (target == null || !target.isAlive() || target.isRemoved())) {
            // An ordinary move whose target is gone, dead or removed ends at once, without running
            // its handler.
            finishMove(level);
            return;
        }

        // Snapshot of the move before the handler runs: if the handler replaced currentMove, the
        // new move keeps moveTick 0 and the old one is not finished a second time.
        Move was = currentMove;
        int tick = moveTick;
        boolean done = switch (currentMove) {
            // Reach and dash per combo: shoulder cuts use 4.6 reach and a 0.6 lunge, relentless
            // uses 4.8 and 0.75.
            case SHOULDER_CUTS -> tickCombo(level, target, tick, comboNow, 4.6, 0.6);
            case RELENTLESS -> tickCombo(level, target, tick, comboNow, 4.8, 0.75);
            case CLEAVE -> tickCleave(level, target, tick);
            case THRUST -> tickThrust(level, target, tick);
            case POMMEL -> tickPommel(level, target, tick);
            case REND -> tickRend(level, target, tick);
            case COMMAND -> tickCommand(level, target, tick);
            case WITHER_HEART -> tickWitherHeart(level, target, tick);
            case WHIRL -> tickWhirl(level, target, tick);
            case DRAG_CHARGE -> tickDragCharge(level, target, tick);
            case GUILLOTINE -> tickGuillotine(level, target, tick);
            case SHIELDBREAKER -> tickShieldbreaker(level, target, tick);
            case VOW -> tickVow(level, target, tick);
            case GUARD_STANCE -> tickGuardStance(level, target, tick);
            case WITHER_WAVE -> tickWitherWave(level, target, tick);
            case CALIBURN_THROW -> tickCaliburnThrow(level, target, tick);
            case INTRO -> tickIntro(level, tick);
            case SHIFT_SILENT -> tickShiftSilent(level, tick);
            case SHIFT_LAST -> tickShiftLast(level, tick);
            case DEATH -> tickDeathCinematic(level, tick);
            case BROKEN -> tickBroken(level, tick);
            case DISARMED -> tickDisarmed(level, tick);
            case EXECUTED -> tickExecuted(level, tick);
            case STAGGERED -> tickStaggered(level, tick);
        };
        // the move was replaced while it ticked: leave the new one alone
        if (currentMove != was) return;
        // Advanced before finishing, so a move that returns done on tick N has run N+1 ticks.
        moveTick++;
        if (done) finishMove(level);
    }

    /**
     * Ends the running move and applies its follow-ups: recovery time, a punish window, ending the
     * execution, rearming, and the chains into DISARMED or BROKEN.
     */
    private void finishMove(ServerLevel level) {
        Move finished = currentMove;
        currentMove = null;
        // Held clips are stopped and gravity restored in case the move had turned it off.
        for (String held : HELD_ANIMS) stopTriggeredAnim("action", held);
        setNoGravity(false);
        this.fallDistance = 0f;
        cinema(false);
        // A shift move ended early still clears the pending phase, so phase checks are not blocked
        // for good.
        if (finished == Move.SHIFT_SILENT || finished == Move.SHIFT_LAST) pendingPhase = null;
        LivingEntity foe = getTarget();
        // Base recovery by phase, 14, 10 or 6 ticks, is passed with the target's distance
        // (MAX_VALUE when there is none) and the combo reach; CombatFlow returns the actual pause.
        this.recoveryTicks = flow.finish(role(finished),
                switch (getPhase()) {
                    case COMMANDER -> 14;
                    case SILENT -> 10;
                    case LAST_STAND -> 6;
                }, foe != null ? distanceTo(foe) : Double.MAX_VALUE, comboReach());
        // after a strike, heavy or closer he is open to extra poise damage for a while
        var swung = role(finished);
        if (swung == CombatFlow.Role.STRIKE || swung == CombatFlow.Role.HEAVY
                || swung == CombatFlow.Role.CLOSER) punishTicks = PUNISH_TICKS;
        // After an execution he fetches the sword if it is still out, skipping the stun window
        // because fetchOnly is set.
        if (finished == Move.EXECUTED) {
            execution.end();
            // still disarmed after the execution: go fetch the sword
            if (!isArmed() && !isDeadOrDying()) {
                fetchOnly = true;
                startMove(Move.DISARMED, getTarget());
            }
        }
        // Rearms after a disarm or a throw only if nothing was chained above; a throw cut short
        // before its pull-out also gets the sword back this way.
        if ((finished == Move.DISARMED || finished == Move.CALIBURN_THROW)
                && !isArmed() && currentMove == null) {
            dropSwordDisplay();
            setArmed(true);
        }
        // a landed Vow leaves him broken
        if (finished == Move.VOW && vowLanded && !isDeadOrDying()) {
            // Cleared first so a BROKEN started here cannot chain again when it in turn finishes.
            vowLanded = false;
            startMove(Move.BROKEN, getTarget());
        }
    }

    // ------------------------------------------------ shoulder cuts

    /** Combo cuts: each plays its clip, hits on {@code hit} and lasts {@code length} ticks. */
    private enum CutKind { LOW, OVER, POINT, HILT }

    /**
     * One cut of a combo: the clip to play, the local tick it hits on, its length in ticks, which
     * side it sweeps from, its damage multiplier, and the kind that picks the hit shape.
     */
    private record Cut(String anim, int hit, int length, boolean fromRight, float power, CutKind kind) { }

    /**
     * Each hit tick falls inside its cut; SWEEP, for example, strikes 9 ticks into its 16.
     */
    private static final Cut SWEEP = new Cut("sweep", 9, 16, true, 1.10f, CutKind.LOW);
    private static final Cut BACKHAND = new Cut("backhand", 7, 14, false, 1.00f, CutKind.LOW);
    private static final Cut OVERHEAD = new Cut("overhead", 10, 20, true, 1.35f, CutKind.OVER);
    private static final Cut POINT = new Cut("thrust", 12, 20, true, 1.25f, CutKind.POINT);
    private static final Cut HILT = new Cut("pommel", 6, 12, true, 0.75f, CutKind.HILT);

    /** Quicker cuts used by RELENTLESS. */
    private static final Cut Q_SWEEP = new Cut("q_sweep", 6, 11, true, 0.95f, CutKind.LOW);
    private static final Cut Q_BACK = new Cut("q_back", 6, 10, false, 0.90f, CutKind.LOW);
    private static final Cut Q_OVER = new Cut("q_over", 8, 15, true, 1.30f, CutKind.OVER);

    /**
     * Combos for the first two phases; each row runs its cuts back to back in tickCombo.
     */
    private static final Cut[][] SHOULDER_COMBOS = {
            {SWEEP, BACKHAND, OVERHEAD},
            {SWEEP, BACKHAND, POINT},
            {BACKHAND, SWEEP, HILT, OVERHEAD},
            {SWEEP, OVERHEAD},
            {HILT, SWEEP, BACKHAND},
            {SWEEP, BACKHAND, SWEEP, BACKHAND},
    };

    private static final Cut[][] RELENTLESS_COMBOS = {
            {Q_SWEEP, Q_BACK, Q_SWEEP, Q_BACK, Q_OVER},
            {Q_SWEEP, Q_BACK, Q_OVER, POINT},
            {Q_BACK, Q_SWEEP, HILT, Q_SWEEP, Q_OVER},
            {Q_SWEEP, Q_OVER, Q_SWEEP, Q_OVER},
            {POINT, Q_SWEEP, Q_BACK, Q_SWEEP},
    };

    private Cut[] comboNow = SHOULDER_COMBOS[0];
    /**
     * One index is shared by both combo tables, so the no-repeat rule also compares indices across
     * them.
     */
    private int lastCombo = -1;

    /** Picks a random combo, never the same index twice in a row. */
    private Cut[] pickCombo(Cut[][] combos) {
        // A repeat is rerolled by stepping 1 to length-1 places forward: with 6 combos, last 2 and
        // a roll of 2, the result is (3 + r) % 6 for r in 0..4, which can be any index but 2.
        int next = random.nextInt(combos.length);
        if (next == lastCombo) next = (next + 1 + random.nextInt(combos.length - 1)) % combos.length;
        lastCombo = next;
        return combos[next];
    }

    /**
     * Walks the cuts, adding up their lengths, to find the cut that contains this tick, then plays
     * that cut's windup and hit at its local tick.
     */
    private boolean tickCombo(ServerLevel level, LivingEntity target, int tick,
                              Cut[] combo, double reach, double dash) {
        int start = 0;
        for (Cut cut : combo) {
            int local = tick - start;
            // Cuts before or after the current one are skipped; their lengths still move the start
            // forward.
            if (local < 0 || local >= cut.length()) { start += cut.length(); continue; }

            // On a cut's first tick he turns, plays the clip, and lunges if farther than 60% of
            // reach, which for 4.6 means beyond 2.76 blocks.
            if (local == 0) {
                turnToward(target, 45f);
                anim(cut.anim());
                if (distanceTo(target) > reach * 0.6) lungeToward(target, dash);
                level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                        SoundSource.HOSTILE, 1.0F, 0.5F);
            } else if (local < cut.hit()) {
                turnToward(target, 20f);
            }
            // the point cut lunges forward while it travels
            if (cut.kind() == CutKind.POINT && local >= 7 && local <= cut.hit()) lunge(0.85);
            // The hit shape depends on the cut kind; every kind ends with the same strong swing
            // sound.
            if (local == cut.hit()) {
                Vec3 chest = position().add(0, getBbHeight() * 0.5, 0);
                switch (cut.kind()) {
                    // Low cut: wide 80-degree half-angle cone at full reach, light lift, dust
                    // scuffed along the arc.
                    case LOW -> {
                        dfx().slashArc(chest.add(0, -0.4, 0), getYRot(),
                                cut.fromRight() ? -10f : 10f, (float) reach * 0.85f,
                                cut.fromRight() ? 10f : 170f, cut.fromRight() ? 170f : 10f,
                                3, 6, 0.9f, trail());
                        scuff(level, reach * 0.8, cut.fromRight());
                        coneStrike(reach, 80, cut.power(), 0.8, 0.25);
                    }
                    // Overhead: narrow 40-degree cone with more lift, plus a ground impact 2.6
                    // blocks ahead.
                    case OVER -> {
                        Vec3 ground = groundAt(level, position().add(forward().scale(2.6)));
                        dfx().slashArc(chest, getYRot(), 90f, (float) reach, 120f, 20f,
                                3, 6, 0.9f, trail());
                        impact(level, ground, 1.0F); pulse(2);
                        coneStrike(reach, 40, cut.power(), 0.8, 0.5);
                    }
                    // Point: the lunge stops dead and a 25-degree cone 3.6 deep hits with strong
                    // knockback.
                    case POINT -> {
                        setDeltaMovement(Vec3.ZERO);
                        dfx().slashArc(chest.add(0, 0.2, 0), getYRot(), 0f, 3.6f, 85f, 95f,
                                1, 4, 0.6f, trail());
                        level.playSound(null, blockPosition(), SoundEvents.TRIDENT_HIT,
                                SoundSource.HOSTILE, 1.4F, 0.6F);
                        coneStrike(3.6, 25, cut.power(), 1.4, 0.3);
                    }
                    // Hilt: a short 2.9-block cone, and anyone hurt is slowed (level II) for 30
                    // ticks.
                    case HILT -> {
                        level.playSound(null, blockPosition(), SoundEvents.ZOMBIE_ATTACK_IRON_DOOR,
                                SoundSource.HOSTILE, 1.0F, 0.6F);
                        pulse(1);
                        for (LivingEntity victim : coneStrike(2.9, 50, cut.power(), 1.7, 0.45)) {
                            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1), this);
                        }
                    }
                }
                level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG,
                        SoundSource.HOSTILE, 1.3F, 0.5F);
            }
            // The tick fell inside a cut, so the combo is still running.
            return false;
        }
        // Three ticks of rest follow the last cut: SWEEP, BACKHAND, OVERHEAD span 16+14+20 = 50
        // ticks, hitting on ticks 9, 23 and 40, and the combo ends on tick 53.
        return tick >= start + 3;
    }

    // --------------------------------------------------- Cleave

    private boolean tickCleave(ServerLevel level, LivingEntity target, int tick) {
        if (tick == 0) {
            faceTowards(target);
            anim("cleave");
        } else if (tick < 12) {
            turnToward(target, 12f);
        }
        // The blow lands on tick 16: a 5-block, 35-degree cone at 1.5x, the shields of those hurt
        // are broken, and a 2.4-radius shockwave goes off where the blade meets the ground.
        if (tick == 16) {
            Vec3 ground = groundAt(level, position().add(forward().scale(2.8)));
            pulse(2);
            dfx().slashArc(position().add(0, 1.2, 0), getYRot(), 90f, 4.2f, 120f, 10f,
                    3, 6, 0.9f, trail());
            impact(level, ground, 1.5F);
            for (LivingEntity victim : coneStrike(5.0, 35, 1.5F, 0.9, 0.5)) breakShield(level, victim);
            shockwave(level, ground, 2.4, 0.6F, 0.6, 0.4);
        }
        // The move runs 30 ticks in all.
        return tick >= 30;
    }

    // ------------------------------------------------------------ Thrust

    private boolean tickThrust(ServerLevel level, LivingEntity target, int tick) {
        // A fissure telegraphs the line on tick 0; he tracks the target for 7 ticks before
        // committing.
        if (tick == 0) {
            faceTowards(target);
            anim("thrust");
            dfx().fissure(groundAt(level, position()), forward(), 7f, 0, 6, 14, 7);
        } else if (tick < 7) {
            turnToward(target, 15f);
        }
        // Lunges 0.95 blocks a tick over ticks 7 to 12, roughly 5.7 blocks.
        if (tick >= 7 && tick <= 12) {
            lunge(0.95);
            groundBurst(level, position(), 3);
        }
        // The lunge stops and the point strikes a 3.4-block, 25-degree cone at 1.3x.
        if (tick == 12) {
            setDeltaMovement(Vec3.ZERO);
            dfx().slashArc(position().add(0, 1.3, 0), getYRot(), 0f, 3.4f, 85f, 95f,
                    1, 4, 0.5f, trail());
            level.playSound(null, blockPosition(), SoundEvents.TRIDENT_HIT, SoundSource.HOSTILE,
                    1.4F, 0.6F);
            coneStrike(3.4, 25, 1.3F, 1.3, 0.3);
        }
        return tick >= 24;
    }

    // ----------------------------------------------------------- Pommel

    private boolean tickPommel(ServerLevel level, LivingEntity target, int tick) {
        if (tick == 0) {
            faceTowards(target);
            anim("pommel");
        }
        // Knockback 1.8 with slowness II for 40 ticks to anyone hurt, in a 2.8-block cone.
        if (tick == 6) {
            level.playSound(null, blockPosition(), SoundEvents.ZOMBIE_ATTACK_IRON_DOOR,
                    SoundSource.HOSTILE, 1.0F, 0.6F);
            for (LivingEntity victim : coneStrike(2.8, 50, 0.7F, 1.8, 0.45)) {
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1), this);
            }
            pulse(1);
        }
        return tick >= 14;
    }

    // --------------------------------------------------------- Rend

    private boolean tickRend(ServerLevel level, LivingEntity target, int tick) {
        // Ground bursts behind him on tick 7; on tick 14 he releases a tear that keeps running
        // after the move ends.
        if (tick == 0) {
            faceTowards(target);
            anim("rend");
        } else if (tick < 10) {
            turnToward(target, 12f);
        }
        if (tick == 7) {
            Vec3 behind = groundAt(level, position().add(backward().scale(1.2)));
            groundBurst(level, behind, 12);
            level.playSound(null, blockPosition(), SoundEvents.GRAVEL_BREAK,
                    SoundSource.HOSTILE, 1.5F, 0.5F);
        }
        // The tear starts 1.4 blocks ahead and advances one block per tick for 16 ticks in the
        // effect list.
        if (tick == 14) {
            Vec3 dir = forward();
            effects.add(new Tear(groundAt(level, position().add(dir.scale(1.4))), dir, 16));
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.HOSTILE, 1.4F, 0.4F);
        }
        return tick >= 28;
    }

    // -------------------------------------------------------- Command

    private enum Order { CHARGE, VOLLEY, RALLY }

    /** Orders the guards: rally new ones when few are left, else archer volleys or a sword charge. */
    private boolean tickCommand(ServerLevel level, LivingEntity target, int tick) {
        // The order is chosen on tick 0 and carried out on tick 6; a volley repeats on tick 18.
        if (tick == 0) {
            faceTowards(target);
            anim("command");
            List<BlackboneGuardEntity> live = liveGuards();
            boolean archers = live.stream().anyMatch(BlackboneGuardEntity::isArcher);
            boolean swords = live.stream().anyMatch(g -> !g.isArcher());
            // Fewer than 2 guards with Rally ready gives RALLY. Otherwise archers volley when
            // there are no swordsmen or the last order was not a volley, else swordsmen charge:
            // with both kinds alive the order alternates VOLLEY, CHARGE, VOLLEY.
            if (live.size() < 2 && rallyCooldown <= 0) order = Order.RALLY;
            else if (archers && (!swords || order != Order.VOLLEY)) order = Order.VOLLEY;
            else order = Order.CHARGE;
        }
        if (tick == 6) {
            level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_AMBIENT,
                    SoundSource.HOSTILE, 2.5F, 0.4F);
            switch (order) {
                case CHARGE -> {
                    for (BlackboneGuardEntity guard : liveGuards()) {
                        if (guard.isArcher()) continue;
                        // Each swordsman charges the target for 80 ticks with Speed II for the
                        // same time; archers are skipped.
                        guard.charge(target, 80);
                        guard.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1, false, false));
                        level.sendParticles(ParticleTypes.ASH, guard.getX(),
                                guard.getY() + 1.6, guard.getZ(), 10, 0.3, 0.4, 0.3, 0.02);
                    }
                }
                case VOLLEY -> {
                    // The target's ground is marked first, then every archer fires.
                    dfx().mark(groundAt(level, target.position()), 3f, 18, 8);
                    volley(level, target);
                }
                case RALLY -> {
                    // The cooldown starts even if the cap leaves no room to raise anyone.
                    rallyCooldown = RALLY_COOLDOWN;
                    raiseGuards(level, 3);
                }
            }
        }
        // Second volley for the same order, 12 ticks after the first.
        if (tick == 18 && order == Order.VOLLEY) volley(level, target);
        return tick >= 30;
    }

    /**
     * Only archers fire; each gets an ash puff above its head.
     */
    private void volley(ServerLevel level, LivingEntity target) {
        for (BlackboneGuardEntity guard : liveGuards()) {
            if (guard.isArcher()) {
                guard.volley(target);
                level.sendParticles(ParticleTypes.ASH, guard.getX(), guard.getY() + 1.6,
                        guard.getZ(), 10, 0.3, 0.4, 0.3, 0.02);
            }
        }
    }

    /** Raises up to {@code count} guards in a ring around him, within the cap. */
    private void raiseGuards(ServerLevel level, int count) {
        // Room is the request capped by what the cap allows: 4 alive and a request of 3 gives 2; 6
        // or more alive gives nothing.
        int room = Math.min(count, GUARD_CAP - liveGuards().size());
        if (room <= 0) return;
        // Guards are spread evenly from a random start angle, 5 blocks out, so 3 guards stand 120
        // degrees apart.
        double base = random.nextDouble() * 360.0;
        for (int i = 0; i < room; i++) {
            double a = base + (360.0 / room) * i;
            Vec3 at = groundAt(level, position().add(facing(a).scale(5.0)));
            // Odd-indexed guards are archers, so a wave of 3 gives two swordsmen and one archer.
            raiseGuard(level, at, i % 2 == 1); // alternate swords and archers
            dfx().column(at, 2.4f, 0.9f, 10, 9);
        }
        level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_STEP,
                SoundSource.HOSTILE, 2.0F, 0.5F);
        level.playSound(null, blockPosition(), SoundEvents.WITHER_AMBIENT,
                SoundSource.HOSTILE, 0.8F, 0.8F);
    }

    // ---------------------------------------------------- guard arithmetic

    /** Damage multiplier: each guard within WARD_RANGE shaves 8%, up to five guards. */
    private float guardWard() {
        // Each live guard within 24 blocks takes 8% off, capped at five: 3 near gives 0.76, 7 near
        // gives 1 - 0.40 = 0.60.
        int near = 0;
        for (BlackboneGuardEntity guard : liveGuards()) {
            if (guard.distanceToSqr(this) < WARD_RANGE * WARD_RANGE) near++;
        }
        return 1f - WARD_PER_GUARD * Math.min(5, near);
    }

    /** Smoke lines between him and the guards that ward him. */
    private void wardFx(ServerLevel level) {
        // Smoke dots about every 1.2 blocks from each warding guard's chest to his; a guard 12
        // blocks off gives 10 steps and 9 dots, and a very close one still gets at least 2 steps.
        Vec3 chest = position().add(0, 1.3, 0);
        for (BlackboneGuardEntity guard : liveGuards()) {
            if (guard.distanceToSqr(this) >= WARD_RANGE * WARD_RANGE) continue;
            Vec3 from = guard.position().add(0, 1.3, 0);
            Vec3 line = chest.subtract(from);
            int steps = Math.max(2, (int) (line.length() / 1.2));
            for (int i = 1; i < steps; i++) {
                Vec3 p = from.add(line.scale((double) i / steps));
                level.sendParticles(ParticleTypes.SMOKE, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
            }
        }
    }

    // -------------------------------------------------- Wither Heart

    private boolean tickWitherHeart(ServerLevel level, LivingEntity target, int tick) {
        if (tick == 0) {
            faceTowards(target);
            anim("plant");
            dfx().mark(groundAt(level, position()), 5.5f, 24, 9);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_AMBIENT,
                    SoundSource.HOSTILE, 1.2F, 0.5F);
        }
        // Smoke rises on ticks 3 to 15 while the burst charges.
        if (tick > 0 && tick < 16 && tick % 3 == 0) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1.2, getZ(),
                    4, 0.4, 0.6, 0.4, 0.01);
        }
        // The burst lands on tick 16, centred on him.
        if (tick == 16) {
            Vec3 ground = groundAt(level, position());
            pulse(2);
            dfx().ring(ground, 0.5f, 6.0f, 9, 9, 0.6f);
            dfx().column(ground, 4.0f, 1.6f, 14, 9);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, ground.x, ground.y + 0.4, ground.z,
                    40, 2.4, 0.3, 2.4, 0.04);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_SHOOT,
                    SoundSource.HOSTILE, 1.6F, 0.5F);
            // Hits bodies whose centre is within 5.5 blocks plus half their width, applying Wither
            // II for 120 ticks and an outward push to anyone hurt.
            for (LivingEntity victim : victims(getBoundingBox().inflate(5.5, 2, 5.5))) {
                if (victim.distanceTo(this) <= 5.5 + victim.getBbWidth() * 0.5 && strike(victim, 1.0f)) {
                    victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 120, 1), this);
                    knock(victim, victim.position().subtract(position()), 1.4, 0.4);
                }
            }
        }
        return tick >= 36;
    }

    // ----------------------------------------------------------- Whirl Slash

    /** Spins toward the target, hitting all around him three times. */
    private boolean tickWhirl(ServerLevel level, LivingEntity target, int tick) {
        if (tick == 0) {
            faceTowards(target);
            anim("spin");
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.HOSTILE, 1.4F, 0.4F);
        }
        // From tick 6 to 29 he slides 0.24 blocks a tick toward the target, but only while it is
        // more than a block away.
        if (tick >= 6 && tick < 30) {
            Vec3 to = horizontal(target.position().subtract(position()));
            if (to.lengthSqr() > 1.0) {
                to = to.normalize();
                setDeltaMovement(to.x * 0.24, getDeltaMovement().y, to.z * 0.24);
                hasImpulse = true;
            }
        }
        // Three full-circle hits on ticks 8, 16 and 24, each reaching 3.8 blocks plus half the
        // victim's width; the sweep sound rises in pitch each time.
        if (tick == 8 || tick == 16 || tick == 24) {
            moveHits.clear();
            Vec3 chest = position().add(0, 1.1, 0);
            dfx().slashArc(chest, getYRot(), -4f, 3.6f, 0f, 360f, 6, 5, 0.6f, trail());
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.HOSTILE, 1.2F, 0.5F + tick * 0.01f);
            for (LivingEntity victim : victims(getBoundingBox().inflate(3.8, 1.4, 3.8))) {
                if (victim.distanceTo(this) <= 3.8 + victim.getBbWidth() * 0.5
                        && strike(victim, 0.75f)) {
                    knock(victim, victim.position().subtract(position()), 0.9, 0.3);
                }
            }
        }
        // The spin clip and the slide stop on tick 30; the move ends on tick 36.
        if (tick == 30) {
            stopTriggeredAnim("action", "spin");
            setDeltaMovement(Vec3.ZERO);
        }
        return tick >= 36;
    }

    // -------------------------------------------------------- Drag Charge

    /** Winds up, charges dragging the blade while turning slowly, then finishes with an upswing. */
    private boolean tickDragCharge(ServerLevel level, LivingEntity target, int tick) {
        if (tick == 0) {
            faceTowards(target);
            anim("charge");
            // The telegraph points along the line to the target, or his facing if the target is on
            // top of him, and runs the distance plus 2 blocks, at most 18.
            Vec3 line = horizontal(target.position().subtract(position()));
            dfx().fissure(groundAt(level, position()),
                    line.lengthSqr() < 1e-4 ? forward() : line,
                    (float) Math.min(18.0, line.length() + 2.0), 0, 8, 22, 7);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_AMBIENT,
                    SoundSource.HOSTILE, 2.0F, 0.6F);
        }
        // Ten ticks of windup in place, tracking at 15 degrees a tick.
        if (tick < 10) {
            setDeltaMovement(0, getDeltaMovement().y, 0);
            turnToward(target, 15f);
            return false;
        }
        // Charge phase, until the upswing sets swingAt.
        if (swingAt < 0) {
            // turn at most 6 degrees per tick toward the target
            Vec3 to = horizontal(target.position().subtract(position()));
            // Example: a target 50 degrees off to one side turns him only 6 degrees this tick, so
            // he overshoots a target that sidesteps quickly.
            float want = (float) (Math.toDegrees(Math.atan2(to.z, to.x)) - 90.0);
            float step = to.lengthSqr() < 1e-4 ? 0f
                    : net.minecraft.util.Mth.wrapDegrees(want - getYRot());
            lockYaw(net.minecraft.util.Mth.wrapDegrees(getYRot()
                    + net.minecraft.util.Mth.clamp(step, -6f, 6f)));
            Vec3 dir = forward();
            setDeltaMovement(dir.x * 0.78, getDeltaMovement().y, dir.z * 0.78);
            hasImpulse = true;
            Vec3 tip = position().add(backward().scale(1.0));
            level.sendParticles(ParticleTypes.CRIT, tip.x, tip.y + 0.1, tip.z,
                    2, 0.1, 0.0, 0.1, 0.05);
            groundBurst(level, tip, 2);
            if (tick % 4 == 0) level.playSound(null, blockPosition(), SoundEvents.GRINDSTONE_USE,
                    SoundSource.HOSTILE, 0.8F, 0.5F);
            // A tight box around him hits each body once at 0.8x, shoving it along the charge
            // direction.
            for (LivingEntity victim : victims(getBoundingBox().inflate(0.6, 0.3, 0.6))) {
                if (moveHits.add(victim) && strike(victim, 0.8f)) knock(victim, dir, 1.0, 0.3);
            }
            // The upswing starts once he is within 2.6 blocks or on tick 28, whichever comes
            // first.
            if (distanceTo(target) < 2.6 || tick >= 28)
            {
                swingAt = tick;
                setDeltaMovement(Vec3.ZERO);
                stopTriggeredAnim("action", "charge");
                anim("upswing");
            }
            return false;
        }
        // The upswing hits two ticks after it starts: a 3.6-block, 70-degree cone with high lift.
        if (tick == swingAt + 2) {
            pulse(1);
            dfx().slashArc(position().add(0, 1, 0), getYRot(), 70f, 3.4f, 200f, 330f,
                    3, 5, 0.8f, trail());
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG,
                    SoundSource.HOSTILE, 1.4F, 0.5F);
            coneStrike(3.6, 70, 1.35F, 0.8, 0.9);
        }
        // The move ends 16 ticks after the upswing began.
        return tick >= swingAt + 16;
    }

    // -------------------------------------------------------- Guillotine

    /** Leaps to where the target is heading and slams down, knocking airborne victims to the ground. */
    private boolean tickGuillotine(ServerLevel level, LivingEntity target, int tick) {
        if (tick == 0) {
            faceTowards(target);
            anim("leap");
        }
        if (tick == 4) {
            // The leap aims at the target's position led by 6 ticks of smoothed velocity, capped
            // at 13 blocks away.
            Vec3 land = target.position().add(targetVelocity.scale(6.0));
            Vec3 delta = horizontal(land.subtract(position()));
            double dist = Math.min(delta.length(), 13.0);
            Vec3 dir = dist > 0.01 ? delta.normalize() : forward();
            double rise = net.minecraft.util.Mth.clamp((target.getY() - getY()) * 0.1, 0.0, 0.6);
            // Example: a landing point 10 blocks off and a target 4 blocks above gives 1.25 blocks
            // a tick across and 0.95 + 0.4 = 1.35 upward.
            setDeltaMovement(dir.x * dist / 8.0, 0.95 + rise, dir.z * dist / 8.0);
            hasImpulse = true;
            moveAnchor = groundAt(level, position().add(dir.scale(dist)));
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.HOSTILE, 1.2F, 0.4F);
            dfx().mark(moveAnchor, 4f, 18, 9);
        }
        // While airborne (before the slam), bodies near him are checked each tick.
        if (tick > 4 && swingAt < 0) {
            for (LivingEntity victim : victims(getBoundingBox().inflate(1.6, 1.2, 1.6))) {
                // Only targets off the ground are hit, once each; they are spiked down at -1.6,
                // and players are grounded for 100 ticks.
                if (!victim.onGround() && moveHits.add(victim) && strike(victim, 1.3f))
                {
                    victim.setDeltaMovement(victim.getDeltaMovement().x * 0.3, -1.6,
                            victim.getDeltaMovement().z * 0.3);
                    victim.hurtMarked = true;
                    if (victim instanceof Player p)
                        p.addEffect(new MobEffectInstance(ModEffects.GROUNDED, 100, 0));
                }
            }
            // On tick 12 he is forced down at -1.3 so the leap cannot float.
            if (tick == 12) setDeltaMovement(getDeltaMovement().x * 0.3, -1.3, getDeltaMovement().z * 0.3);
            // He slams on the first grounded tick after tick 8, or on tick 26 at the latest;
            // shields of those caught in the 4-radius shockwave break.
            if ((tick > 8 && onGround()) || tick >= 26) {
                swingAt = tick;
                anim("slam");
                Vec3 impact = groundAt(level, position().add(forward().scale(1.2)));
                pulse(2);
                dfx().slashArc(position().add(0, 1.2, 0), getYRot(), 90f, 3.2f,
                        110f, 10f, 3, 5, 0.8f, trail());
                impact(level, impact, 2.0F);
                for (LivingEntity v : shockwave(level, impact, 4.0, 1.6F, 1.0, 0.6)) breakShield(level, v);
            }
            return false;
        }
        // Returns false until the slam sets swingAt, then ends 16 ticks later.
        return tick >= swingAt + 16;
    }

    // ------------------------------------------------------ Shieldbreaker

    private static final int[] CHOPS = {10, 22, 36};

    /** Three shield-breaking chops; the last one hits hardest. */
    private boolean tickShieldbreaker(ServerLevel level, LivingEntity target, int tick) {
        if (tick == 0) {
            faceTowards(target);
            anim("chop3");
        }
        // Each chop is preceded 5 ticks earlier (ticks 5, 17 and 31) by a re-aim and a half-speed
        // lunge when he is farther than 3 blocks; the move ends on tick 46.
        for (int i = 0; i < CHOPS.length; i++) {
            // re-aim and close in shortly before each chop
            if (tick == CHOPS[i] - 5) {
                turnToward(target, 40f);
                if (distanceTo(target) > 3.0) lungeToward(target, 0.5);
            }
            // The first two chops hit at 1.0x with knockback 0.5; the last hits at 1.5x with 1.8
            // knockback, and every chop breaks the shields of those it hurts.
            if (tick == CHOPS[i]) {
                boolean last = i == CHOPS.length - 1;
                Vec3 ground = groundAt(level, position().add(forward().scale(2.4)));
                pulse(last ? 2 : 1);
                dfx().slashArc(position().add(0, 1.2, 0), getYRot(), 90f, 3.8f,
                        120f, 15f, 3, 5, 0.7f, trail());
                impact(level, ground, last ? 1.8F : 0.9F);
                for (LivingEntity victim : coneStrike(4.6, 50, last ? 1.5F : 1.0F,
                        last ? 1.8 : 0.5, last ? 0.5 : 0.1)) breakShield(level, victim);
            }
        }
        return tick >= 46;
    }

    // ---------------------------------------------------- Guard Stance

    /** Holds a guard for {@link #STANCE_TICKS}; a frontal melee hit is answered with a counter chop. */
    private boolean tickGuardStance(ServerLevel level, LivingEntity target, int tick) {
        if (tick == 0) {
            faceTowards(target);
            anim("stance");
            dfx().mark(groundAt(level, position()), 2.4f, STANCE_TICKS, 8);
            level.playSound(null, blockPosition(), SoundEvents.CHAIN_PLACE,
                    SoundSource.HOSTILE, 1.6F, 0.5F);
            level.playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK,
                    SoundSource.HOSTILE, 1.0F, 0.5F);
        }
        // He stays planted for the whole stance and the counter.
        setDeltaMovement(0, getDeltaMovement().y, 0);
        // Before any counter he turns at only 3 degrees a tick; if nobody strikes into the guard,
        // the stance simply ends after 44 ticks.
        if (swingAt < 0) {
            turnToward(target, 3f);
            if (tick % 8 == 4) {
                Vec3 edge = position().add(forward().scale(0.9)).add(0, 1.5, 0);
                level.sendParticles(ParticleTypes.ENCHANTED_HIT, edge.x, edge.y, edge.z,
                        4, 0.1, 0.5, 0.1, 0.0);
            }
            return tick >= STANCE_TICKS;
        }
        // the counter
        int local = tick - swingAt;
        // After answerGuard stores the block tick in swingAt, he tracks the attacker for 8 ticks,
        // chops on the eighth, and ends on the twentieth.
        if (local < 8) turnToward(target, 25f);
        if (local == 8) {
            Vec3 ground = groundAt(level, position().add(forward().scale(2.6)));
            pulse(2);
            dfx().slashArc(position().add(0, 1.2, 0), getYRot(), 90f, 4.6f, 120f, 15f,
                    3, 6, 0.9f, trail());
            impact(level, ground, 1.2F);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG,
                    SoundSource.HOSTILE, 1.4F, 0.5F);
            for (LivingEntity victim : coneStrike(4.8, 45, 1.3F, 1.2, 0.45))
                breakShield(level, victim);
        }
        // Counter finished 20 ticks after the block.
        return local >= 20;
    }

    /** Blocks the blow and starts the counter against the attacker. */
    private void answerGuard(LivingEntity attacker) {
        // Called from hurt, which then returns false, so the blocked blow deals no damage at all.
        if (!(level() instanceof ServerLevel level)) return;
        Vec3 at = position().add(forward().scale(0.9)).add(0, 1.4, 0);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 16, 0.2, 0.4, 0.2, 0.4);
        dfx().burst(at, 10, 0.8, 8, 8);
        level.playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK,
                SoundSource.HOSTILE, 2.0F, 0.6F);
        level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                SoundSource.HOSTILE, 0.8F, 1.4F);
        pulse(1);
        // the counter goes at whoever struck
        moveTarget = attacker;
        // Storing the block tick makes hurt stop treating him as guarding, so only the first
        // frontal hit of a stance is countered.
        swingAt = moveTick;
        stopTriggeredAnim("action", "stance");
        anim("q_over");
    }

    /**
     * True within about 78 degrees either side of his facing (dot above 0.2); a body directly on
     * top of him also counts as in front.
     */
    private boolean isInFront(net.minecraft.world.entity.Entity other) {
        Vec3 to = horizontal(other.position().subtract(position()));
        return to.lengthSqr() < 1e-4 || to.normalize().dot(forward()) > 0.2;
    }

    // ----------------------------------------------- Wither Wave

    /** Sends a travelling ground wave (three in the last stand), leaving scars after the first phase. */
    private boolean tickWitherWave(ServerLevel level, LivingEntity target, int tick) {
        if (tick == 0) {
            faceTowards(target);
            anim("wave");
            level.playSound(null, blockPosition(), SoundEvents.WITHER_AMBIENT,
                    SoundSource.HOSTILE, 1.0F, 0.7F);
        } else if (tick < 3) {
            turnToward(target, 30f);
        }
        setDeltaMovement(0, getDeltaMovement().y, 0);

        // Aim locks on tick 3, and a fissure for each fan angle telegraphs the wave paths.
        if (tick == 3) {
            cinemaYaw = getYRot();
            for (float off : waveFan()) {
                dfx().fissure(groundAt(level, position()), facing(cinemaYaw + off),
                        14f, 0, 6, 12, 9);
            }
        }
        // He holds the locked yaw through the windup, ticks 4 to 10.
        if (tick > 3 && tick < WAVE_AT) {
            lockYaw(cinemaYaw);
            if (tick % 2 == 0) {
                level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1.0,
                        getZ(), 4, 0.6, 0.5, 0.6, 0.01);
            }
        }
        // On tick 11 the sweep hits around him, and each wave leaves from 1.5 blocks out along its
        // fan angle.
        if (tick == WAVE_AT) {
            pulse(2);
            dfx().slashArc(position().add(0, 0.8, 0), getYRot(), -8f, 4.4f,
                    -30f, 210f, 4, 6, 0.9f, 9);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.HOSTILE, 2.0F, 0.4F);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_SHOOT,
                    SoundSource.HOSTILE, 1.4F, 0.6F);
            // A 100-degree half-angle cone reaches slightly behind his flanks (its cosine is
            // negative, about -0.17).
            coneStrike(4.4, 100, 1.0F, 1.0, 0.3);
            // Scars are laid only from SILENT on; in the last stand three waves and three scars
            // fan out at -24, 0 and 24 degrees.
            boolean scar = getPhase() != Phase.COMMANDER;
            for (float off : waveFan()) {
                Vec3 dir = facing(getYRot() + off);
                Vec3 from = groundAt(level, position().add(dir.scale(1.5)));
                effects.add(new Wave(from, dir));
                if (scar) effects.add(new Scar(from, dir, 20.8, 0.8, 110));
            }
        }
        return tick >= 26;
    }

    /**
     * Angle offsets for the waves: three in the last stand, one straight ahead before it.
     */
    private float[] waveFan() {
        return getPhase() == Phase.LAST_STAND
                ? new float[] {-24f, 0f, 24f}
                : new float[] {0f};
    }

    // -------------------------------------------------- Caliburn Throw

    /** Throws the sword ahead of the target, then teleports to it and pulls it out with a burst. */
    private boolean tickCaliburnThrow(ServerLevel level, LivingEntity target, int tick) {
        if (tick == 0) {
            faceTowards(target);
            anim("throw");
            level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_AMBIENT,
                    SoundSource.HOSTILE, 2.0F, 0.7F);
        } else if (tick < 5) {
            turnToward(target, 15f);
        }
        // He stands still until the teleport on tick 46.
        if (tick < 46) setDeltaMovement(0, getDeltaMovement().y, 0);

        // On tick 5 the landing point is fixed, leading the target by 5 ticks of velocity.
        if (tick == 5) {
            // aim at where the target is heading
            Vec3 to = horizontal(target.position().add(targetVelocity.scale(5.0))
                    .subtract(position()));
            // Throw distance is the gap plus 1.5, clamped to 6..22: a 10-block gap throws 11.5, a
            // 2-block gap 6, a 30-block gap 22.
            double dist = net.minecraft.util.Mth.clamp(to.length() + 1.5, 6.0, 22.0);
            moveDir = to.lengthSqr() < 1e-4 ? forward() : to.normalize();
            // Yaw taken from the throw direction, the inverse of facing(), so he keeps facing the
            // throw line.
            cinemaYaw = (float) (Math.toDegrees(Math.atan2(moveDir.z, moveDir.x)) - 90.0);
            moveAnchor = groundAt(level, position().add(moveDir.scale(dist)));
            dfx().fissure(groundAt(level, position()), moveDir, (float) dist, 0, 3, 10, 8);
        }
        // Before tick 5 no anchor exists yet, so the last return, false until tick 10, keeps the
        // move alive.
        if (moveAnchor != null && moveDir != null) {
            if (tick < THROW_AT) lockYaw(cinemaYaw);

            if (tick == THROW_AT) {
                Vec3 hand = position().add(0, 1.9, 0);
                setArmed(false);
                // The flung sword display is given at most 220 ticks; the pull-out on tick 49
                // kills it earlier.
                swordDisplay = dfx().flungSword(
                        new net.minecraft.world.item.ItemStack(ModItems.MOLTEN_GREATSWORD.get()),
                        hand, moveAnchor, getYRot(), THROW_FLIGHT, 220);
                swordSpot = moveAnchor;
                pulse(1);
                level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                        SoundSource.HOSTILE, 2.0F, 0.4F);
                level.sendParticles(ParticleTypes.CRIT, hand.x, hand.y, hand.z,
                        14, 0.3, 0.3, 0.3, 0.3);
            }
            // Tick 13: everyone along the throw line from 1 block ahead to the landing point is
            // struck, shields broken and lifted.
            if (tick == 13) {
                Vec3 from = groundAt(level, position().add(moveDir.scale(1.0)));
                lineStrike(from, moveAnchor, 1.2, 1.2F, 0.3);
            }
            final int landed = 18;
            if (tick == landed) {
                impact(level, moveAnchor, 1.3F);
                level.playSound(null, BlockPos.containing(moveAnchor),
                        SoundEvents.TRIDENT_HIT_GROUND, SoundSource.HOSTILE, 2.0F, 0.5F);
                // The landing mark lasts 49 - 18 + 2 = 33 ticks, until just after the pull-out.
                dfx().mark(moveAnchor, 5.5f, 49 - tick + 2, 9);
                shockwave(level, moveAnchor, 2.2, 0.8F, 0.8, 0.4);
            }
            if (tick > landed && tick < 46 && tick % 3 == 0) {
                level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1.0,
                        getZ(), 6, 0.4, 0.8, 0.4, 0.01);
                level.sendParticles(ParticleTypes.SMOKE, moveAnchor.x, moveAnchor.y + 1.0,
                        moveAnchor.z, 10, 2.2, 0.6, 2.2, 0.01);
                if (tick % 9 == 0) {
                    level.playSound(null, BlockPos.containing(moveAnchor),
                            SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE,
                            0.8F, 0.6F + tick * 0.01F);
                }
            }
            // Tick 46: he teleports onto the sword and turns to the target if it still lives.
            if (tick == 46) {
                Vec3 from = position();
                level.sendParticles(ParticleTypes.LARGE_SMOKE, from.x, from.y + 1.0,
                        from.z, 40, 0.5, 1.0, 0.5, 0.05);
                dfx().column(groundAt(level, from), 3.0f, 1.2f, 10, 9);
                teleportTo(moveAnchor.x, moveAnchor.y, moveAnchor.z);
                setDeltaMovement(Vec3.ZERO);
                if (target.isAlive()) faceTowards(target);
                stopTriggeredAnim("action", "throw");
                anim("tearout");
                level.playSound(null, blockPosition(), SoundEvents.WITHER_SHOOT,
                        SoundSource.HOSTILE, 1.5F, 0.4F);
            }
            // Tick 49: he pulls the sword out, is rearmed, and bursts for 1.3x within 5.5 blocks,
            // with Wither II for 120 ticks.
            if (tick == 49) {
                if (swordDisplay != null) swordDisplay.kill();
                swordDisplay = null;
                swordSpot = null;
                setArmed(true);
                pulse(2);
                Vec3 ground = groundAt(level, position());
                dfx().ring(ground, 0.5f, 6.0f, 9, 9, 0.6f);
                dfx().column(ground, 4.0f, 1.6f, 14, 9);
                impact(level, ground, 1.6F);
                level.sendParticles(ParticleTypes.LARGE_SMOKE, ground.x, ground.y + 0.4,
                        ground.z, 40, 2.4, 0.3, 2.4, 0.04);
                level.playSound(null, blockPosition(),
                        SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.6F, 0.7F);
                for (LivingEntity victim : victims(getBoundingBox().inflate(5.5, 2, 5.5))) {
                    if (victim.distanceTo(this) <= 5.5 + victim.getBbWidth() * 0.5
                            && strike(victim, 1.3f)) {
                        victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 120, 1), this);
                        knock(victim, victim.position().subtract(position()), 1.5, 0.45);
                    }
                }
            }
            // The move ends on tick 66.
            return tick >= 66;
        }
        // Reached only before the anchor is set on tick 5, so it always returns false here.
        return tick > 10;
    }

    // --------------------------------------------------- The Vow

    /** Kneels, rises, sweeps three growing arcs, then cleaves a long line; a landed Vow leaves him broken. */
    private boolean tickVow(ServerLevel level, LivingEntity target, int tick) {
        if (tick == 0) {
            faceTowards(target);
            anim("vow_kneel");
            // Sets only the synced cinema flag; VOW is not a cinematic move, so hurt still takes
            // damage during it.
            cinema(true);
            pulse(1);
            moveAnchor = groundAt(level, position());
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 1.2F, 0.4F);
        }
        // He stays planted until the first sweep on tick 34.
        if (tick < VOW_FIRST_CUT) {
            setDeltaMovement(0, getDeltaMovement().y, 0);
        }
        if (tick == 12) {
            dfx().cracks(moveAnchor, 10, 1.5, 3.5, 50, 7);
            groundBurst(level, moveAnchor, 20);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_AMBIENT,
                    SoundSource.HOSTILE, 2.5F, 0.3F);
        }
        if (tick > 0 && tick < VOW_RISE && tick % 4 == 0) {
            level.sendParticles(ParticleTypes.ASH, getX(), getY() + 0.5, getZ(),
                    16, 1.2, 1.2, 1.2, 0.02);
        }
        if (tick == VOW_RISE) {
            anim("vow_rise");
            level.playSound(null, blockPosition(), SoundEvents.GRAVEL_BREAK,
                    SoundSource.HOSTILE, 1.4F, 0.5F);
        }

        // Sweep i starts at 34 + 22i with a mark and a turn to the target, tracks for 11 ticks,
        // then strikes.
        for (int i = 0; i < VOW_RADII.length; i++) {
            int start = VOW_FIRST_CUT + i * VOW_CUT_GAP;
            if (tick == start) {
                faceTowards(target);
                anim("vow_sweep");
                dfx().mark(groundAt(level, position()), VOW_RADII[i], 15, 9);
                level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_STEP,
                        SoundSource.HOSTILE, 1.5F, 0.5F);
            } else if (tick > start && tick < start + VOW_WARN) {
                turnToward(target, 10f);
            }
            // Each sweep hits a 120-degree half-angle cone at its own radius, 1.2x; the last one
            // sends the stronger pulse.
            if (tick == start + VOW_WARN) {
                float r = VOW_RADII[i];
                pulse(i == VOW_RADII.length - 1 ? 2 : 1);
                dfx().slashArc(position().add(0, 0.8, 0), getYRot(), -8f, r, -30f, 210f,
                        4, 6, 0.9f, trail());
                dfx().ring(groundAt(level, position()), 0.6f, r, 6, 7, 0.3f);
                level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                        SoundSource.HOSTILE, 2.0F, 0.4F - i * 0.05F);
                level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG,
                        SoundSource.HOSTILE, 1.6F, 0.5F);
                coneStrike(r, 120, 1.2F, 1.1, 0.35);
            }
        }

        // The cleave direction locks on tick 100, and a fissure shows its 10-block path for 36
        // ticks.
        if (tick == VOW_CLEAVE) {
            faceTowards(target);
            anim("vow_cleave");
            moveDir = forward();
            Vec3 from = groundAt(level, position().add(moveDir.scale(1.0)));
            dfx().fissure(from, moveDir, 10f, 0, 10, 36, 9);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_AMBIENT,
                    SoundSource.HOSTILE, 1.4F, 0.5F);
        }
        if (tick == VOW_CLEAVE_HIT) {
            cinema(false);
            pulse(3);
            // the direction locked at the cleave windup, falling back to the current facing
            Vec3 dir = moveDir != null ? moveDir : forward();
            // The line starts 0.8 blocks ahead and runs 10 blocks.
            Vec3 a = groundAt(level, position().add(dir.scale(0.8)));
            Vec3 b = a.add(dir.scale(VOW_CLEAVE_LENGTH));
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 2.0F, 0.6F);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 1.8F, 0.4F);
            // Bursts at stations about 1.4 blocks apart, eight along the line, with debris flung
            // from every other one.
            for (double d = 0; d <= VOW_CLEAVE_LENGTH; d += 1.4) {
                Vec3 p = groundAt(level, a.add(dir.scale(d)));
                groundBurst(level, p, 10);
                // debris on every other station
                if ((int) (d / 1.4) % 2 == 0) {
                    BlockState under = level.getBlockState(BlockPos.containing(p.x, p.y - 0.5, p.z));
                    if (!under.isAir()) {
                        dfx().debris(p.add(0, 0.3, 0), new Vec3(
                                (random.nextDouble() - 0.5) * 0.2, 0.45 + random.nextDouble() * 0.2,
                                (random.nextDouble() - 0.5) * 0.2), under,
                                0.6f + random.nextFloat() * 0.5f, 18);
                    }
                }
            }
            impact(level, a, 2.2F);
            lineStrike(a, b, VOW_CLEAVE_HALF_WIDTH, 1.7F, 0.8);
            // The scar's growth equals its length, so it covers the whole line from its first tick
            // and lingers 120 ticks.
            effects.add(new Scar(a, dir, VOW_CLEAVE_LENGTH, VOW_CLEAVE_LENGTH, 120));
            // A landed Vow leaves him BROKEN once finishMove runs; he does so because the move
            // ends right away on tick 116.
            vowLanded = true;
            return true;
        }
        return false;
    }

    // ----------------------------------------------- poise + openings

    private boolean tickStaggered(ServerLevel level, int tick) {
        // Opens the execution window, bursts and marks the ground for the tier's window.
        if (tick == 0) {
            anim("reel");
            execution.open();
            pulse(3);
            Vec3 chest = position().add(0, 1.3, 0);
            dfx().burst(chest, 24, 1.2, 14, 8);
            dfx().mark(groundAt(level, position()), 1.6f, execution.tier.window, 8);
            level.sendParticles(ParticleTypes.CRIT, chest.x, chest.y, chest.z, 30, 0.4, 0.5, 0.4, 0.5);
            level.playSound(null, blockPosition(), SoundEvents.SHIELD_BREAK,
                    SoundSource.HOSTILE, 2.0F, 0.6F);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 1.2F, 0.8F);
        }
        setDeltaMovement(0, getDeltaMovement().y, 0);
        // He reels for the execution window plus 10 ticks.
        return tick >= execution.tier.window + 10;
    }

    /**
     * Runs every tick: counts down the lock and punish timers, turns a full meter into a stagger,
     * and drains poise after a quiet spell.
     */
    private void tickPoise(ServerLevel level) {
        if (poiseLock > 0) poiseLock--;
        if (punishTicks > 0) punishTicks--;

        // The break is consumed whether or not a stagger can start; if he is in a cinematic or
        // stun state, the full meter just starts draining.
        if (poiseBroken) {
            poiseBroken = false;
            if (canStagger()) {
                entityData.set(DATA_POISE, 0);
                poiseLock = POISE_LOCK;
                // If finishing the current move chained into another (BROKEN after a Vow, DISARMED
                // after an execution), the stagger is skipped even though poise was reset.
                if (currentMove != null) finishMove(level);
                if (currentMove == null) startMove(Move.STAGGERED, getTarget());
                return;
            }
        }

        // After 80 quiet ticks the meter loses one point every other tick, so 40 poise takes about
        // 80 more ticks to empty.
        int poise = entityData.get(DATA_POISE);
        if (poise > 0 && ++poiseQuiet > POISE_QUIET && (tickCount % 2 == 0)) {
            entityData.set(DATA_POISE, poise - 1);
        }
    }

    /** No stagger while dying, during a phase shift, a cinematic or another stun state. */
    private boolean canStagger() {
        // The same exclusions as parryStagger, except that he does not need to be armed.
        return !isDeadOrDying() && pendingPhase == null
                && (currentMove == null
                || (!currentMove.cinematic()
                && currentMove != Move.BROKEN
                && currentMove != Move.DISARMED
                && currentMove != Move.EXECUTED
                && currentMove != Move.STAGGERED));
    }

    /**
     * Gains are clamped at 100; reaching it only flags the break, and tickPoise starts the stagger
     * on the next tick.
     */
    private void addPoise(int amount) {
        if (poiseLock > 0 || !canStagger()) return;
        poiseQuiet = 0;
        // Example: at 85 poise a timed block adds 30, which clamps to 100 and flags a break.
        int poise = Math.min(POISE_MAX, entityData.get(DATA_POISE) + amount);
        entityData.set(DATA_POISE, poise);
        if (poise >= POISE_MAX) poiseBroken = true;
    }

    /** Moves whose blows break a raised shield. */
    private boolean heavyBlow() {
        // Checked when a raised shield stops his blow, against whichever move is running at that
        // moment, including when lingering effects strike.
        return currentMove == Move.CLEAVE || currentMove == Move.GUILLOTINE
                || currentMove == Move.SHIELDBREAKER || currentMove == Move.VOW
                || currentMove == Move.WITHER_HEART || currentMove == Move.CALIBURN_THROW
                || currentMove == Move.GUARD_STANCE;
    }

    /** A player blocked his blow: builds poise, more for a timed block. */
    private void blocked(Player player, boolean timed) {
        // A timed block adds 30 poise, a late one 10; only a timed block gets the spark and clang.
        addPoise(timed ? 30 : 10);
        if (timed && level() instanceof ServerLevel level) {
            Vec3 at = player.position().add(0, 1.2, 0);
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, at.x, at.y, at.z,
                    14, 0.3, 0.3, 0.3, 0.3);
            level.playSound(null, player.blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.PLAYERS, 0.7F, 1.6F);
        }
    }

    /**
     * Broken after a landed Vow: open to execution for the tier's window.
     */
    private boolean tickBroken(ServerLevel level, int tick) {
        if (tick == 0) {
            anim("broken");
            execution.open();
            pulse(2);
            dfx().mark(groundAt(level, position()), 1.6f, execution.tier.window, 8);
            level.playSound(null, blockPosition(), SoundEvents.CHAIN_BREAK,
                    SoundSource.HOSTILE, 1.5F, 0.5F);
        }
        setDeltaMovement(0, getDeltaMovement().y, 0);
        // Gravel bites on ticks 6, 19, 32 and so on, rising slightly in pitch.
        if (tick % 13 == 6) {
            Vec3 bite = groundAt(level, position().add(forward().scale(1.2)));
            level.playSound(null, blockPosition(), SoundEvents.GRAVEL_BREAK,
                    SoundSource.HOSTILE, 1.0F, 0.4F + tick * 0.004F);
            groundBurst(level, bite, 6);
        }
        // Ends after exactly the execution window.
        return tick >= execution.tier.window;
    }

    /** A parry knocks the sword out of his hand and disarms him. */
    public void parryStagger(Player by) {
        // Ignored when he is not busy, is in a cinematic or stun state, a phase shift is pending,
        // or the sword is already out of his hand.
        if (!(level() instanceof ServerLevel level) || isDeadOrDying()
                || currentMove == null || currentMove.cinematic()
                || currentMove == Move.BROKEN || currentMove == Move.EXECUTED
                || currentMove == Move.DISARMED || currentMove == Move.STAGGERED
                || pendingPhase != null || !isArmed()) return;
        finishMove(level);
        level.playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK,
                SoundSource.HOSTILE, 2.0F, 0.5F);
        level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                SoundSource.HOSTILE, 1.0F, 1.2F);
        // the sword lands away from the parrying player, within +-30 degrees
        Vec3 away = horizontal(position().subtract(by.position()));
        // Falls back to straight behind him if the parrying player stands on top of him.
        away = away.lengthSqr() < 1e-4 ? backward() : away.normalize();
        // Lands 6.5 blocks out, up to 30 degrees either side of the line away from the player.
        swordSpot = groundAt(level, position().add(
                rotateY(away, (random.nextDouble() - 0.5) * 60.0).scale(6.5)));
        fetchOnly = false;
        // The DISARMED move targets the parrying player.
        startMove(Move.DISARMED, by);
    }

    /**
     * Disarmed: the sword flies to {@link #swordSpot}, he staggers (unless only
     * fetching), then rams toward it and picks it up.
     */
    private boolean tickDisarmed(ServerLevel level, int tick) {
        // On the first tick the pickup marker is reset and the sword is placed.
        if (tick == 0) {
            pickupAt = -1;
            // With no spot set he drops it 6 blocks behind; a fetch after an execution keeps the
            // spot left by the parry.
            if (swordSpot == null) swordSpot = groundAt(level, position().add(backward().scale(6.0)));
            // The sword is flung only if still in hand; when fetching, its display is already in
            // the world.
            if (isArmed()) {
                setArmed(false);
                Vec3 hand = position().add(0, 1.9, 0);
                swordDisplay = dfx().flungSword(
                        new net.minecraft.world.item.ItemStack(ModItems.MOLTEN_GREATSWORD.get()),
                        hand, swordSpot, getYRot(), DISARM_FLIGHT, 400);
                level.sendParticles(ParticleTypes.CRIT, hand.x, hand.y, hand.z,
                        20, 0.3, 0.3, 0.3, 0.3);
            }
            // Reel, execution window and message only on a real disarm, not when merely fetching.
            if (!fetchOnly) {
                anim("disarmed");
                execution.open();
                pulse(2);
                tell("disarmed", ChatFormatting.GRAY, ChatFormatting.ITALIC);
            }
        }
        if (tick == DISARM_FLIGHT && !fetchOnly && swordSpot != null) {
            level.playSound(null, BlockPos.containing(swordSpot), SoundEvents.TRIDENT_HIT_GROUND,
                    SoundSource.HOSTILE, 2.0F, 0.5F);
            groundBurst(level, swordSpot, 14);
        }
        // A real disarm holds him still for 16 ticks; a fetch starts moving at once.
        int gate = fetchOnly ? 0 : DISARM_STAGGER;
        if (tick < gate) {
            setDeltaMovement(0, getDeltaMovement().y, 0);
            return false;
        }
        // Until the pickup starts he rams toward the sword spot.
        if (pickupAt < 0) {
            if (tick == gate) anim("ram");
            Vec3 to = horizontal(swordSpot.subtract(position()));
            // He stops and picks it up within 1.3 blocks of the spot, or on tick 70 wherever he
            // is.
            if (to.length() < 1.3 || tick >= DISARM_MAX) {
                pickupAt = tick;
                setDeltaMovement(0, getDeltaMovement().y, 0);
                stopTriggeredAnim("action", "ram");
                anim("pickup");
            } else {
                // ram toward the sword, hitting each body in the way once
                Vec3 dir = to.normalize();
                lockYaw((float) (Math.toDegrees(Math.atan2(dir.z, dir.x)) - 90.0));
                // Rams at 0.42 blocks a tick, facing the sword.
                setDeltaMovement(dir.x * 0.42, getDeltaMovement().y, dir.z * 0.42);
                hasImpulse = true;
                for (LivingEntity victim : victims(getBoundingBox().inflate(0.5, 0.2, 0.5))) {
                    if (moveHits.add(victim) && strike(victim, 0.9f)) {
                        knock(victim, victim.position().subtract(position()), 1.5, 0.45);
                        level.playSound(null, victim.blockPosition(),
                                SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR,
                                SoundSource.HOSTILE, 1.2F, 0.6F);
                    }
                }
                return false;
            }
        }
        // Six ticks into the pickup the display is removed and he is armed again.
        if (tick == pickupAt + 6) {
            dropSwordDisplay();
            setArmed(true);
            level.playSound(null, blockPosition(), SoundEvents.CHAIN_PLACE,
                    SoundSource.HOSTILE, 1.5F, 0.6F);
        }
        // The move ends 16 ticks after the pickup started.
        return tick >= pickupAt + PICKUP_TICKS;
    }

    /**
     * Also clears the spot and fetchOnly, so no later DISARMED inherits them.
     */
    private void dropSwordDisplay() {
        if (swordDisplay != null) swordDisplay.kill();
        swordDisplay = null;
        swordSpot = null;
        fetchOnly = false;
    }

    /** Broken, staggered, or disarmed before reaching the sword: takes extra damage and can be executed. */
    private boolean inOpening() {
        // A real disarm is an opening only before he reaches the sword; a fetch never is.
        return currentMove == Move.BROKEN || currentMove == Move.STAGGERED
                || (currentMove == Move.DISARMED && !fetchOnly && pickupAt < 0);
    }

    private boolean tickExecuted(ServerLevel level, int tick) {
        // The execution is stepped each tick; its LANDED step drives the ground impact below.
        LegendExecution.Step step = execution.tick(level, tick);
        Vec3 chest = position().add(0, 1.3, 0);
        if (tick == 0) {
            anim("executed");
            cinema(true);
            pulse(3);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 1.6F, 0.5F);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_HURT,
                    SoundSource.HOSTILE, 2.0F, 0.4F);
            level.playSound(null, blockPosition(), SoundEvents.ITEM_BREAK,
                    SoundSource.HOSTILE, 2.0F, 0.4F);
            // Yaw from the away vector via atan2(-x, z), the inverse of facing(), so the slash arc
            // faces away from the executioner.
            Vec3 away = execution.away();
            float yaw = (float) Math.toDegrees(Math.atan2(-away.x, away.z));
            dfx().slashArc(chest, yaw, 35f, 2.6f, -110f, 110f, 2, 10, 1.1f, trail());
            dfx().chips(chest, 24, 1.2, 16);
            level.sendParticles(ParticleTypes.FLASH, chest.x, chest.y, chest.z, 1, 0, 0, 0, 0);
        }
        // Ring, cracks and debris when the execution reports that he landed.
        if (step == LegendExecution.Step.LANDED) {
            Vec3 ground = groundAt(level, position());
            pulse(2);
            dfx().ring(ground, 0.4f, 6.5f, 8, 7, 0.5f);
            dfx().cracks(ground, 9, 2.0, 5.5, 34, 7);
            groundBurst(level, ground, 26);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, ground.x, ground.y + 0.3,
                    ground.z, 20, 1.0, 0.2, 1.0, 0.03);
        }
        // The cinema flag drops on tick 28 and the move ends on 46; hurt multiplies damage by 1.5
        // throughout.
        if (tick == 28) cinema(false);
        return tick >= 46;
    }

    // ------------------------------------------------------ Intro

    /** Entrance: faces the nearest player, raises his crater and his guards and shows his name as a title. */
    private boolean tickIntro(ServerLevel level, int tick) {
        // He faces his target, or else the nearest player within 48 blocks, and that yaw is held
        // for the whole intro.
        if (tick == 0) {
            LivingEntity look = getTarget() != null ? getTarget()
                    : level.getNearestPlayer(this, 48.0);
            if (look != null) faceTowards(look);
            cinemaYaw = getYRot();
            moveAnchor = groundAt(level, position());
            anim("intro");
            cinema(true);
            level.sendParticles(ParticleTypes.ASH, getX(), getY() + 1.0, getZ(),
                    120, 3.0, 1.5, 3.0, 0.02);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.3, getZ(),
                    40, 3.0, 0.3, 3.0, 0.01);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_AMBIENT,
                    SoundSource.HOSTILE, 2.5F, 0.4F);
            tell("intro_0", ChatFormatting.GRAY, ChatFormatting.ITALIC);
            // The crater is raised under his feet, keyed by his UUID, which remove uses to let it
            // fall back.
            BlackBoneCrater.raise(level, getUUID(), blockPosition().below());
        }
        // Yaw, path and horizontal motion are pinned on every intro tick.
        lockYaw(cinemaYaw);
        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);

        // Guards rise on tick 10, a flourish plays on 44, the name card on 54, the cinema flag
        // drops on 80, and the intro ends on 90.
        if (tick == 10) spawnGuards(level);
        if (tick == 44) {
            pulse(1);
            level.playSound(null, blockPosition(), SoundEvents.CHAIN_PLACE,
                    SoundSource.HOSTILE, 2.0F, 0.5F);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.HOSTILE, 1.4F, 0.4F);
        }
        if (tick == 54) announceName(level);
        if (tick == 80) cinema(false);
        return tick >= 90;
    }

    /** Raises the intro guards in a row behind him; the outer two are archers. */
    private void spawnGuards(ServerLevel level) {
        // Four guards stand in a staggered row behind him.
        Vec3 back = backward();
        Vec3 side = rotateY(back, 90);
        for (int i = 0; i < GUARD_COUNT; i++) {
            // Sideways offsets are -3.3, -1.1, 1.1 and 3.3 blocks; odd indices stand 0.8 blocks
            // farther back (3.4 instead of 2.6).
            double across = (i - 1.5) * 2.2;
            Vec3 at = groundAt(level, position().add(back.scale(2.6 + (i % 2) * 0.8))
                    .add(side.scale(across)));
            // The two outer guards, indices 0 and 3, are archers.
            boolean archer = i == 0 || i == 3;
            raiseGuard(level, at, archer);
        }
        level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_STEP,
                SoundSource.HOSTILE, 2.0F, 0.5F);
    }

    /** Spawns one guard at {@code at} and binds it to him. */
    private void raiseGuard(ServerLevel level, Vec3 at, boolean archer) {
        BlackboneGuardEntity guard = ModEntityTypes.BLACKBONE_GUARD.get().create(level);
        // A failed entity creation just skips this guard.
        if (guard == null) return;
        guard.moveTo(at.x, at.y, at.z, getYRot(), 0f);
        guard.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                net.minecraft.world.entity.MobSpawnType.MOB_SUMMONED, null);
        // Binds the guard to him before it enters the world.
        guard.serve(this, archer);
        guard.setYHeadRot(getYRot());
        level.addFreshEntity(guard);
        // Guards are tracked by UUID, so liveGuards can drop them when they die or are no longer
        // found.
        guards.add(guard.getUUID());
        level.sendParticles(ParticleTypes.ASH, at.x, at.y + 1.0, at.z, 30, 0.4, 1.0, 0.4, 0.02);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.3, at.z, 6, 0.3, 0.2, 0.3, 0.01);
    }

    /** Living guards; dead or unloaded ones are pruned from the list. */
    private List<BlackboneGuardEntity> liveGuards() {
        // Returns an empty list off the server.
        List<BlackboneGuardEntity> out = new ArrayList<>();
        if (!(level() instanceof ServerLevel level)) return out;
        // Any id that no longer resolves to a living guard, including one in an unloaded area, is
        // dropped from the list for good.
        guards.removeIf(id -> {
            var e = level.getEntity(id);
            return !(e instanceof BlackboneGuardEntity g) || !g.isAlive();
        });
        for (UUID id : guards) {
            if (level.getEntity(id) instanceof BlackboneGuardEntity g) out.add(g);
        }
        return out;
    }

    /** "joined the game" chat line plus a title card, for players within 48 blocks. */
    private void announceName(ServerLevel level) {
        // Every player within 48 blocks of his box gets a join-style chat line with his name, and
        // the title card.
        Component joined  = Component.translatable("multiplayer.player.joined", getDisplayName())
                .withStyle(ChatFormatting.YELLOW);
        Component title    = getDisplayName().copy().withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
        Component subtitle = Component.translatable("title.legendarybosses.blackbone.subtitle")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(48))) {
            player.sendSystemMessage(joined);
            // Title timing in ticks: 2 to fade in, 50 to stay, 16 to fade out.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(2, 50, 16));
            player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
            player.connection.send(new ClientboundSetTitleTextPacket(title));
        }
    }

    // ----------------------------------------------------------- phases

    private void checkPhaseThresholds() {
        // Skipped during cinematics, an execution, or a pending shift.
        if (currentMove != null && currentMove.cinematic() || currentMove == Move.EXECUTED
                || pendingPhase != null) return;
        // Only one step per check: a drop from 70% to 20% starts SILENT first, and the LAST_STAND
        // check passes once that shift stops being pending and cinematic.
        float fraction = getHealth() / getMaxHealth();
        Phase phase = getPhase();
        if (phase == Phase.COMMANDER && fraction <= SILENT_HEALTH_FRACTION) {
            beginPhaseShift(Phase.SILENT, Move.SHIFT_SILENT);
        } else if (phase == Phase.SILENT && fraction <= LAST_STAND_HEALTH_FRACTION) {
            beginPhaseShift(Phase.LAST_STAND, Move.SHIFT_LAST);
        }
    }

    /**
     * Finishes the running move, rearms him if the sword is out, records the pending phase and
     * starts the shift cinematic.
     */
    private void beginPhaseShift(Phase next, Move shift) {
        // end the running move and rearm before the shift plays
        if (currentMove != null && level() instanceof ServerLevel sl) finishMove(sl);
        // Any sword display left in the world is removed and he is armed again before the shift
        // plays.
        if (!isArmed()) {
            dropSwordDisplay();
            setArmed(true);
        }
        // Set before startMove, so hurt and the stagger checks see the shift as pending at once.
        this.pendingPhase = next;
        startMove(shift, getTarget());
    }

    private boolean tickShiftSilent(ServerLevel level, int tick) {
        if (tick == 0) {
            cinemaYaw = getYRot();
            cinema(true);
            anim("shift_silent");
            tell("phase_silent_0", ChatFormatting.GRAY, ChatFormatting.ITALIC);
        }
        lockYaw(cinemaYaw);
        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);

        if (tick == 32) {
            tell("phase_silent_1", ChatFormatting.GRAY, ChatFormatting.ITALIC);
        }
        if (tick == 44) {
            // The phase becomes SILENT on tick 44, and pendingPhase is cleared here.
            pendingPhase = null;
            setPhase(Phase.SILENT);
            pulse(2);
            level.playSound(null, blockPosition(), SoundEvents.CHAIN_PLACE,
                    SoundSource.HOSTILE, 2.0F, 0.5F);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_AMBIENT,
                    SoundSource.HOSTILE, 2.5F, 0.4F);
            // Permanent Strength I, with particles and icon hidden.
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, Integer.MAX_VALUE, 0, false, false));
            dfx().ring(groundAt(level, position()), 0.5f, 7.0f, 9, 9, 0.5f);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.5, getZ(),
                    30, 1.6, 0.5, 1.6, 0.03);
            // Raises up to 4 guards within the cap, then every live guard charges the target for
            // 60 ticks.
            raiseGuards(level, 4);
            LivingEntity target = getTarget();
            if (target != null) {
                for (BlackboneGuardEntity guard : liveGuards()) {
                    guard.charge(target, 60);
                }
            }
        }
        // The shift runs 52 ticks.
        return tick >= 52;
    }

    private boolean tickShiftLast(ServerLevel level, int tick) {
        if (tick == 0) {
            cinemaYaw = getYRot();
            moveAnchor = groundAt(level, position());
            cinema(true);
            anim("shift_last");
            tell("phase_last_0", ChatFormatting.RED, ChatFormatting.ITALIC);
        }
        lockYaw(cinemaYaw);
        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);

        // The phase becomes LAST_STAND on tick 28.
        if (tick == 28) {
            pendingPhase = null;
            setPhase(Phase.LAST_STAND);
            pulse(3);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 2.0F, 0.6F);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_SHOOT,
                    SoundSource.HOSTILE, 1.5F, 0.4F);
            dfx().ring(moveAnchor, 0.5f, 9.0f, 10, 9, 0.6f);
            dfx().burst(moveAnchor.add(forward().scale(1.2)).add(0, 0.6, 0), 18, 0.8, 16, 5);
            dfx().cracks(moveAnchor, 16, 3.0, 7.0, 70, 7);
            groundBurst(level, moveAnchor, 40);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.5, getZ(),
                    40, 2.0, 0.5, 2.0, 0.04);
            // Everyone within the 8-block box is shoved outward and given Wither for 80 ticks,
            // with no damage roll.
            for (LivingEntity victim : victims(getBoundingBox().inflate(8.0, 3.0, 8.0))) {
                knock(victim, victim.position().subtract(position()), 1.6, 0.5);
                victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 0), this);
            }
            raiseGuards(level, 4);
            // Permanent Strength II and Speed I, hidden.
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, Integer.MAX_VALUE, 1, false, false));
            addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, Integer.MAX_VALUE, 0, false, false));
        }
        if (tick == 46) {
            tell("phase_last_1", ChatFormatting.RED, ChatFormatting.ITALIC);
        }
        return tick >= 60;
    }

    // ----------------------------------------------------------- death

    private static final int DEATH_SHATTER_TICK = 60;
    /**
     * Death timeline: the sword lands on tick 14, shatters on 60, the eyes go out on 66, and he
     * dies on 110.
     */
    private static final int DEATH_HEAD_TICK = 66;
    private static final int DEATH_CLIMAX_TICK = 110;

    /**
     * Lets the second die call, from deathClimax, through to the real death.
     */
    private boolean finishingDeath;
    /**
     * Lethal source and player recorded at the first die call and used at the climax for kill
     * credit.
     */
    private DamageSource deathSource;
    private Player deathKiller;

    /**
     * Off the server, for unstoppable damage, or once finishingDeath is set, the real death runs;
     * otherwise he is held at 1 HP and the death cinematic starts.
     */
    @Override
    public void die(DamageSource source) {
        if (!(level() instanceof ServerLevel level)) {
            super.die(source);
            return;
        }
        if (finishingDeath || isUnstoppable(source)) {
            super.die(source);
            return;
        }
        // hold at 1 HP and play the death cinematic; the real death follows at its climax
        setHealth(1f);
        // Only the first lethal call records a source and starts the cinematic; repeats during it
        // just reset health to 1.
        if (currentMove != Move.DEATH) {
            deathSource = source;
            // Credit goes to a player who dealt the blow, else to the last player who hurt him.
            deathKiller = source.getEntity() instanceof Player p ? p : lastHurtByPlayer;
            beginDeathCinematic(level);
        }
    }

    /**
     * Clears every running state before the death move: move chains, pending phase, poise,
     * hazards, the sword display and queued visuals.
     */
    private void beginDeathCinematic(ServerLevel level) {
        // finishMove can chain into another move, which is then dropped without being finished.
        if (currentMove != null) {
            finishMove(level);
            // finishMove may have chained into another move
            if (currentMove != null) currentMove = null;
        }
        pendingPhase = null;
        poiseBroken = false;
        entityData.set(DATA_POISE, 0);
        for (Effect effect : effects) effect.discard();
        effects.clear();
        dropSwordDisplay();
        vfx().clear();
        dfx().cancel(position());
        // DEATH is cinematic, so from here on hurt ignores all but unstoppable damage.
        startMove(Move.DEATH, getTarget());
    }

    /** The sword falls and shatters, the eyes go out, and at the climax he truly dies. */
    private boolean tickDeathCinematic(ServerLevel level, int tick) {
        // Anchor, yaw and the sword's landing spot are fixed on tick 0.
        if (tick == 0) {
            moveAnchor = groundAt(level, position());
            cinemaYaw = getYRot();
            anim("death");
            cinema(true);
            Vec3 hand = position().add(0, 1.9, 0);
            // The sword lands 4 blocks behind him, turned 40 degrees.
            Vec3 spot = groundAt(level,
                    position().add(rotateY(backward(), 40.0).scale(4.0)));
            swordSpot = spot;
            if (isArmed()) {
                setArmed(false);
                // The display is given 62 ticks, just past the shatter on tick 60.
                swordDisplay = dfx().flungSword(
                        new net.minecraft.world.item.ItemStack(ModItems.MOLTEN_GREATSWORD.get()),
                        hand, spot, getYRot(), 14, 62);
            }
            level.playSound(null, blockPosition(),
                    SoundEvents.SHIELD_BREAK, SoundSource.HOSTILE, 2.0F, 0.5F);
            level.playSound(null, blockPosition(),
                    SoundEvents.WITHER_SKELETON_HURT, SoundSource.HOSTILE, 2.0F, 0.4F);
            tell("death_line_0", ChatFormatting.GRAY, ChatFormatting.ITALIC);
        }
        lockYaw(cinemaYaw);
        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);

        // The landing thud on tick 14 matches the 14-tick flight.
        if (tick == 14 && swordSpot != null) {
            level.playSound(null, BlockPos.containing(swordSpot),
                    SoundEvents.TRIDENT_HIT_GROUND, SoundSource.HOSTILE, 2.0F, 0.5F);
            groundBurst(level, swordSpot, 14);
        }
        if (tick == 24) {
            pulse(1);
            groundBurst(level, moveAnchor, 20);
            level.playSound(null, blockPosition(), SoundEvents.BONE_BLOCK_BREAK,
                    SoundSource.HOSTILE, 1.5F, 0.6F);
        }
        // On tick 60 the sword breaks into item and block particles where it landed.
        if (tick == DEATH_SHATTER_TICK && swordSpot != null) {
            // the sword shatters where it landed
            Vec3 at = swordSpot.add(0, 1.0, 0);
            if (swordDisplay != null) { swordDisplay.kill(); swordDisplay = null; }
            level.sendParticles(new net.minecraft.core.particles.ItemParticleOption(
                    ParticleTypes.ITEM,
                    new net.minecraft.world.item.ItemStack(ModItems.MOLTEN_GREATSWORD.get())),
                    at.x, at.y, at.z, 40, 0.3, 0.8, 0.3, 0.12);
            level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                    ParticleTypes.BLOCK, Blocks.RED_CONCRETE.defaultBlockState()),
                    at.x, at.y, at.z, 30, 0.3, 0.8, 0.3, 0.1);
            dfx().burst(at, 26, 1.4, 18, 8);
            level.playSound(null, BlockPos.containing(at), SoundEvents.ITEM_BREAK,
                    SoundSource.HOSTILE, 2.5F, 0.5F);
            level.playSound(null, BlockPos.containing(at), SoundEvents.GLASS_BREAK,
                    SoundSource.HOSTILE, 1.5F, 0.5F);
            swordSpot = null;
        }
        // Sets the synced flag that clients read through areEyesOut.
        if (tick == DEATH_HEAD_TICK) {
            entityData.set(DATA_EYES_OUT, true);
            pulse(2);
            level.playSound(null, blockPosition(), SoundEvents.SKELETON_DEATH,
                    SoundSource.HOSTILE, 2.0F, 0.4F);
            tell("death_line_1", ChatFormatting.GRAY, ChatFormatting.ITALIC);
        }
        if (tick > DEATH_HEAD_TICK + 4 && tick % 5 == 0) {
            level.sendParticles(ParticleTypes.ASH, getX(), getY() + 0.8, getZ(), 8, 0.5, 0.6, 0.5, 0.02);
        }
        // The real death happens on tick 110.
        if (tick == DEATH_CLIMAX_TICK) deathClimax(level);
        // Never reports done; the move ends only through the real death called from deathClimax.
        return false;
    }

    /**
     * Final burst, guards crumble, defeat message and advancement, then the real death with kill
     * credit.
     */
    private void deathClimax(ServerLevel level) {
        pulse(2);
        cinema(false);
        level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_DEATH,
                SoundSource.HOSTILE, 3.0F, 0.4F);
        level.sendParticles(ParticleTypes.ASH, getX(), getY() + 1.0, getZ(), 80, 0.8, 1.0, 0.8, 0.04);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.6, getZ(), 30, 0.8, 0.6, 0.8, 0.03);
        level.sendParticles(new net.minecraft.core.particles.ItemParticleOption(
                ParticleTypes.ITEM, new net.minecraft.world.item.ItemStack(Items.BONE)),
                getX(), getY() + 0.8, getZ(), 30, 0.5, 0.5, 0.5, 0.1);
        // his guards crumble with him
        for (BlackboneGuardEntity guard : liveGuards()) guard.crumble();

        // Returns null if the advancement is not loaded, in which case only the message is sent.
        AdvancementHolder slayer = level.getServer().getAdvancements().get(SLAYER_ADVANCEMENT);
        for (ServerPlayer player : getBossBarPlayers()) {
            player.sendSystemMessage(Component.translatable("message.legendarybosses.blackbone.defeated")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            if (slayer != null) {
                // Grants the criterion named slay_blackbone to each boss-bar player.
                player.getAdvancements().award(slayer, "slay_blackbone");
            }
        }
        // Hidden first so the ambient ash in aiStep stops.
        setInvisible(true);
        // Must be set before die so the override passes the call on.
        finishingDeath = true;
        DamageSource lethal;
        // A recorded player is credited, with the hurt-by timer refreshed so the parent's death
        // handling can still credit that player.
        if (deathKiller != null) {
            lastHurtByPlayer = deathKiller;
            lastHurtByPlayerTime = 100;
            lethal = damageSources().playerAttack(deathKiller);
        } else {
            lethal = deathSource != null ? deathSource : damageSources().generic();
        }
        // Health is zeroed before the real death call.
        setHealth(0f);
        die(lethal);
    }

    // ------------------------------------------------- ambient hazards

    @Override
    public void remove(RemovalReason reason) {
        // Off the server, removal skips cleanup.
        if (!(level() instanceof ServerLevel)) {
            super.remove(reason);
            return;
        }
        // Hazards and the sword display are cleared on any removal, including unloading.
        for (Effect effect : effects) effect.discard();
        effects.clear();
        dropSwordDisplay();
        if (fx != null) fx.clear();
        // destroyed for good (not unloaded): his guards go with him and his crater falls back
        if (reason.shouldDestroy()) {
            // Only a destroying removal crumbles the guards and lets the crater fall back; an
            // unload leaves both alone.
            for (BlackboneGuardEntity guard : liveGuards()) guard.crumble();
            if (level() instanceof ServerLevel sl) BlackBoneCrater.fall(sl, getUUID());
        }
        super.remove(reason);
    }

    /** A timed hazard in the world; {@link #tick} returns true when it is done. */
    private abstract static class Effect {
        /**
         * Ticks the effect has run; tickEffects raises it after each call, so an effect sees 0 on
         * its first tick.
         */
        int age;
        abstract boolean tick(ServerLevel level);
        void discard() { }
    }

    private void tickEffects(ServerLevel level) {
        if (effects.isEmpty()) return;
        // effects may add effects while they tick, so walk a snapshot
        List<Effect> snapshot = new ArrayList<>(effects);
        // Each effect is ticked from a copy of the list, so effects that spawn others do not
        // disturb the iteration; a finished one is discarded and removed.
        for (Effect effect : snapshot) {
            boolean done = effect.tick(level);
            effect.age++;
            if (done) {
                effect.discard();
                effects.remove(effect);
            }
        }
    }

    /** REND: the ground tears open along a line, one block per tick, launching whoever it crosses. */
    private final class Tear extends Effect {
        /**
         * Fields fixed at release: start, direction and length in blocks, one block per tick.
         */
        private final Vec3 start;
        private final Vec3 dir;
        private final int length;
        /**
         * Bodies already struck, so each is hit once per tear.
         */
        private final Set<LivingEntity> hit = new HashSet<>();

        Tear(Vec3 start, Vec3 dir, int length) {
            this.start = start;
            this.dir = dir;
            this.length = length;
        }

        @Override
        boolean tick(ServerLevel level) {
            // Covers blocks 0 to length-1, so a tear of 16 runs 16 ticks.
            if (age >= length) return true;
            Vec3 here = groundAt(level, start.add(dir.scale(age)));
            BlockState under = level.getBlockState(BlockPos.containing(here.x, here.y - 0.5, here.z));
            groundBurst(level, here, 8);
            // Debris every other block, cracks and sound every third.
            if (age % 2 == 0 && !under.isAir()) {
                dfx().debris(here.add(0, 0.2, 0), new Vec3(
                        (random.nextDouble() - 0.5) * 0.12, 0.38 + random.nextDouble() * 0.15,
                        (random.nextDouble() - 0.5) * 0.12),
                        under, 0.55f + random.nextFloat() * 0.4f, 16);
            }
            if (age % 3 == 0) {
                dfx().cracks(here, 3, 0.6, 1.6, 24, 7);
                level.playSound(null, BlockPos.containing(here),
                        SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 1.4F, 0.5F);
            }
            // Hurt bodies are launched upward at 0.65, keeping 40% of their motion plus a push
            // along the tear.
            for (LivingEntity victim : victims(new AABB(here, here).inflate(1.3, 2, 1.3))) {
                if (hit.add(victim) && strike(victim, 1.1f)) {
                    victim.setDeltaMovement(victim.getDeltaMovement().x * 0.4 + dir.x * 0.3,
                            0.65, victim.getDeltaMovement().z * 0.4 + dir.z * 0.3);
                    victim.hurtMarked = true;
                }
            }
            return false;
        }
    }

    /** A lingering line in the ground that withers and slows anyone standing on it. */
    private final class Scar extends Effect {
        private final Vec3 start;
        private final Vec3 dir;
        private final double length;
        private final double grow;
        private final int life;

        /**
         * The fissure visual goes out at construction with length/grow segments: a 20.8-long scar
         * with 0.8 growth gives 26; the Vow's 10 and 10 gives 1.
         */
        Scar(Vec3 start, Vec3 dir, double length, double grow, int life) {
            this.start = start;
            this.dir = dir;
            this.length = length;
            this.grow = grow;
            this.life = life;
            dfx().fissure(start, dir, (float) length, 0,
                    Math.max(1, (int) (length / grow)), life, 9);
        }

        @Override
        boolean tick(ServerLevel level) {
            if (age >= life) return true;
            // The scar grows to its full length: at age 4 with growth 0.8 it reaches 4.0.
            double reach = Math.min(length, (age + 1) * grow);
            if (age % 3 == 0) {
                Vec3 p = start.add(dir.scale(random.nextDouble() * reach));
                level.sendParticles(ParticleTypes.SMOKE, p.x, p.y + 0.2, p.z, 2, 0.3, 0.1, 0.3, 0.01);
            }
            // Every 8 ticks, bodies within 0.9 blocks (plus half their width) of the grown part
            // and within 1.5 vertically get Wither II and slowness.
            if (age % 8 == 0) {
                Vec3 end = start.add(dir.scale(reach));
                for (LivingEntity victim : victims(new AABB(start, end).inflate(1.5, 2.5, 1.5))) {
                    Vec3 p = victim.position();
                    // Projects the body onto the line and clamps to the grown part to find the
                    // nearest point.
                    double t = net.minecraft.util.Mth.clamp(p.subtract(start).dot(dir), 0, reach);
                    Vec3 c = start.add(dir.scale(t));
                    if (horizontal(p.subtract(c)).length() <= 0.9 + victim.getBbWidth() * 0.5
                            && Math.abs(p.y - c.y) < 1.5) {
                        victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 1), BlackBoneEntity.this);
                        victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0),
                                BlackBoneEntity.this);
                    }
                }
            }
            return false;
        }
    }

    /** The ground wave: arcs and smoke rolling out, hurting whoever it crosses. */
    private final class Wave extends Effect {
        private final Vec3 start;
        private final Vec3 dir;
        private final float yaw;
        private final Set<LivingEntity> hit = new HashSet<>();

        /**
         * The visual yaw comes from the direction with the same formula as faceTowards.
         */
        Wave(Vec3 start, Vec3 dir) {
            this.start = start;
            this.dir = dir;
            yaw = (float) (Math.toDegrees(Math.atan2(dir.z, dir.x)) - 90.0);
        }

        @Override
        boolean tick(ServerLevel level) {
            // Runs 26 ticks.
            if (age >= WAVE_TICKS) return true;
            // Advances 0.8 blocks a tick, snapped to the ground.
            Vec3 here = groundAt(level, start.add(dir.scale(age * WAVE_SPEED)));
            // Ground more than 3 blocks above or below the start ends the wave early.
            if (Math.abs(here.y - start.y) > 3) return true; // hit a wall or a ledge
            if (age % 2 == 0) {
                dfx().slashArc(here.add(0, 1.0, 0), yaw, 0f, 2.4f, 20f, 160f, 1, 4, 0.9f, 9);
                dfx().slashArc(here.add(0, 0.3, 0), yaw, 90f, 2.0f, 150f, 30f, 1, 4, 0.7f, 9);
            }
            level.sendParticles(ParticleTypes.LARGE_SMOKE, here.x, here.y + 0.8, here.z,
                    3, 0.9, 0.5, 0.9, 0.01);
            groundBurst(level, here, 4);
            if (age % 6 == 0) level.playSound(null, BlockPos.containing(here),
                    SoundEvents.WITHER_SHOOT, SoundSource.HOSTILE, 0.6F, 0.5F);
            // Hurt bodies get Wither II for 100 ticks and are pushed along the wave, each hit
            // once.
            for (LivingEntity victim : victims(new AABB(here, here).inflate(2.2, 2.4, 2.2))) {
                if (hit.add(victim) && strike(victim, 1.1f)) {
                    victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 1), BlackBoneEntity.this);
                    knock(victim, dir, 1.0, 0.35);
                }
            }
            return false;
        }
    }

    // --------------------------------------------- direction helpers

    private static Vec3 facing(double yawDegrees) {
        // Minecraft yaw: 0 faces +Z and 90 faces -X, so facing(90) is (-1, 0, 0).
        double yaw = Math.toRadians(yawDegrees);
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /**
     * His facing on the flat plane, ignoring pitch.
     */
    private Vec3 forward() { return facing(getYRot()); }

    private Vec3 backward() { return forward().scale(-1); }

    private static Vec3 horizontal(Vec3 v) { return new Vec3(v.x, 0, v.z); }

    /**
     * Turns in the same sense as adding to a yaw: rotating (0, 0, 1) by 90 gives (-1, 0, 0).
     */
    private static Vec3 rotateY(Vec3 v, double degrees) {
        double a = Math.toRadians(degrees);
        return new Vec3(v.x * Math.cos(a) - v.z * Math.sin(a), 0, v.x * Math.sin(a) + v.z * Math.cos(a));
    }

    private void faceTowards(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // Example: a target due +X gives atan2(0, 1) = 0, so yaw -90, and facing(-90) is (1, 0,
        // 0).
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
        getLookControl().setLookAt(target, 30f, 30f);
    }

    /**
     * The previous-tick rotations are set too, so clients have no old yaw to blend from and show
     * no spin.
     */
    private void lockYaw(float yaw) {
        setYRot(yaw);
        this.yRotO = yaw;
        this.yBodyRot = yaw;
        this.yBodyRotO = yaw;
        this.yHeadRot = yaw;
        this.yHeadRotO = yaw;
        setXRot(0f);
    }

    /**
     * Replaces his motion with a forward push and a small 0.1 hop.
     */
    private void lunge(double speed) {
        Vec3 forward = forward();
        setDeltaMovement(forward.x * speed, 0.1, forward.z * speed);
        this.hasImpulse = true;
    }

    // ------------------------------------------------------------- context

    /** Smooths the target's per-tick displacement so leaps and throws can lead it. */
    private void trackTargetVelocity(LivingEntity target) {
        // Exponential smoothing: the old estimate is kept at 60% and the new step added at 40%, so
        // a steady 0.3 blocks a tick settles near 0.3.
        Vec3 now = target.position();
        if (lastTargetPos != null) {
            Vec3 delta = now.subtract(lastTargetPos);
            // A jump over 2 blocks in one tick counts as no motion.
            if (delta.lengthSqr() > 4) delta = Vec3.ZERO; // a teleport is not a velocity
            targetVelocity = targetVelocity.scale(0.6).add(delta.scale(0.4));
        }
        lastTargetPos = now;
    }

    /**
     * Everyone his attacks may hit: alive, not a spectator, not allied, not another of his kind,
     * and not an entity tagged as an effect.
     */
    private List<LivingEntity> victims(AABB area) {
        return level().getEntitiesOfClass(LivingEntity.class, area,
                e -> e != this && e.isAlive() && !e.isSpectator() && !isAlliedTo(e)
                        && !(e instanceof BlackBoneEntity)
                        && !e.getTags().contains("legendarybosses.fx"));
    }

    // ------------------------------------------------------------- hitting

    /** Deals attack damage times {@code multiplier}; returns whether it landed. */
    private boolean strike(LivingEntity victim, float multiplier) {
        // Damage is his attack damage times the multiplier: 22 x 1.3 = 28.6 before any modifiers.
        if (multiplier <= 0f) return false;
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier;
        // The shield's raise time is sampled before the hit, since the hit may lower it.
        boolean shield = victim instanceof Player && victim.isBlocking();
        int raised = shield ? victim.getTicksUsingItem() : 0;
        // A successful hit also adds Wither for 60 ticks and informs CombatFlow.
        boolean hurt = victim.hurt(damageSources().mobAttack(this), damage);
        if (hurt) {
            flow.hit(victim);
            victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0), this);
        } else if (shield && heavyBlow()) {
            // heavy blows break the shield and get half the damage through
            breakShield((ServerLevel) level(), victim);
            // After a heavy blow breaks the shield, a second hit at half damage is tried.
            hurt = victim.hurt(damageSources().mobAttack(this), damage * 0.5f);
            if (hurt) {
                flow.hit(victim);
                victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0), this);
            }
        } else if (shield) {
            // a shield raised within the last 12 ticks counts as a timed block
            blocked((Player) victim, raised <= 12);
        }
        // True only if damage landed; callers knock back or apply effects only then.
        return hurt;
    }

    private void knock(LivingEntity victim, Vec3 direction, double strength, double lift) {
        Vec3 push = horizontal(direction);
        push = push.lengthSqr() < 1e-4 ? Vec3.ZERO : push.normalize().scale(strength);
        // Replaces the victim's motion entirely and marks it so the new velocity reaches clients.
        victim.setDeltaMovement(push.x, lift, push.z);
        victim.hurtMarked = true;
    }

    private void breakShield(ServerLevel level, LivingEntity victim) {
        if (victim instanceof Player player && player.isBlocking()) {
            // The shield item goes on a 100-tick cooldown and is lowered.
            player.getCooldowns().addCooldown(player.getUseItem().getItem(), 100);
            player.stopUsingItem();
            level.broadcastEntityEvent(player, (byte) 30);
        }
    }

    /** Strikes everyone within {@code range} and {@code halfAngleDeg} of his facing; returns who was hurt. */
    private List<LivingEntity> coneStrike(double range, double halfAngleDeg, float multiplier,
                                          double knockback, double lift) {
        Vec3 forward = forward();
        // Cone width as a cosine: a 35-degree half-angle needs a dot of about 0.82, 100 degrees
        // about -0.17, 120 degrees -0.5.
        double minDot = Math.cos(Math.toRadians(halfAngleDeg));
        List<LivingEntity> hurt = new ArrayList<>();
        for (LivingEntity victim : victims(getBoundingBox().inflate(range, 1.5, range))) {
            Vec3 to = horizontal(victim.position().subtract(position()));
            double dist = to.length();
            // Range counts from the edges of both bodies, not their centres.
            if (dist > range + victim.getBbWidth() * 0.5 + getBbWidth() * 0.5) continue;
            // anything within a block counts as in front
            if (dist > 1.0 && to.normalize().dot(forward) < minDot) continue;
            // Anyone not hurt, such as a shield block, gets no knockback and is left out of the
            // result.
            if (!strike(victim, multiplier)) continue;
            // A body at his exact centre is pushed along his facing.
            knock(victim, dist > 0.001 ? to : forward, knockback, lift);
            hurt.add(victim);
        }
        return hurt;
    }

    /** Strikes everyone within {@code halfWidth} of the segment a-b, breaking shields and lifting them. */
    private void lineStrike(Vec3 a, Vec3 b, double halfWidth, float multiplier, double lift) {
        Vec3 ab = b.subtract(a);
        for (LivingEntity victim : victims(new AABB(a, b).inflate(halfWidth + 0.5, 3.0, halfWidth + 0.5))) {
            Vec3 p = victim.position();
            // Position along the segment from 0 to 1, clamped so the ends are capsules; a
            // zero-length segment avoids dividing by zero.
            double t = Mth.clamp(p.subtract(a).dot(ab) / Math.max(1e-6, ab.lengthSqr()), 0.0, 1.0);
            Vec3 c = a.add(ab.scale(t));
            if (horizontal(p.subtract(c)).length() <= halfWidth + victim.getBbWidth() * 0.5
                    && Math.abs(p.y - c.y) < 2.5 && strike(victim, multiplier)) {
                breakShield((ServerLevel) level(), victim);
                victim.setDeltaMovement(victim.getDeltaMovement().x, lift, victim.getDeltaMovement().z);
                victim.hurtMarked = true;
            }
        }
    }

    /** Ring of damage around {@code at}, pushing victims outward; returns who was hurt. */
    private List<LivingEntity> shockwave(ServerLevel level, Vec3 at, double radius, float multiplier,
                                         double knockback, double lift) {
        // The ring and dust play even when nobody is hit.
        dfx().ring(at, 0.4f, (float) radius, 8, 7, 0.4f);
        groundBurst(level, at, 30);
        List<LivingEntity> hurt = new ArrayList<>();
        for (LivingEntity victim : victims(new AABB(at, at).inflate(radius, 2.5, radius))) {
            Vec3 out = horizontal(victim.position().subtract(at));
            // The radius counts from the victim's edge; hurt bodies are pushed away from the
            // centre.
            if (out.length() > radius + victim.getBbWidth() * 0.5 || !strike(victim, multiplier)) continue;
            knock(victim, out.lengthSqr() < 1e-4 ? forward() : out, knockback, lift);
            hurt.add(victim);
        }
        return hurt;
    }

    // ------------------------------------------------------------- ground

    /** Top of the first solid block with open space above, scanning from 3 above to 7 below {@code refY}. */
    private double groundY(ServerLevel level, double x, double z, double refY) {
        // Scans 11 blocks downward from 3 above the reference height, returning the top of the
        // first solid block whose upper neighbour is open.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int top = Mth.floor(refY) + 3;
        boolean aboveOpen = true;
        for (int y = top; y >= top - 10; y--) {
            cursor.set(Mth.floor(x), y, Mth.floor(z));
            boolean solid = !level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty();
            // Example: from y=64.3 the scan starts at 67; if 63 is solid under open 64, it returns
            // 64.0. The top cell itself counts as open above.
            if (solid && aboveOpen) return y + 1.0;
            aboveOpen = !solid;
        }
        // With no ground in that band, the reference height is kept.
        return refY;
    }

    /**
     * Only the height is snapped; x and z pass through.
     */
    private Vec3 groundAt(ServerLevel level, Vec3 p) {
        return new Vec3(p.x, groundY(level, p.x, p.z, p.y), p.z);
    }

    /** Ground impact: debris, cracks, a ring, dust and sounds, scaled by {@code size}. */
    private void impact(ServerLevel level, Vec3 ground, float size) {
        // Visual and sound scale with size: at 1.5 there are 6 debris chunks, 9 cracks, a
        // 3.9-block ring and 27 block particles.
        BlockState under = level.getBlockState(BlockPos.containing(ground.x, ground.y - 0.5, ground.z));
        int chunks = Math.round(4f * size);
        // Debris only flies when there is a block to take its look from.
        if (!under.isAir()) {
            for (int i = 0; i < chunks; i++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double out = 0.12 + random.nextDouble() * 0.12 * size;
                dfx().debris(ground.add(Math.cos(a) * 0.6, 0.2, Math.sin(a) * 0.6),
                        new Vec3(Math.cos(a) * out, 0.32 + random.nextDouble() * 0.2 * size, Math.sin(a) * out),
                        under, 0.35f + random.nextFloat() * 0.3f * size, 18);
            }
        }
        dfx().cracks(ground, Math.round(6f * size), 1.2 * size, 3.2 * size, 40, 7);
        dfx().ring(ground, 0.4f, 2.6f * size, 7, 7, 0.35f);
        groundBurst(level, ground, Math.round(18f * size));
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, ground.x, ground.y + 0.2, ground.z,
                Math.round(3f * size), 0.6 * size, 0.05, 0.6 * size, 0.01);
        level.playSound(null, BlockPos.containing(ground), SoundEvents.ANVIL_LAND,
                SoundSource.HOSTILE, 0.7F + 0.4F * size, 0.45F);
        level.playSound(null, BlockPos.containing(ground), under.getSoundType().getBreakSound(),
                SoundSource.HOSTILE, 1.5F, 0.6F);
    }

    /** Dust along the arc of a low sweep. */
    private void scuff(ServerLevel level, double radius, boolean fromRight) {
        // Seven dust points across the arc, 23 degrees apart, from -70 to +68 degrees off his
        // facing, mirrored for a sweep from the other side.
        for (int i = 0; i <= 6; i++) {
            double deg = getYRot() + (fromRight ? -70.0 + i * 23.0 : 70.0 - i * 23.0);
            Vec3 p = groundAt(level, position().add(facing(deg).scale(radius)));
            groundBurst(level, p, 5);
        }
    }

    /** Block particles of the block under {@code at}. */
    private void groundBurst(ServerLevel level, Vec3 at, int count) {
        // Uses the block half a block under the point; air gives no particles.
        BlockPos below = BlockPos.containing(at.x, at.y - 0.5, at.z);
        BlockState state = level.getBlockState(below);
        if (!state.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    at.x, at.y + 0.1, at.z, count, 0.5, 0.1, 0.5, 0.15);
        }
    }

    // ------------------------------------------------------------- damage

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Ignores hits from himself and his guards outright.
        net.minecraft.world.entity.Entity attacker = source.getEntity();
        if (attacker == this || (attacker != null && isAlliedTo(attacker))) return false;
        // Unstoppable damage bypasses the cinematic immunity, guard block, ward, finisher and
        // poise.
        boolean unstoppable = isUnstoppable(source);
        // cinematics ignore all but unstoppable damage
        if (currentMove != null && currentMove.cinematic() && !unstoppable) return false;
        // A true result from the inherited guard check ends the hit with no damage.
        if (guardBlocks(source)) return false;
        boolean exposed = inOpening();
        // Melee means a living attacker striking directly, so projectiles and other indirect
        // sources never count.
        boolean melee = !unstoppable && attacker instanceof LivingEntity
                && source.getDirectEntity() == attacker;
        // Front uses the same about-78-degree cone as isInFront.
        boolean front = attacker != null && isInFront(attacker);
        // Guarding only before a counter has started, so later hits land normally.
        boolean guarding = currentMove == Move.GUARD_STANCE && swingAt < 0;
        // a frontal melee blow into the guard stance is blocked and countered
        if (guarding && melee && front) {
            answerGuard((LivingEntity) attacker);
            return false;
        }
        // nearby guards reduce the damage he takes
        if (!unstoppable && !exposed && currentMove != Move.EXECUTED) {
            // Example: 20 damage with 3 guards near becomes 20 x 0.76 = 15.2; in an opening or an
            // execution the ward is skipped.
            float ward = guardWard();
            if (ward < 1f) {
                amount *= ward;
                if (!wardTold && attacker instanceof Player) {
                    wardTold = true;
                    tell("ward", ChatFormatting.GRAY, ChatFormatting.ITALIC);
                }
            }
        }
        // The execution handler decides from the source, the opening and the move tick whether
        // this hit is a finishing blow.
        Player finisher = unstoppable ? null : execution.finisher(source, exposed, moveTick);
        if (finisher != null) {
            amount = execution.finishingDamage(amount);
        } else if (exposed || currentMove == Move.EXECUTED) {
            // Openings and executions take 1.5x: 20 becomes 30.
            amount *= 1.5f;
        }
        // The parent applies the damage; everything after depends on it landing.
        boolean landed = super.hurt(source, amount);

        // player melee hits build poise: more from behind, after his swings, and into the guard
        if (landed && melee && !exposed
                && attacker instanceof Player && !isDeadOrDying()) {
            // Poise from a landed player melee hit: 5 from the front or 12 from behind, +8 in the
            // punish window, +30 into a guard; a blow from behind during the window is 20.
            addPoise((front ? 5 : 12) + (punishTicks > 0 ? 8 : 0)
                    + (guarding ? 30 : 0));
            // A non-frontal melee hit that lands during the stance breaks it: the move ends,
            // recovery is at least 24 ticks and the punish window reopens.
            if (guarding && currentMove == Move.GUARD_STANCE
                    && level() instanceof ServerLevel level) {
                // the hit broke through the guard
                Vec3 chest = position().add(0, 1.3, 0);
                level.sendParticles(ParticleTypes.CRIT, chest.x, chest.y, chest.z,
                        20, 0.3, 0.4, 0.3, 0.4);
                level.playSound(null, blockPosition(), SoundEvents.SHIELD_BREAK,
                        SoundSource.HOSTILE, 1.4F, 0.8F);
                pulse(1);
                finishMove(level);
                recoveryTicks = Math.max(recoveryTicks, 24);
                punishTicks = PUNISH_TICKS;
            }
        }
        // A landed finishing blow in an opening starts the execution, unless the hit killed him.
        if (landed && finisher != null && inOpening() && !isDeadOrDying()
                && level() instanceof ServerLevel slvl) {
            boolean bladeless = currentMove == Move.DISARMED;
            // The move is cleared directly, not through finishMove, so a disarmed sword is not
            // returned and the player still has to fetch it after the execution.
            currentMove = null;
            for (String held : HELD_ANIMS) stopTriggeredAnim("action", held);
            // fetchOnly makes the DISARMED that follows the execution walk to the sword without
            // reopening the window.
            if (bladeless) fetchOnly = true; // he still has to fetch the sword afterwards
            execution.begin(finisher);
            startMove(Move.EXECUTED, getTarget());
        }
        return landed;
    }

    /**
     * Sparks and a puff of smoke where a hit was guarded; the clang plays only when extras is set.
     */
    @Override protected void playGuardFx(ServerLevel level, Vec3 at, boolean extras) {
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 8, 0.15, 0.15, 0.15, 0.3);
        level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 2, 0.1, 0.1, 0.1, 0.0);
        if (extras) level.playSound(null, at.x, at.y, at.z, SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE,
                1.0F, 0.7F + random.nextFloat() * 0.3F);
    }

    /**
     * Moves that launch or move players; the flight watch ignores airtime while one of them runs.
     */
    @Override protected boolean isDisplacingPlayers() {
        return currentMove == Move.REND || currentMove == Move.WITHER_HEART
                || currentMove == Move.GUILLOTINE || currentMove == Move.DRAG_CHARGE
                || currentMove == Move.VOW || currentMove == Move.POMMEL
                || currentMove == Move.SHIFT_LAST || currentMove == Move.DISARMED
                || currentMove == Move.WITHER_WAVE || currentMove == Move.CALIBURN_THROW
                || currentMove == Move.GUARD_STANCE;
    }

    // ----------------------------------------------------------- flight/gear

    private void tickFlightWatch(ServerPlayer target) {
        // Airborne excludes water, lava, ladders, vehicles, slow falling and levitation.
        boolean airborne = !target.onGround() && !target.isInWater() && !target.isInLava()
                && !target.onClimbable() && target.getVehicle() == null
                && !target.hasEffect(MobEffects.SLOW_FALLING)
                && !target.hasEffect(MobEffects.LEVITATION);
        // airborne without falling, and not launched by his own moves
        boolean aloft = airborne && !isDisplacingPlayers() && target.fallDistance <= 0.05f;
        // Counts only ticks aloft with near-zero fall distance, so ordinary falls and his own
        // launches do not count.
        flightSuspicionTicks = aloft ? flightSuspicionTicks + 1 : 0;
        // After 30 such ticks, and if the 200-tick cooldown is over, the player is pulled down.
        if (flightSuspicionTicks >= FLIGHT_SUSPICION_THRESHOLD && flightAbilityCooldown <= 0) {
            flightSuspicionTicks = 0;
            flightAbilityCooldown = FLIGHT_ABILITY_COOLDOWN;
            punishFlight(target);
        }
    }

    private void tickGearWatch(ServerPlayer target) {
        if (gearAbilityCooldown > 0) return;
        // Checked at most every 220 ticks, since the cooldown is set before the punishment.
        if (!AvaritiaCompat.isWieldingInfinityGear(target)) return;
        gearAbilityCooldown = GEAR_ABILITY_COOLDOWN;
        punishInfinityGear(target);
    }

    private void punishFlight(ServerPlayer target) {
        if (!(level() instanceof ServerLevel level)) return;
        if (currentMove == null) anim("command");
        Vec3 ground = groundAt(level, target.position());
        // The column spans from the ground to the player plus one block, clamped to 3..24 blocks.
        dfx().column(ground, (float) net.minecraft.util.Mth.clamp(target.getY() - ground.y + 1, 3, 24), 1.4f, 10, 9);
        level.playSound(null, target.blockPosition(), SoundEvents.WITHER_SHOOT, SoundSource.HOSTILE, 1.5F, 0.5F);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, target.getX(), target.getY() + 1, target.getZ(),
                14, 0.4, 0.6, 0.4, 0.02);
        target.sendSystemMessage(Component.translatable("message.legendarybosses.blackbone.no_fly." + random.nextInt(TAUNT_LINE_COUNT)));
        // Turns off the ability flight and syncs it, then spikes the player down at -1.4 with fall
        // distance cleared.
        if (target.getAbilities().flying) {
            target.getAbilities().flying = false;
            target.onUpdateAbilities();
        }
        target.setDeltaMovement(target.getDeltaMovement().x * 0.3, -1.4, target.getDeltaMovement().z * 0.3);
        target.hurtMarked = true;
        target.fallDistance = 0f;
        target.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 1), this);
        // GROUNDED is given with no end; onFightEndedFor removes it.
        target.addEffect(new MobEffectInstance(ModEffects.GROUNDED, Integer.MAX_VALUE, 0));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1));
    }

    private void punishInfinityGear(ServerPlayer target) {
        if (!(level() instanceof ServerLevel level)) return;
        if (currentMove == null) anim("command");
        level.playSound(null, blockPosition(), SoundEvents.CONDUIT_DEACTIVATE, SoundSource.HOSTILE, 0.8F, 0.7F);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, target.getX(), target.getY() + 1, target.getZ(),
                12, 0.4, 0.6, 0.4, 0.02);
        target.sendSystemMessage(Component.translatable("message.legendarybosses.blackbone.gear." + random.nextInt(TAUNT_LINE_COUNT)));
        // BOUND lasts 160 ticks unless the fight ends first.
        target.addEffect(new MobEffectInstance(ModEffects.BOUND, BOUND_DURATION, 0));
    }

    /**
     * Removes both lasting effects he puts on players once their fight with him ends.
     */
    @Override
    protected void onFightEndedFor(ServerPlayer player) {
        player.removeEffect(ModEffects.GROUNDED);
        player.removeEffect(ModEffects.BOUND);
    }
}
