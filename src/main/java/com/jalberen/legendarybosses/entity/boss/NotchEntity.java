/*
 * Runs a three-phase boss on the server. Each aiStep counts down cooldowns, checks the health
 * thresholds and ticks the queued Effect objects. It then either advances the current Move through
 * tickCurrentMove or, once recoveryTicks run out, picks a weighted Move in chooseMove. Each move
 * is a script keyed on its own tick counter that returns true when done; finishMove then sets the
 * recovery delay and may start a chained move. Moves share the
 * moveAnchor/moveDest/moveDir/moveSpots/moveBlocks scratch fields, which startMove resets, and
 * queue delayed work as Effects that can outlive the move. hurt sends damage through the Creative
 * shield, guard and execution window, while die turns ordinary deaths into a cinematic that calls
 * the real die at its climax.
 */
package com.jalberen.legendarybosses.entity.boss;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.NotchFx;
import com.jalberen.legendarybosses.event.CreationBlocks;
import com.jalberen.legendarybosses.item.LegendCharmItem;
import com.jalberen.legendarybosses.rank.Counters;
import com.jalberen.legendarybosses.registry.ModEffects;
import com.jalberen.legendarybosses.util.AvaritiaCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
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
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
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
 * Notch: a three-phase boss (Creator, Architect, Creative) animated through GeckoLib, with its
 * effects built by {@link DisplayFx} / {@link NotchFx}.
 */
public class NotchEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

    // ---- effect machinery ----------------------------------------------------------------------

    /** A tick-driven effect; {@link #tick} returns true once it has finished. */
    private abstract static class Effect {
        /**
         * Number of tickEffects passes this effect has completed; tickEffects increments it after
         * each tick call, so the first call sees 0.
         */
        int age;

        /**
         * Runs one step of the effect; once this returns true, tickEffects discards the effect and
         * removes it from the list.
         */
        abstract boolean tick(ServerLevel level);

        /**
         * Hook for releasing whatever the effect holds. It is called when the effect finishes and
         * when remove or the death cinematic clears the list; the base does nothing.
         */
        void discard() {}
    }

    /**
     * Fight phases in order. The ordinal is what DATA_PHASE stores, what Move.minPhase is compared
     * against, and what barPhase and the showcase report.
     */
    public enum Phase { CREATOR, ARCHITECT, CREATIVE }

    /**
     * Synced phase ordinal; getPhase clamps it into range before indexing Phase.values().
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(NotchEntity.class, EntityDataSerializers.INT);
    // Pulse cue: value encodes (sequence*4 + kind) so repeating the same cue still changes the
    // synced value.
    private static final EntityDataAccessor<Integer> DATA_PULSE =
            SynchedEntityData.defineId(NotchEntity.class, EntityDataSerializers.INT);
    /**
     * Synced flag written by cinema(): true while a cinematic stretch of a move runs, read back
     * through isCinematic.
     */
    private static final EntityDataAccessor<Boolean> DATA_CINEMA =
            SynchedEntityData.defineId(NotchEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Advancement that deathClimax awards to every player on the boss bar; the award is skipped
     * when the server has no advancement under this id.
     */
    private static final ResourceLocation SLAYER_ADVANCEMENT =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "notch_slayer");

    // Phase thresholds by health fraction.
    private static final float ARCHITECT_HEALTH_FRACTION = 0.66F;
    /**
     * Health fraction at which Architect turns into Creative. With the 10300 max health this is
     * about 3399 health, against about 6798 for the Architect threshold.
     */
    private static final float CREATIVE_HEALTH_FRACTION = 0.33F;
    /**
     * Chance that hurt cancels a projectile hit and pops a display block at the projectile
     * instead. hurt draws one random float per qualifying hit, so 0.35 means roughly one hit in
     * three.
     */
    private static final float PROJECTILE_BLOCK_CHANCE = 0.35F;

    /**
     * Blocks added to Y when directorPhase jumps straight into Creative; this matches the 2-block
     * climb at the end of a Creative phase shift.
     */
    private static final int HOVER_HEIGHT = 2;
    /**
     * Ticks between passive hotbar throws in Creative: 50 ticks is 2.5 seconds at 20 ticks per
     * second.
     */
    private static final int HOTBAR_SHOT_INTERVAL = 50;

    /**
     * Ticks for one full turn of the orbiting hotbar slots outside Creative. 360/160 gives 2.25
     * degrees per tick, against 6 degrees per tick with Creative's 60-tick period.
     */
    private static final int HOTBAR_PERIOD = 160;

    /**
     * Consecutive hovering ticks (1.5 seconds) that tickFlightWatch tolerates before punishFlight
     * fires.
     */
    private static final int FLIGHT_SUSPICION_THRESHOLD = 30;
    /**
     * Ticks after a flight punishment before another can fire (10 seconds).
     */
    private static final int FLIGHT_ABILITY_COOLDOWN = 200;
    /**
     * Ticks after punishInfinityGear during which tickGearWatch skips its check (11 seconds).
     */
    private static final int GEAR_ABILITY_COOLDOWN = 220;
    /**
     * Length in ticks of the BOUND effect that punishInfinityGear applies (8 seconds).
     */
    private static final int BOUND_DURATION = 160;
    /**
     * Number of taunt keys per punishment. The key suffix is random.nextInt of this, so the suffix
     * is 0, 1 or 2.
     */
    private static final int TAUNT_LINE_COUNT = 3;

    /**
     * Dust for the ambient specks that aiStep emits every fifth tick while the boss is visible.
     */
    private static final DustParticleOptions GOLD_DUST = new DustParticleOptions(new Vector3f(1F, 0.82F, 0.25F), 1.4F);
    /**
     * Dust for the extra ambient speck shown only in the Architect phase.
     */
    private static final DustParticleOptions RED_DUST = new DustParticleOptions(new Vector3f(1F, 0.1F, 0.05F), 1.2F);
    /**
     * Nine hotbar blocks. Index i is slot i, whose orbit angle in hotbarSlot is i*40 degrees, so
     * the nine slots fill the circle. Throws pick a slot index into this array, and the death halo
     * uses all nine.
     */
    private static final BlockState[] HOTBAR = {
            Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.COBBLESTONE.defaultBlockState(),
            Blocks.OAK_PLANKS.defaultBlockState(), Blocks.CRAFTING_TABLE.defaultBlockState(),
            Blocks.TNT.defaultBlockState(), Blocks.REDSTONE_BLOCK.defaultBlockState(),
            Blocks.GOLD_BLOCK.defaultBlockState(), Blocks.DIAMOND_BLOCK.defaultBlockState(),
            Blocks.OBSIDIAN.defaultBlockState()
    };

    // ---- animations --------------------------------------------------------------------------
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.notch.idle");
    /**
     * Looping clips chosen by movementPredicate: IDLE when still, WALK or RUN by horizontal speed,
     * FLY while hovering off the ground.
     */
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.notch.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.notch.run");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.notch.fly");
    /**
     * Loops for the hotbar controller. The fast one plays in Creative, where hotbarSlot also spins
     * the blocks about 2.7 times as fast (160/60).
     */
    private static final RawAnimation HOTBAR_IDLE = RawAnimation.begin().thenLoop("animation.notch.hotbar_idle");
    private static final RawAnimation HOTBAR_FAST = RawAnimation.begin().thenLoop("animation.notch.hotbar_fast");
    /**
     * Loop played by the guard controller for as long as isGuarding returns true.
     */
    private static final RawAnimation GUARD = RawAnimation.begin().thenLoop("animation.notch.guard");

    /**
     * Action clips registered as triggerable on the action controller. Each name maps to
     * animation.notch.<name>, and anim(name) relies on the name being registered here.
     */
    private static final String[] ACTION_ANIMS = {
            "slash_1", "slash_2", "slash_3", "air_slam", "slam", "leap", "surf", "place", "command", "sweep",
            "raise", "channel", "conduct", "pick", "genesis", "intro", "phase", "death", "broken", "executed"
    };

    /**
     * Action clips that hold a pose. finishMove stops each of them, so a move that ends early does
     * not leave the body stuck in the pose.
     */
    private static final String[] HELD_ANIMS = {"raise", "channel", "conduct", "leap", "surf", "broken", "executed"};

    /**
     * Attack catalogue. Constructor order is minPhase, minRange and maxRange (blocks to the
     * target), cooldown (ticks), weight for chooseMove, and the translation suffix used by
     * announce and the showcase. Weight 0 keeps a move out of chooseMove, so those moves only
     * start from code.
     */
    private enum Move {
        // Creator (minPhase 0)
        PICK_COMBO(0, 0, 4.8, 18, 10, null),
        /**
         * Needs the target 8 to 34 blocks away, so the surf is the long-range closer; it can also
         * follow a ranged move automatically.
         */
        BLOCK_SURF(0, 8, 34, 70, 10, null),
        PILLAR_WAVE(0, 4, 24, 150, 6, "pillar_wave"),
        /**
         * Only chosen inside 6.5 blocks, the reach of the slam's ripple start.
         */
        GENESIS_SLAM(0, 0, 6.5, 160, 6, "genesis_slam"),
        BUILD_CAGE(0, 0, 18, 240, 5, "cage"),
        /**
         * Ranged throw; chooseMove also demands line of sight for it.
         */
        HOTBAR_VOLLEY(0, 6, 30, 140, 7, "hotbar_volley"),
        // Architect (minPhase 1)
        PISTON_CRUSH(1, 0, 24, 220, 6, "piston_crush"),
        /**
         * Architect and later. Line of sight is required, and its 260-tick cooldown outlasts the
         * 43 to 61 ticks the move runs.
         */
        TNT_CANNON(1, 6, 30, 260, 5, "tnt_cannon"),
        DISPENSERS(1, 0, 24, 260, 5, "dispensers"),
        /**
         * 12 to 48 blocks with line of sight; a successful pick chains PICK_COMBO.
         */
        PICK_BLOCK(1, 12, 48, 240, 5, "pick_block"),
        /**
         * The 520-tick cooldown against a 92-tick move allows at most one golem every 26 seconds.
         */
        IRON_GOLEM(1, 0, 28, 520, 4, "iron_golem"),
        // Creative (minPhase 2)
        FILL(2, 0, 40, 640, 3, "fill"),
        ANVIL_RAIN(2, 0, 30, 280, 5, "anvil_rain"),
        /**
         * Creative only; needs at least 4 blocks of room because the strike line starts in front
         * of the boss.
         */
        GENESIS(2, 4, 30, 480, 4, "genesis"),
        WORLD_REGEN(2, 0, 40, 700, 3, "world_regen"),
        /**
         * Ends by chaining BROKEN, which opens the execution window.
         */
        DOOMSDAY(2, 0, 30, 700, 3, "doomsday"),
        // one-shots (weight 0)
        INTRO(0, 0, 0, 0, 0, null), PHASE_SHIFT(0, 0, 0, 0, 0, null), DEATH(0, 0, 0, 0, 0, null),
        BROKEN(0, 0, 0, 0, 0, null), EXECUTED(0, 0, 0, 0, 0, null);

        /**
         * Compared with the phase ordinal; Creator is 0, so a move with minPhase 1 needs Architect
         * or Creative.
         */
        final int minPhase;      // earliest phase this move is available in
        /**
         * Distance window in blocks: chooseMove skips the move when distanceTo(target) falls
         * outside [minRange, maxRange].
         */
        final double minRange;
        final double maxRange;
        /**
         * Ticks written into moveCooldowns by startMove; aiStep counts them down once per tick.
         */
        final int cooldown;
        /**
         * Relative pick weight before CombatFlow reweighs it; 0 excludes the move from random
         * picks.
         */
        final int weight;
        /**
         * Suffix for the move.legendarybosses.notch.<key> translation; null means no announcement,
         * and the showcase then uses the lower-cased enum name.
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
         * Moves that keep running with no living target; tickCurrentMove ends any other move as
         * soon as its captured target dies or is removed.
         */
        boolean targetless() { return cinematic() || this == FILL || this == WORLD_REGEN || this == BROKEN
                || this == EXECUTED; }
        /**
         * Cinematic moves ignore non-unstoppable damage in hurt, block phase checks, freeze the
         * stuck watch and lock the showcase.
         */
        boolean cinematic() { return this == INTRO || this == PHASE_SHIFT || this == DEATH; }
        /**
         * Ranged moves may be followed by an automatic BLOCK_SURF from finishMove when the target
         * is farther than 9 blocks.
         */
        boolean ranged() { return this == HOTBAR_VOLLEY || this == PILLAR_WAVE || this == TNT_CANNON || this == DISPENSERS; }
        /**
         * Set pieces pause the passive hotbar throws in Creative.
         */
        boolean setPiece() { return cinematic() || this == FILL || this == WORLD_REGEN || this == GENESIS || this == IRON_GOLEM; }
    }

    /**
     * Remaining cooldown per move in ticks. Entries appear when a move starts and aiStep lowers
     * them to 0; absent entries read as 0 through cooldown().
     */
    private final EnumMap<Move, Integer> moveCooldowns = new EnumMap<>(Move.class);
    /**
     * The move being ticked, or null between moves; aiStep, hurt, die and the showcase all branch
     * on it.
     */
    private Move currentMove;
    /**
     * Last move started; chooseMove uses it to avoid repeating a move when another option exists.
     */
    private Move lastMove;
    /**
     * Move queued by the running move to start from finishMove, such as PICK_COMBO after a
     * successful PICK_BLOCK or BROKEN after DOOMSDAY; finishMove consumes and clears it.
     */
    private Move chainNext;

    /**
     * Pacing helper: it reweighs candidates by role in chooseMove, records landed hits in strike
     * and sets the recovery time in finishMove.
     */
    private final CombatFlow flow = new CombatFlow();

    /**
     * Ticks DOOMSDAY spends rising to its hover spot before the first volley.
     */
    private static final int DOOM_BUILD = 22;
    /**
     * Volley count. Spaced by DOOM_VOLLEY_GAP this spans 4 * 18 = 72 ticks, which is why the
     * strike comes at tick 22 + 72 = 94.
     */
    private static final int DOOM_VOLLEYS = 4;
    private static final int DOOM_VOLLEY_GAP = 18;
    /**
     * Flight time of each DOOMSDAY TNT, also the number of ticks the aim leads the target by.
     */
    private static final int DOOM_FLIGHT = 12;
    /**
     * Fuse after landing, so a volley damages roughly 22 ticks after it is fired.
     */
    private static final int DOOM_FUSE = 10;
    /**
     * Horizontal distance from the strike centre to each dispenser tower.
     */
    private static final double DOOM_TOWER_RADIUS = 11.0;
    /**
     * Radius passed to each volley's TntBlast and drawn as its warning square.
     */
    private static final double DOOM_BLAST_RADIUS = 2.6;
    /**
     * Ticks from the strike mark to the impact: 94 + 24 = 118.
     */
    private static final int DOOM_IMPACT = 24;
    /**
     * Half-size of the square the final strike damages. Victims are tested per axis, so the area
     * is a 7 x 7 square, not a circle.
     */
    private static final double DOOM_FINALE_RADIUS = 3.5;

    /**
     * Maps each move to the role CombatFlow uses for weighing and pacing; moves not listed,
     * including the one-shots, map to NONE.
     */
    private static CombatFlow.Role role(Move move) {
        if (move == null) return CombatFlow.Role.NONE;
        return switch (move) {
            case PICK_COMBO -> CombatFlow.Role.COMBO;
            case BLOCK_SURF, PICK_BLOCK -> CombatFlow.Role.CLOSER;
            case PILLAR_WAVE, BUILD_CAGE, HOTBAR_VOLLEY, PISTON_CRUSH, TNT_CANNON, DISPENSERS -> CombatFlow.Role.RANGED;
            case GENESIS_SLAM -> CombatFlow.Role.STRIKE;
            case IRON_GOLEM, FILL, ANVIL_RAIN, GENESIS, WORLD_REGEN, DOOMSDAY -> CombatFlow.Role.HEAVY;
            default -> CombatFlow.Role.NONE;
        };
    }

    /**
     * Execution state for the broken window and the finishing hit; its tier fixes the window
     * length that tickBroken waits out.
     */
    private final LegendExecution execution = new LegendExecution(this, LegendExecution.Tier.NOTCH);

    /**
     * Tick index inside the current move, passed to the move's tick method as k. startMove resets
     * it to 0, and it is incremented after each call unless the move replaced itself.
     */
    private int moveTick;
    /**
     * Target captured at move start; the move keeps aiming at it even if the target goals pick
     * someone else meanwhile.
     */
    private LivingEntity moveTarget;
    /**
     * Per-move scratch points. Their meaning differs by move (hover centre, landing point, aim
     * direction, strike spot), and startMove nulls all three.
     */
    private Vec3 moveAnchor;
    private Vec3 moveDest;
    private Vec3 moveDir;

    /**
     * Ticks left before chooseMove runs. It starts at 40, finishMove refills it from CombatFlow,
     * and an empty option list sets it to 4.
     */
    private int recoveryTicks = 40;
    /**
     * Phase a PHASE_SHIFT is heading for. It is non-null from beginPhaseShift until phaseBurst
     * applies it, and while set it blocks threshold checks.
     */
    private Phase pendingPhase;
    /**
     * Yaw frozen at the start of a cinematic and re-applied every tick through lockYaw; the body
     * voxels and the death halo are laid out from it.
     */
    private float cinemaYaw;
    /**
     * Counter behind pulse(). It only grows, so each cue yields a new synced value.
     */
    private int pulseSeq;

    /**
     * Countdown to the next passive hotbar throw; it is reset to the full interval on entering
     * Creative.
     */
    private int hotbarShotTimer = HOTBAR_SHOT_INTERVAL;
    /**
     * Set to 1200 by startCreativeShield and saved with the entity; while it is positive, hurt
     * refuses all but unstoppable damage.
     */
    private int creativeShieldTicks; // > 0 → shown as invulnerable on the boss bar
    /**
     * Consecutive ticks counted as stuck; tickStuckWatch resets it on any clear tick and after
     * acting.
     */
    private int stuckTicks;
    /**
     * Running effects. They are ticked through a snapshot, so an effect may add new ones while
     * being ticked.
     */
    private final List<Effect> effects = new ArrayList<>();
    /**
     * Block positions a move touched (the cage walls); cleared at move start.
     */
    private final List<BlockPos> moveBlocks = new ArrayList<>();
    /**
     * Points a move remembers between ticks: tower tops, dispenser spots, golem runes and the FILL
     * tiles that are spared.
     */
    private final List<Vec3> moveSpots = new ArrayList<>();
    /**
     * Built lazily by vfx() and nfx() on first use, since both need the ServerLevel.
     */
    private DisplayFx fx;
    private NotchFx nfx;
    /**
     * Whether the intro has run. It is saved so a reloaded boss does not replay the intro, and
     * directorHold sets it as well.
     */
    private boolean playedEntrance;
    /**
     * While true, aiStep picks no moves, ApproachGoal stays idle and finishMove adds no random
     * block surf; queued chains still start.
     */
    private boolean directorHold;

    /**
     * Consecutive ticks the watched player has hovered; reset whenever the target is not a player
     * in survival or adventure mode.
     */
    private int flightSuspicionTicks;
    private int flightAbilityCooldown;  // ability cooldowns (remaining)
    private int gearAbilityCooldown;
    /**
     * Target position from the previous aiStep. It is null until the first sample, so the first
     * call only records it.
     */
    private Vec3 lastTargetPos;
    /**
     * Smoothed per-tick movement of the target; lead() uses only its x and z.
     */
    private Vec3 targetVelocity = Vec3.ZERO;
    /**
     * Death cinematic tick at which deathClimax performs the real death.
     */
    private static final int DEATH_CLIMAX_TICK = 150;
    /**
     * Set by deathClimax just before it calls die, so that call reaches super.die instead of
     * restarting the cinematic.
     */
    private boolean finishingDeath;
    /**
     * Original lethal source and the credited player, kept for deathClimax.
     */
    private DamageSource deathSource;
    private Player deathKiller;

    public NotchEntity(EntityType<? extends NotchEntity> type, Level level) {
        // The boss bar starts yellow to match Creator; setPhase recolours it on later phases.
        super(type, level);
        setBossBarColor(BossEvent.BossBarColor.YELLOW);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Shared boss base plus 10300 health, 24 attack damage (the base of every strike
        // multiplier), full knockback resistance and a 64-block follow range.
        return AbstractLegendBoss.createBaseAttributes()
                .add(Attributes.MAX_HEALTH, 10300.0D)
                .add(Attributes.ATTACK_DAMAGE, 24.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.36D)
                .add(Attributes.ARMOR, 60.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, 64.0D);
    }

    // ---- synced state ------------------------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults: Creator phase, pulse 0, cinema off.
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE, Phase.CREATOR.ordinal());
        builder.define(DATA_PULSE, 0);
        builder.define(DATA_CINEMA, false);
    }

    // ---- AI ----------------------------------------------------------------------------------

    @Override
    protected void registerGoals() {
        // Floating comes first, then ApproachGoal, then a wander that only runs with no target and
        // gravity on, then looking at players.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new ApproachGoal());
        goalSelector.addGoal(2, new WaterAvoidingRandomStrollGoal(this, 0.7D) {
            @Override
            public boolean canUse() {
                // Wandering stops once a target exists or gravity is off, as during the Creative
                // hover.
                return getTarget() == null && !isNoGravity() && super.canUse();
            }
        });
        goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 16f));
        // Retaliation against whatever hurt the boss takes priority over seeking the nearest
        // visible player.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Lets an external director freeze move selection. Holding also marks the intro as played, so
     * the intro never starts afterwards, and it stops pathing.
     */
    @Override
    public void directorHold(boolean hold) {
        this.directorHold = hold;
        if (hold) {
            this.playedEntrance = true;
            this.getNavigation().stop();
        }
    }

    /**
     * Starts a named move on demand. A running move is finished first, which can itself start a
     * chained move that this call then replaces. The name must equal a Move constant, as
     * Move.valueOf requires.
     */
    @Override
    public void directorMove(String name) {
        if (currentMove != null && level() instanceof ServerLevel sl) finishMove(sl);
        startMove(Move.valueOf(name), getTarget());
    }

    /**
     * Sets the phase directly, with no PHASE_SHIFT, phaseBurst buffs or shield. Creative also
     * turns gravity off and lifts the boss HOVER_HEIGHT blocks.
     */
    public void directorPhase(Phase phase) {
        setPhase(phase);
        setNoGravity(phase == Phase.CREATIVE);
        if (phase == Phase.CREATIVE) setPos(getX(), getY() + HOVER_HEIGHT, getZ());
    }
    // ---- showcase ----------------------------------------------------------------------------

    private static final List<ShowcaseMove> SHOWCASE_MOVES =
            Arrays.stream(Move.values())
                    // One-shots carry a null key and no weight; keep only the real moves.
                    .filter(m -> m.weight > 0 || m.nameKey != null)
                    .map(m -> new ShowcaseMove(m.name(), m.nameKey != null
                            ? m.nameKey : m.name().toLowerCase(Locale.ROOT), m.minPhase))
                    .toList();
    /**
     * Length of the Creative shield: 1200 ticks, one minute, which the boss bar shows as 60
     * seconds counting down.
     */
    private static final int CREATIVE_SHIELD_TICKS = 1200;

    /**
     * Lists every weighted move. Moves without a key fall back to their lower-cased enum name, so
     * PICK_COMBO is listed as pick_combo.
     */
    @Override
    public List<ShowcaseMove> showcaseMoves() { return SHOWCASE_MOVES; }

    @Override
    public int showcasePhase() { return getPhase().ordinal(); }

    @Override
    public int showcasePhaseCount() { return Phase.values().length; }

    /**
     * Health fraction that ends the current phase; 0 in Creative, the last phase.
     */
    @Override
    protected float showcaseNextPhaseHealth() {
        return switch (getPhase()) {
            case CREATOR -> ARCHITECT_HEALTH_FRACTION;
            case ARCHITECT -> CREATIVE_HEALTH_FRACTION;
            case CREATIVE -> 0.0F;
        };
    }

    /**
     * A pending phase change counts as busy even between moves.
     */
    @Override
    protected boolean isPerformingMove() { return currentMove != null || pendingPhase != null; }

    /**
     * Locked during cinematic moves and for the whole phase shift.
     */
    @Override
    public boolean showcaseLocked() {
        return (currentMove != null && currentMove.cinematic()) || pendingPhase != null;
    }

    /**
     * Only DEATH counts; BROKEN and EXECUTED do not.
     */
    @Override
    protected boolean inDeathCinematic() { return currentMove == Move.DEATH; }

    // ---- boss overrides ----------------------------------------------------------------------

    @Override protected ParticleOptions departureParticle() {
        return ParticleTypes.END_ROD;
    }

    /**
     * On departure the boss ascends while playing the raise clip, one of the held poses.
     */
    @Override protected Departure departureStyle() { return Departure.ASCEND; }
    @Override protected String departureAnim() { return "raise"; }

    @Override
    public int barPhase() { return getPhase().ordinal(); }

    /**
     * Reads the synced ordinal. Clamping keeps a bad value from throwing: 5 reads as CREATIVE and
     * -1 as CREATOR.
     */
    public Phase getPhase() {
        int id = entityData.get(DATA_PHASE);
        return Phase.values()[Mth.clamp(id, 0, Phase.values().length - 1)];
    }

    @Override
    public int getPulse() { return entityData.get(DATA_PULSE); }
    @Override
    public boolean isCinematic() { return entityData.get(DATA_CINEMA); }

    @Override
    public int flashColor() { return 0xFFE7A0; }

    /**
     * Raises a one-shot cue: value = seq * 4 + kind, with kind 1 to 3. The fifth cue of kind 2 is
     * 22, and because seq always grows, two equal kinds in a row still produce different values.
     */
    private void pulse(int kind) {
        pulseSeq++;
        entityData.set(DATA_PULSE, pulseSeq * 4 + kind);
    }

    private void cinema(boolean on) {
        entityData.set(DATA_CINEMA, on);
    }

    /**
     * Writes the phase, recolours the bar (red for Architect, white for Creative, yellow
     * otherwise) and rebuilds its name. phaseBurst, directorPhase and save loading call it.
     */
    private void setPhase(Phase phase) {
        entityData.set(DATA_PHASE, phase.ordinal());
        setBossBarColor(switch (phase) {
            case ARCHITECT -> BossEvent.BossBarColor.RED;
            case CREATIVE -> BossEvent.BossBarColor.WHITE;
            default -> BossEvent.BossBarColor.YELLOW;
        });
        refreshBossBarName();
    }

    /** Boss-bar name; in Creative it adds a tag and, while the shield is up, its remaining seconds. */
    private void refreshBossBarName() {
        // Outside Creative the plain display name is used, with no tag or timer.
        if (getPhase() != Phase.CREATIVE) {
            setBossBarName(getDisplayName());
            return;
        }
        MutableComponent name = getDisplayName().copy()
                .append(Component.literal(" [Creative]").withStyle(ChatFormatting.GOLD));
        if (creativeShieldTicks > 0) {
            // Rounds up so the bar never reads 0 while ticks remain: 1199 ticks shows 60 and 19
            // ticks shows 1.
            int seconds = Mth.ceil(creativeShieldTicks / 20f);
            name.append(" ").append(Component.translatable("bossbar.legendarybosses.notch.invulnerable", seconds)
                    .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));
        }
        setBossBarName(name);
    }

    private boolean creative() { return getPhase() == Phase.CREATIVE; }
    private boolean architectOrLater() { return getPhase() != Phase.CREATOR; }

    // ---- save --------------------------------------------------------------------------------

    @Override
    protected LBConfig.Boss bossConfig() { return LBConfig.NOTCH; }

    /**
     * Saves the phase, the intro flag and the shield ticks. No move state is saved, so a reloaded
     * boss starts between moves.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("NotchPhase", getPhase().ordinal());
        tag.putBoolean("PlayedEntrance", playedEntrance);
        tag.putInt("CreativeShield", creativeShieldTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Restored through setPhase so the bar colour and name match; the ordinal is clamped as in
        // getPhase.
        if (tag.contains("NotchPhase")) setPhase(Phase.values()[Mth.clamp(tag.getInt("NotchPhase"), 0, Phase.values().length - 1)]);
        playedEntrance = tag.getBoolean("PlayedEntrance");
        creativeShieldTicks = tag.getInt("CreativeShield");
        // Rebuilt again after the shield ticks load, since setPhase ran before they were read.
        refreshBossBarName();
    }

    // ---- GeckoLib ----------------------------------------------------------------------------

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Fall damage is refused outright, so the leaps and drops inside moves never hurt the
        // boss.
        return false;
    }

    /**
     * GeckoLib animation state for this entity instance.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * Animation time follows the entity's tick count.
     */
    @Override
    public double getTick(Object animatable) { return tickCount; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Movement loop, blended over 5 ticks when it switches.
        controllers.add(new AnimationController<>(this, "movement", 5, this::movementPredicate));
        // Hotbar loop; it switches to the fast clip whenever the phase is Creative.
        controllers.add(new AnimationController<>(this, "hotbar", 20,
                state -> state.setAndContinue(getPhase() == Phase.CREATIVE ? HOTBAR_FAST : HOTBAR_IDLE)));
        // One triggerable clip per ACTION_ANIMS name, triggered by anim and stopped by
        // stopTriggeredAnim under the controller name "action".
        ActionController<NotchEntity> action = new ActionController<>(this);
        for (String name : ACTION_ANIMS) {
            action.triggerableAnim(name, RawAnimation.begin().thenPlay("animation.notch." + name));
        }
        controllers.add(action);
        // Guard loop that plays only while isGuarding is true.
        controllers.add(ActionController.loopWhile(this, "guard", GUARD, this::isGuarding));
    }

    /**
     * Chooses the loop by state: FLY with gravity off and not on the ground, IDLE when GeckoLib
     * sees no movement, otherwise RUN above 0.22 blocks per tick horizontally and WALK below.
     */
    private PlayState movementPredicate(AnimationState<NotchEntity> state) {
        if (isNoGravity() && !onGround()) return state.setAndContinue(FLY);
        if (!state.isMoving()) return state.setAndContinue(IDLE);
        double speed = getDeltaMovement().horizontalDistance();
        return state.setAndContinue(speed > 0.22 ? RUN : WALK);
    }

    /**
     * Triggers an ACTION_ANIMS clip on the action controller.
     */
    private void anim(String name) {
        triggerAnim("action", name);
    }

    // ---- effects -----------------------------------------------------------------------------

    @Override
    protected int getAbilityInterval() {
        // Interval for the base class's ability hook, which does nothing here.
        return 100;
    }

    @Override
    protected void performSpecialAbility() {
        // No special ability at the moment
    }

    /**
     * Built on first call from level(), which has to be a ServerLevel at that point.
     */
    private DisplayFx vfx() {
        if (fx == null) fx = new DisplayFx((ServerLevel) level());
        return fx;
    }

    /**
     * Shares the DisplayFx instance and the entity's random source.
     */
    private NotchFx nfx() {
        if (nfx == null) nfx = new NotchFx(vfx(), random);
        return nfx;
    }

    /**
     * Shield ticks removed per deflected hit from a player whose HEROBRINE_EYE charm check passes:
     * 60 ticks, three seconds.
     */
    private static final int EYE_SHIELD_CUT = 60;

    /**
     * Order matters. Effects tick before the move, so effects a move queues first run on the next
     * call. Phase checks also run before the move, so a threshold crossing replaces the move and
     * the new PHASE_SHIFT ticks in the same call.
     */
    @Override
    public void aiStep() {
        super.aiStep();
        // Client copies and a dying boss skip all of this; the death cinematic still runs because
        // die holds health at 1.
        if (!(level() instanceof ServerLevel level) || isDeadOrDying()) return;
        // the creator walks in on the first tick the server runs
        if (!playedEntrance) {
            playedEntrance = true;
            startMove(Move.INTRO, getTarget());
        }
        LivingEntity target = getTarget();
        // Sampled every tick so lead() predictions reflect recent motion.
        if (target != null) trackTargetVelocity(target);
        if (currentMove == null) {
            // Between moves, gravity follows the phase: the boss flies only in Creative. Running
            // moves manage gravity themselves.
            boolean flying = creative();
            if (isNoGravity() != flying) setNoGravity(flying);
            // don't let a forgotten spawn cloak leave him invisible
            if (isInvisible() && !hasEffect(MobEffects.INVISIBILITY))
                setInvisible(false);
        }
        // Advances the scheduled display animations.
        vfx().tick();
        tickEffects(level);
        tickCreativeShield(level);
        // Every stored cooldown falls by one tick, floored at 0.
        moveCooldowns.replaceAll((m, t) -> Math.max(0, t - 1));
        if (flightAbilityCooldown > 0) flightAbilityCooldown--;
        if (gearAbilityCooldown > 0) gearAbilityCooldown--;
        checkPhaseThresholds();
        tickHotbarPassive(level);
        tickStuckWatch(level, target);
        if (currentMove != null) {
            tickCurrentMove(level);
        } else if (!directorHold && target != null && target.isAlive()) {
            // Recovery counts down only while idle, not held, and with a live target.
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
        // Only a player target outside creative and spectator modes is watched; any other target
        // resets the hover counter.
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
        // Outside Creative, or during a set piece, the timer is left untouched.
        if (!creative() || currentMove != null && currentMove.setPiece()) return;
        if (--hotbarShotTimer > 0) return;
        hotbarShotTimer = HOTBAR_SHOT_INTERVAL;
        // Each qualifying boss-bar player within 28 blocks gets its own random-slot throw; passive
        // throws never place blocks.
        for (ServerPlayer player : getBossBarPlayers()) {
            if (player.isCreative() || player.isSpectator() || player.distanceTo(this) >= 28) continue;
            launchHotbarBlock(level, random.nextInt(HOTBAR.length), player, 10, false);
        }
    }

    /** Closes in on the target between moves; in creative he flies after it. */
    private final class ApproachGoal extends Goal {
        /**
         * The MOVE and LOOK flags keep other goals using those controls from running alongside.
         */
        ApproachGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override public boolean canUse() {
            LivingEntity target = getTarget();
            // Active only between moves, so starting a move makes canContinueToUse fail and stop()
            // halts navigation.
            return target != null && target.isAlive() && currentMove == null && !directorHold;
        }
        @Override public boolean canContinueToUse() { return canUse(); }
        /**
         * Ticks every game tick so the Creative steering updates smoothly.
         */
        @Override public boolean requiresUpdateEveryTick() { return true; }
        @Override public void stop() { getNavigation().stop(); }
        @Override public void tick() {
            LivingEntity target = getTarget();
            if (target == null) return;
            getLookControl().setLookAt(target, 30, 30);
            double dist = distanceTo(target);
            // In Creative the boss steers by velocity instead of pathing. The horizontal step is
            // min(0.7, (dist - 2.5) * 0.25): 0.375 blocks at 4 blocks away, capped at 0.7 from 5.3
            // blocks, and zero inside 3 blocks.
            if (creative()) {
                getNavigation().stop();
                Vec3 to = horizontal(target.position().subtract(position()));
                Vec3 desired = dist < 3 || to.lengthSqr() < 1.0E-4 ? position()
                        : position().add(to.normalize().scale(Math.min(0.7, (dist - 2.5) * 0.25)));
                // stay a little above the ground below him, but not far above the target
                double floor = floorBelow((ServerLevel) level(), getX(), getY(), getZ(), 40);
                // Height target is two above the floor below, at least one above the target and
                // never more than four above it; with no floor within 41 blocks it aims one above
                // the target. Vertical speed closes 15% of the gap per tick.
                double y = Double.isNaN(floor) ? target.getY() + 1
                        : Math.max(floor + 2, target.getY() + 1);
                y = Math.min(y, target.getY() + 4);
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

    /**
     * Filters moves by weight, phase, cooldown, range and, for the three projectile moves, line of
     * sight, then drops the last move if an alternative exists. At 10 blocks in Creator, with
     * everything ready and in view, the candidates are BLOCK_SURF, PILLAR_WAVE, BUILD_CAGE and
     * HOTBAR_VOLLEY, with base weights 10, 6, 5 and 7.
     */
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
        // With nothing usable the boss retries in 4 ticks rather than waiting a full recovery.
        if (options.isEmpty()) { recoveryTicks = 4; return; }
        // the combat flow reweighs each candidate by its role and the distance to the target
        int[] weights = new int[options.size()];
        int total = 0;
        for (int i = 0; i < weights.length; i++) {
            Move move = options.get(i);
            weights[i] = flow.weigh(move.weight, role(move), dist, Move.PICK_COMBO.maxRange);
            total += weights[i];
        }
        // Roulette pick over the reweighed values. With 10, 6, 5 and 7 (total 28), a draw of 12
        // passes the first (12 - 10 = 2) and lands on the second (2 - 6 < 0).
        int pick = random.nextInt(total);
        for (int i = 0; i < weights.length; i++) {
            pick -= weights[i];
            if (pick < 0) { startMove(options.get(i), target); return; }
        }
    }

    /**
     * Absent entries count as ready.
     */
    private int cooldown(Move move) { return moveCooldowns.getOrDefault(move, 0); }

    /**
     * Resets all per-move scratch state and starts the cooldown at once, so a move cut short still
     * pays it. It then tells CombatFlow a new move began and halts pathing before the
     * announcement.
     */
    private void startMove(Move move, LivingEntity target) {
        currentMove = move;
        lastMove = move;
        moveTick = 0;
        moveTarget = target;
        moveAnchor = moveDest = moveDir = null;
        moveBlocks.clear();
        moveSpots.clear();
        moveCooldowns.put(move, move.cooldown);
        flow.start(target);
        getNavigation().stop();
        // Announced only for keyed moves and only when the config option is on.
        if (move.nameKey != null && LBConfig.SHOW_MOVE_NAMES.get()) announce(move.nameKey);
    }

    /** Shows the move's name in the action bar of every player on the boss bar. */
    private void announce(String nameKey) {
        // Text colour follows the phase.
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

    /**
     * Runs the current move's tick with moveTick as k; a move that returns true is finished after
     * the counter advances.
     */
    private void tickCurrentMove(ServerLevel level) {
        LivingEntity target = moveTarget;
        // Targeted moves end the moment their captured target dies or leaves the world; targetless
        // ones carry on with a null target.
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
        if (currentMove != running) return;
        moveTick++;
        if (done) finishMove(level);
    }

    /**
     * Restores the idle state: stops held clips and makes the boss visible. Creative flight comes
     * back except after DOOMSDAY, which drops the boss for BROKEN. It then clears fall distance
     * and the cinema flag and ends any execution before setting recovery and starting a follow-up.
     */
    private void finishMove(ServerLevel level) {
        Move finished = currentMove;
        currentMove = null;
        for (String held : HELD_ANIMS) stopTriggeredAnim("action", held);
        setInvisible(false);
        setNoGravity(creative() && finished != Move.DOOMSDAY);
        fallDistance = 0;
        cinema(false);
        // EXECUTED owns the execution; ending it here covers both a normal finish and an
        // interrupted one.
        if (finished == Move.EXECUTED) execution.end();
        LivingEntity target = getTarget();
        CombatFlow.Role role = role(finished);
        int base = switch (getPhase()) {
            case CREATOR -> 12;
            case ARCHITECT -> 8;
            case CREATIVE -> 5;
        };
        // With no target the distance passed is Double.MAX_VALUE.
        recoveryTicks = flow.finish(role, base, target != null ? distanceTo(target) : Double.MAX_VALUE,
                Move.PICK_COMBO.maxRange);
        // some moves set up the next one; a ranged move may be followed by a block surf
        Move next = chainNext;
        chainNext = null;
        // Chains are skipped after cinematics and without a live target. A chain stored in those
        // cases is dropped, because chainNext is already cleared.
        if (finished != null && !finished.cinematic() && target != null && target.isAlive()) {
            // The random follow-up needs no queued chain, no hold, a ranged move just finished,
            // the target beyond 9 blocks, a 50% roll and the surf off cooldown.
            if (next == null && !directorHold && finished.ranged() && distanceTo(target) > 9
                    && random.nextFloat() < 0.5F && cooldown(Move.BLOCK_SURF) == 0)
                next = Move.BLOCK_SURF;
            if (next != null) startMove(next, target);
        }
    }

    // ============ move toolkit ============

    private BlockState wallBlock() {
        // Wall material per phase, used by the cage, the pillar lines, the genesis walls, shot
        // blockers and the flight punishment.
        return switch (getPhase()) {
            case CREATOR -> Blocks.COBBLESTONE.defaultBlockState();
            case ARCHITECT -> Blocks.STONE_BRICKS.defaultBlockState();
            case CREATIVE -> Blocks.QUARTZ_BRICKS.defaultBlockState();
        };
    }

    /**
     * Accent material per phase, mixed into the cage walls and every fourth pillar.
     */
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
        // With creation blocks disabled in the config nothing is placed and the caller sees false;
        // the pillar line uses that false to stop stacking.
        if (!LBConfig.NOTCH_CREATION_BLOCKS.get()) return false;
        // Hands the position, state, lifetime and this boss's UUID to CreationBlocks; the restore
        // calls elsewhere take blocks back by that UUID.
        if (CreationBlocks.place(level, pos, state, blockTicks, getUUID(), replaceSolid, false)) {
            // Only full block models get the pop-in effect.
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
        // He hovers for ticks 0 to 21. Volleys fire at ticks 22, 40, 58 and 76, four in all.
        // The strike is marked at 94, lands at 118, and the move ends at 124.
        final int FILL = DOOM_BUILD, STRIKE = 94;
        // Set-up tick: goes cinematic, turns gravity off, anchors on the ground under the target
        // and schedules the four towers.
        if (k == 0) {
            faceTowards(target);
            anim("conduct");
            cinema(true);
            pulse(1);
            setNoGravity(true);
            Vec3 centre = onGround(level, target.position());
            moveAnchor = centre;
            moveSpots.clear();
            level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.5F, 0.6F);
            level.playSound(null, blockPosition(), SoundEvents.PISTON_EXTEND, SoundSource.HOSTILE, 2.0F, 0.5F);
            // a gold grid marks the centre for the whole move
            nfx().gridSigil(centre, 4.5F, STRIKE + 30, NotchFx.GOLD);
            // four towers, 11 blocks out on the diagonals, each topped with a dispenser
            int life = STRIKE + DOOM_IMPACT + 8;
            for (int c = 0; c < 4; c++) {
                // Tower angles start 45 degrees off the bearing from the centre to the boss and
                // step by 90, so no tower stands on that bearing.
                double angle = Math.atan2(getZ() - centre.z, getX() - centre.x)
                        + Math.PI / 4 + c * Math.PI * 0.5;
                Vec3 base = onGround(level, centre.add(Math.cos(angle) * DOOM_TOWER_RADIUS, 0, Math.sin(angle) * DOOM_TOWER_RADIUS));
                Vec3 top = base.add(0, 4.6, 0);
                moveSpots.add(top);
                Vector3f outward = DisplayFx.vec(horizontal(centre.subtract(base)).normalize());
                // Towers start 3 ticks apart at 2, 5, 8 and 11, each dispenser six ticks after its
                // column. Lifetimes are shortened by the delay, so later towers do not outlast
                // earlier ones.
                int at = 2 + c * 3;
                later(at, () -> {
                    // the column and its redstone wiring to the centre
                    nfx().column(base, 1.6F, 4.0F, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), 6, life - at - 12, 6);
                    nfx().redstoneLine(base, centre, 8, 18, life - at);
                    level.playSound(null, BlockPos.containing(base), SoundEvents.STONE_PLACE, SoundSource.HOSTILE, 2, 0.7F);
                });
                later(at + 6, () -> nfx().facingBlock(Blocks.DISPENSER.defaultBlockState(), top, outward, 1.6F, life - at - 6));
            }
        }
        // hover six blocks above the centre
        if (k < FILL) {
            // Moves 20% of the remaining gap toward the point 6 blocks above the centre each tick.
            Vec3 spot = moveAnchor.add(0, 6, 0);
            setDeltaMovement(spot.subtract(position()).scale(0.2));
            hasImpulse = true;
            faceTowards(target);
            return false;
        }
        // From the first volley on, the boss holds still and keeps facing the target.
        setDeltaMovement(Vec3.ZERO);
        faceTowards(target);
        if (k < STRIKE) {
            // v counts ticks since the hover ended. A volley fires when v is a multiple of 18, and
            // r = v / 18 is the volley index.
            int v = k - FILL;
            if (v % DOOM_VOLLEY_GAP == 0) {
                int r = v / DOOM_VOLLEY_GAP;
                anim("command");
                // two opposite dispensers fire: one at the target's lead, one scattered around it
                for (int e = 0; e < 2; e++) {
                    // Dispensers r and r + 2 (mod 4) fire, an opposite pair: volley 0 uses towers
                    // 0 and 2, volley 1 uses towers 1 and 3.
                    Vec3 from = moveSpots.get((r + e * 2) % 4);
                    // The first shot lands where the target will be after the 12-tick flight; the
                    // second is scattered up to 3.5 blocks on each axis around that point.
                    Vec3 to = onGround(level, lead(target, DOOM_FLIGHT));
                    if (e > 0) to = onGround(level, to.add((random.nextDouble() - 0.5) * 7,
                            0, (random.nextDouble() - 0.5) * 7));
                    doomShot(level, from, to, DOOM_BLAST_RADIUS, 1.0F);
                }
            }
            return false;
        }
        // f counts ticks from the strike mark at 94.
        int f = k - STRIKE;
        if (f == 0) {
            anim("raise");
            Vec3 at = onGround(level, target.position());
            // moveDir is reused here to hold the strike point, fixed at the target's position on
            // this tick.
            moveDir = at;
            nfx().groundSquare(at, 3.5F, NotchFx.GOLD, 0.2F, 26);
            nfx().gridSigil(at, 3.5F, 26, NotchFx.WHITE);
            nfx().anvil(at, 16.0F, 20, 3.0F);
            for (Vec3 from : moveSpots) {
                // All four towers lob TNT displays into the strike point as decoration; damage
                // comes only from the impact check below.
                nfx().thrownBlock(Blocks.TNT.defaultBlockState(), from, at.add(0, 0.5, 0), 5.0, 22, 1.1F);
                level.sendParticles(ParticleTypes.EXPLOSION, from.x, from.y, from.z, 1, 0, 0, 0, 0);
            }
            level.playSound(null, BlockPos.containing(at), SoundEvents.ANVIL_PLACE, SoundSource.HOSTILE, 2, 0.5F);
            level.playSound(null, blockPosition(), SoundEvents.TNT_PRIMED, SoundSource.HOSTILE, 2, 0.8F);
        }
        Vec3 at = moveDir;
        if (f < DOOM_IMPACT) {
            // Every other tick four END_ROD markers circle at the square's half-size, keeping the
            // zone visible for all 24 ticks.
            if (f % 2 == 0)
                for (int s = 0; s < 4; s++) {
                    double a = f * 0.2 + s * Math.PI * 0.5;
                    tellParticles(level, ParticleTypes.END_ROD, at.x + Math.cos(a) * DOOM_FINALE_RADIUS,
                            at.y + 0.2, at.z + Math.sin(a) * DOOM_FINALE_RADIUS, 1, 0, 0, 0, 0);
                }
            return false;
        }
        if (f == DOOM_IMPACT) {
            pulse(3);
            level.playSound(null, BlockPos.containing(at), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3, 0.5F);
            level.playSound(null, BlockPos.containing(at), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2.5F, 0.4F);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 0.5, at.z, 2, 1, 0.2, 1, 0);
            nfx().ring(at, 0.5F, 7.5F, 10, NotchFx.GOLD, 0.6F);
            nfx().cracks(at, 14, 2.0, 6.0, 50);
            // The box spans the square and 3 blocks up and down; the axis test then drops anything
            // outside the 7 x 7 horizontal square.
            for (LivingEntity victim : victims(new AABB(at, at).inflate(DOOM_FINALE_RADIUS, 3.0, DOOM_FINALE_RADIUS))) {
                Vec3 out = horizontal(victim.position().subtract(at));
                if (Math.abs(out.x) > DOOM_FINALE_RADIUS || Math.abs(out.z) > DOOM_FINALE_RADIUS) continue; // outside the square
                // A victim exactly at the centre is knocked along the boss's facing.
                if (strike(victim, 1.8F)) knock(victim, out.lengthSqr() < 1.0E-4 ? forward() : out, 1.4, 0.7);
            }
        }
        // Six ticks after impact (tick 124) the towers crumble, gravity returns and BROKEN is
        // queued to start from finishMove.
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
            chainNext = Move.BROKEN;
            return true;
        }
        return false;
    }

    /**
     * Runs its action once, on the tickEffects pass where age reaches delay. tickEffects runs
     * before the move in aiStep and the first pass sees age 0, so an action queued during a move
     * tick runs delay + 1 ticks later.
     */
    private static final class Later extends Effect {
        private final int delay;
        private final Runnable action;

        Later(int delay, Runnable action) {
            this.delay = delay;
            this.action = action;
        }

        @Override
        boolean tick(ServerLevel level) {
            if (age >= delay) {
                action.run();
                return true;
            }
            return false;
        }
    }

    /**
     * Throws a display TNT from the dispenser over DOOM_FLIGHT ticks and shows the warning square
     * at once. When the flight ends, a primed TNT display and a TntBlast with DOOM_FUSE take over,
     * so damage lands about DOOM_FLIGHT + DOOM_FUSE ticks after the throw.
     */
    private void doomShot(ServerLevel level, Vec3 muzzle, Vec3 land, double radius, float multiplier) {
        // Aims half a block above the floor so the thrown block ends sitting on it.
        Vec3 at = land.add(0, 0.5, 0);
        nfx().thrownBlock(Blocks.TNT.defaultBlockState(), muzzle, at, 4.0, DOOM_FLIGHT, 0.9f);
        nfx().groundSquare(land, (float) radius, NotchFx.GOLD, 0.14f, 24);
        later(DOOM_FLIGHT, () -> {
            nfx().tnt(at, DOOM_FUSE);
            effects.add(new TntBlast(at, DOOM_FUSE, radius, multiplier));
        });
        level.sendParticles(ParticleTypes.EXPLOSION, muzzle.x, muzzle.y, muzzle.z, 1, 0, 0, 0, 0);
        level.playSound(null, BlockPos.containing(muzzle), SoundEvents.DISPENSER_LAUNCH,
                SoundSource.HOSTILE, 2.0f, 0.6f);
        level.playSound(null, BlockPos.containing(muzzle), SoundEvents.TNT_PRIMED,
                SoundSource.HOSTILE, 1.2f, 1.0f);
    }

    /**
     * Stunned window after DOOMSDAY. It opens the execution, drops the Creative shield and
     * gravity, zeroes horizontal motion each tick, and lasts execution.tier.window ticks.
     * Meanwhile hurt multiplies damage by 1.5 and a finishing hit switches to EXECUTED.
     */
    private boolean tickBroken(ServerLevel level, int k) {
        if (k == 0) {
            anim("broken");
            execution.open();
            creativeShieldTicks = 0;
            setNoGravity(false);
            pulse(2);
            Vec3 ground = onGround(level, position());
            nfx().groundSquare(ground, 1.6f, NotchFx.GOLD, 0.10f, execution.tier.window);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_BREATH,
                    SoundSource.HOSTILE, 1.5f, 0.6f);
        }
        // Vertical velocity is kept so the boss still falls to the ground.
        setDeltaMovement(0, getDeltaMovement().y, 0);
        if (k % 4 == 0) level.sendParticles(ParticleTypes.SMOKE,
                getX(), getY() + 1.6, getZ(), 2, 0.3, 0.2, 0.3, 0.01);
        if (k % 12 == 6) nfx().sparks(position().add(0, 1.0, 0), 4, 0.6, 8);
        return k >= execution.tier.window;
    }

    /**
     * Plays the finish. execution.tick advances the execution each tick and reports steps such as
     * LANDED; the cinema flag drops at 28, and at 46 a retaliation within 5 blocks ends the move.
     */
    private boolean tickExecuted(ServerLevel level, int k) {
        LegendExecution.Step step = execution.tick(level, k);
        Vec3 chest = position().add(0, 1.2, 0);
        if (k == 0) {
            anim("executed");
            cinema(true);
            pulse(3);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 1.6f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.ITEM_BREAK,
                    SoundSource.HOSTILE, 2.0f, 0.4f);
            level.playSound(null, blockPosition(), SoundEvents.TOTEM_USE,
                    SoundSource.HOSTILE, 0.6f, 1.6f);
            Vec3 away = execution.away();
            // Yaw pointing along execution.away(). atan2(-x, z) is the inverse of facing(): a
            // vector (-sin y, 0, cos y) gives back y.
            float yaw = (float) Math.toDegrees(Math.atan2(-away.x, away.z));
            nfx().slashArc(chest, yaw, 35f, 2.6f, -110f, 110f, 2, 10, 1.1f);
            nfx().sparks(chest, 36, 1.4, 14);
            nfx().crumble(chest, new BlockState[]{NotchFx.GOLD, Blocks.GRASS_BLOCK.defaultBlockState()},
                    12, 1.4, 20);
            level.sendParticles(ParticleTypes.FLASH, chest.x, chest.y, chest.z, 1, 0, 0, 0, 0);
        }
        if (step == LegendExecution.Step.LANDED) {
            Vec3 ground = onGround(level, position());
            pulse(2);
            nfx().ring(ground, 0.4f, 6.5f, 8, NotchFx.GOLD, 0.5f);
            nfx().cracks(ground, 9, 2.0, 5.5, 34);
            level.sendParticles(ParticleTypes.EXPLOSION, ground.x, ground.y + 0.4, ground.z,
                    3, 0.6, 0.2, 0.6, 0);
        }
        if (k == 28) cinema(false);
        if (k == 46) {
            Vec3 ground = onGround(level, position());
            nfx().ring(ground, 0.5f, 6.0f, 7, NotchFx.WHITE, 0.6f);
            // The filter lets everything alive and not spectating within 5 blocks be hit, except
            // the boss itself.
            execution.retaliate(level, 5.0, e -> e != this && e.isAlive() && !e.isSpectator());
        }
        return k >= 46;
    }

    /**
     * Queues a one-shot action as a Later effect.
     */
    private void later(int delay, Runnable action) { effects.add(new Later(delay, action)); }

    /**
     * Point 1.2 blocks up and 0.4 ahead of the feet; slashes, sparks and the shield orbit are
     * centred on it.
     */
    private Vec3 chest() { return position().add(0, 1.2, 0).add(forward().scale(0.4)); }

    // Lead a target's horizontal motion to predict where it will BE.
    private Vec3 lead(LivingEntity target, double ticks) {
        // Smoothed velocity (0.2, 0, -0.1) and 10 ticks give a point 2 blocks along x and 1 back
        // along z; the height stays the target's own.
        return target.position().add(targetVelocity.x * ticks, 0, targetVelocity.z * ticks);
    }

    // The floor directly under an X/Z point.
    private Vec3 onGround(ServerLevel level, Vec3 at) {
        // Keeps x and z and replaces y with groundY, searched from the point's own height.
        return new Vec3(at.x, groundY(level, at.x, at.z, at.y), at.z);
    }

    // One of the rotating hotbar-block positions, orbiting the body at waist height.
    private Vec3 hotbarSlot(int slot) {
        double period = creative() ? 60.0 : HOTBAR_PERIOD; // creative spins the blocks faster
        // Slot i sits i*40 degrees round the circle, turned further by the tick count. Outside
        // Creative, slot 2 at tickCount 40 is at 80 + 90 = 170 degrees.
        double a = Math.toRadians(slot * 40.0 + tickCount * 360.0 / period);
        Vec3 f = facing(yBodyRot), right = new Vec3(-f.z, 0, f.x);
        // The angle runs from the body's facing toward the negated right side, 0.95 blocks out and
        // 0.8 up.
        return position().add(f.scale(Math.cos(a) * 0.95))
                .add(right.scale(-Math.sin(a) * 0.95)).add(0, 0.8, 0);
    }

    // A hotbar block pops out of its slot, flies a visible arc to the target's predicted
    // spot, and IMPACTS there — optionally placing itself.
    private void launchHotbarBlock(ServerLevel level, int slot, LivingEntity target, int flight, boolean place) {
        // Aims at where the target will be two ticks after landing (flight + 2), at floor height
        // there.
        Vec3 from = hotbarSlot(slot), ground = onGround(level, lead(target, flight + 2));
        BlockState block = HOTBAR[slot];
        // Display-only arc, 2.5 blocks high, over the flight ticks; the warning ring lasts two
        // ticks past landing.
        nfx().thrownBlock(block, from, ground.add(0, 0.5, 0), 2.5, flight, 0.8f);
        nfx().staticRing(ground, 1.2f, flight + 2, NotchFx.GOLD, 0.08f);
        // Damage comes from BlockImpact once its age reaches the flight time.
        effects.add(new BlockImpact(ground, block, flight, place));
        level.playSound(null, BlockPos.containing(from), SoundEvents.SNOWBALL_THROW,
                SoundSource.HOSTILE, 1.2f, 0.6f);
    }

    // Melee pickaxe combo. The phase picks the string of swings; slash_3 is a launcher,
    // and ARCHITECT and CREATIVE finish with an aerial follow-up on the lifted target.
    private boolean tickPickCombo(ServerLevel level, LivingEntity target, int k) {
        // Each step owns a span of ticks laid end to end: 'quick' ticks per swing, 13 for slash_3
        // and 20 for the air follow-up. In Creator the spans are 0-8, 9-17 and 18-30, with hits at
        // 4, 13 and 23, and the move ends at 31.
        String[] steps = switch (getPhase()) {
            case CREATOR -> new String[]{"slash_1", "slash_2", "slash_3"};
            case ARCHITECT -> new String[]{"slash_1", "slash_2", "slash_3", "air"};
            case CREATIVE -> new String[]{"slash_1", "slash_2", "slash_1", "slash_3", "air"};
        };
        int quick = creative() ? 8 : 9;
        int at = 0;
        for (String step : steps) {
            int len = step.equals("slash_3") ? 13 : step.equals("air") ? 20 : quick;
            if (step.equals("air")) {
                // The air step is last, so once k reaches its start the follow-up decides the end.
                // In Architect that is from k 31, finishing at local tick 19 (k 50), or at 31
                // itself if the target is grounded.
                if (k >= at) return tickAirFollowUp(level, target, k - at, len);
            } else {
                int hitAt = at + (step.equals("slash_3") ? 5 : 4);
                // On a step's first tick the boss turns toward the target (argument 45), starts
                // the clip and lunges if farther than 2.6 blocks; until the hit it keeps turning
                // with argument 20.
                if (k == at) {
                    turnToward(target, 45f);
                    anim(step);
                    if (distanceTo(target) > 2.6f) lungeToward(target, 0.7);
                } else if (k > at && k < hitAt) turnToward(target, 20f);
                // Impact tick: 4 ticks into the step, or 5 for slash_3.
                if (k == at + (step.equals("slash_3") ? 5 : 4)) slashImpact(level, step);
            }
            at += len;
        }
        return k >= at;
    }

    // The per-impact half of the combo swing — visuals, hit arc and the launcher lift.
    // Sweep reads per step: side-to-side, reverse, downslope (launcher).
    private void slashImpact(ServerLevel level, String step) {
        Vec3 c = chest();
        float yaw = getYRot();
        // slash_1 and slash_2 sweep in opposite directions; any other step, in practice slash_3,
        // gets the lower, steep sweep.
        switch (step) {
            case "slash_1" -> nfx().slashArc(c, yaw, 40f, 2.8f, 5f, 178f, 3, 5, 0.75f);
            case "slash_2" -> nfx().slashArc(c, yaw, -12f, 3.0f, 178f, 2f, 3, 5, 0.70f);
            default -> nfx().slashArc(c.add(0, -0.2, 0), yaw, 90f, 2.6f, 165f, 8f, 3, 6, 0.85f);
        }
        // Impact sparks at the strike point, out in front of the blade.
        Vec3 tip = position().add(forward().scale(2.4)).add(0, 1.0, 0);
        nfx().sparks(tip, 6, 1.6, 7);
        level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.HOSTILE, 1.3f, step.equals("slash_2") ? 0.85f : 0.65f);
        boolean launcher = step.equals("slash_3");
        // Launcher cone is 3.6 blocks, 50-degree half-angle, 1.2x; normal swings are 4 blocks, 75
        // degrees, 0.9x. With 24 attack damage and no modifiers that is 28.8 against 21.6 before
        // armour.
        List<LivingEntity> hit = coneStrike(launcher ? 3.6 : 4.0, launcher ? 50 : 75,
                launcher ? 1.2f : 0.9f, launcher ? 0.2 : 0.6, 0.25);
        for (LivingEntity victim : hit) {
            mined(level, victim);
            if (launcher) {
                // damp horizontal speed and lift the victim high into the air
                victim.setDeltaMovement(victim.getDeltaMovement().x * 0.2, 1.15,
                        victim.getDeltaMovement().z * 0.2);
                victim.hurtMarked = true;
            }
        }
        // The launcher pulse and clang play only when something was hit.
        if (launcher && !hit.isEmpty()) {
            pulse(1);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 0.8f, 1.4f);
        }
    }

    // Air finisher: leap up to the airborne target, slash it back down, then drop to the
    // ground for a splash hit. Skipped when the target is not in the air.
    private boolean tickAirFollowUp(ServerLevel level, LivingEntity target, int k, int len) {
        if (k == 0) {
            // The target must be airborne and at least 1.2 blocks above the boss; otherwise
            // returning true at once skips the whole step.
            if (target.onGround() || target.getY() - getY() < 1.2) return true;
            anim("leap"); moveAnchor = position(); setNoGravity(true);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                    SoundSource.HOSTILE, 1.5f, 0.6f);
        }
        // Without the anchor set on k 0 there is nothing to interpolate from, so the step ends.
        if (moveAnchor == null) return true;
        if (k <= 6) {
            Vec3 aim = target.position().add(forward().scale(-0.8)).add(0, 0.8, 0);
            // Straight flight over six ticks from the take-off point to 0.8 above the target and
            // 0.8 back along the boss's facing; at k 3 the boss is halfway.
            Vec3 p = moveAnchor.add(aim.subtract(moveAnchor).scale(k / 6.0));
            setPos(p.x, p.y, p.z); setDeltaMovement(Vec3.ZERO); faceTowards(target);
        }
        if (k == 6) { stopTriggeredAnim("action", "leap"); anim("air_slam"); }
        if (k == 9) {
            nfx().slashArc(chest(), getYRot(), 90f, 2.6f, 10f, 170f, 2, 6, 0.9f);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT,
                    SoundSource.HOSTILE, 1.5f, 0.6f);
            // Spike: anything within 3 blocks takes 1.4x and is driven down at 1.6 blocks per
            // tick.
            for (LivingEntity victim : victims(getBoundingBox().inflate(3.0)))
                if (strike(victim, 1.4f)) {
                    victim.setDeltaMovement(victim.getDeltaMovement().x * 0.2, -1.6,
                            victim.getDeltaMovement().z * 0.2);
                    victim.hurtMarked = true;
                    mined(level, victim);
                }
        }
        if (k > 9 && k <= 13) {
            // Descends over ticks 10 to 13. Each tick lerps from the current height toward the
            // ground and reaches it at 13, where the fraction is 1.
            double gy = groundY(level, getX(), getZ(), getY());
            setPos(getX(), Mth.lerp((k - 9) / 4.0, getY(), gy), getZ());
            setDeltaMovement(Vec3.ZERO);
        }
        if (k == 13) {
            // Gravity returns except in Creative.
            setNoGravity(creative());
            Vec3 ground = onGround(level, position());
            pulse(2);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 1.2f, 1.0f);
            nfx().ring(ground, 0.4f, 4.0f, 5, NotchFx.GOLD, 0.3f);
            nfx().cracks(ground, 8, 1.5, 3.5, 26);
            groundBurst(level, ground, 10);
            // The landing splash hits only grounded entities within 3 blocks across and 1 block up
            // or down.
            for (LivingEntity victim : victims(getBoundingBox().inflate(3.0, 1.0, 3.0)))
                if (victim.onGround() && strike(victim, 0.6f)) {
                    knock(victim, horizontal(victim.position().subtract(position())), 0.8, 0.4);
                }
        }
        // Ends at local tick len - 1, which is 19 for the 20-tick step.
        return k >= len - 1;
    }

    // The signature PICKAXE trait: a struck target gets MINING FATIGUE and a puff of
    // stone particles.
    private void mined(ServerLevel level, LivingEntity victim) {
        // Mining fatigue for 80 ticks (4 seconds) at amplifier 1, or amplifier 2 in Creative.
        victim.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 80, creative() ? 2 : 1));
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
                victim.getX(), victim.getY() + 1.0, victim.getZ(), 10, 0.25, 0.4, 0.25, 0.1);
    }

    // Kicked-up terrain: loft particles of whatever block lies under `ground`.
    private void groundBurst(ServerLevel level, Vec3 ground, int count) {
        // Samples the block half a block under the point. Air yields no particles, and three
        // particles are sent per unit of count.
        BlockState under = level.getBlockState(BlockPos.containing(ground.x, ground.y - 0.5, ground.z));
        if (!under.isAir())
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                    ground.x, ground.y + 0.2, ground.z, count * 3, 0.8, 0.2, 0.8, 0.15);
    }

    // Block surf: ride a wave of ground columns toward where the target is heading,
    // tossing anything in the way, then leap and slam down onto the target.
    private boolean tickBlockSurf(ServerLevel level, LivingEntity target, int k) {
        // Tick 100 onward is the finishing arc, reached only through the jump at the end of the
        // dash. t 0 to 5 follows a parabola from the leap point to the landing spot, peaking 2.5
        // above the higher end, slams at t 5 and ends at t 12 (k 112).
        if (k >= 100) { // finishing arc: leap and dive onto the target
            int t = k - 100;
            if (t <= 5) {
                Vec3 land = moveDest;
                Vec3 p = NotchFx.parabola(moveAnchor, land, Math.max(moveAnchor.y, land.y) + 2.5, t / 5.0);
                setPos(p.x, p.y, p.z); setDeltaMovement(Vec3.ZERO); faceTowards(target);
            }
            if (t == 2) anim("air_slam");
            if (t == 5) {
                setNoGravity(creative());
                Vec3 ground = onGround(level, position());
                pulse(2);
                level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5f, 0.9f);
                level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.2f, 0.6f);
                nfx().slashArc(chest(), getYRot(), 90f, 2.8f, 10f, 170f, 2, 6, 0.9f);
                nfx().ring(ground, 0.4f, 4.5f, 6, NotchFx.GOLD, 0.35f);
                nfx().cracks(ground, 10, 1.5, 4.0, 30);
                groundBurst(level, ground, 12);
                for (LivingEntity victim : victims(getBoundingBox().inflate(3.4, 1.5, 3.4)))
                    if (strike(victim, 1.4f)) {
                        knock(victim, horizontal(victim.position().subtract(position())), 1.0, 0.6);
                        mined(level, victim);
                    }
                // Landed at melee range — chain the pickaxe combo if it is off cooldown.
                if (distanceTo(target) < 4.5 && cooldown(Move.PICK_COMBO) == 0)
                    chainNext = Move.PICK_COMBO;
            }
            return t >= 12;
        }
        // Dash length is the distance to where the target will be in 6 ticks, minus 3, at least 2.
        // A lead point 15 blocks away gives 12 blocks, about 10 ticks at 1.2 blocks per tick.
        if (k == 0) {
            faceTowards(target); anim("surf"); setNoGravity(true); moveAnchor = position();
            Vec3 to = horizontal(lead(target, 6).subtract(position()));
            // A zero-length aim falls back to the facing.
            moveDir = to.lengthSqr() < 1.0e-4 ? forward() : to.normalize();
            moveDest = position().add(moveDir.scale(Math.max(2.0, to.length() - 3.0)));
            pulse(1);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.8f, 1.4f);
            nfx().ring(onGround(level, position()), 0.4f, 2.5f, 4, NotchFx.GOLD, 0.25f);
        }
        Vec3 dir = moveDir;
        double length = horizontal(moveDest.subtract(moveAnchor)).length();
        double travelled = horizontal(position().subtract(moveAnchor)).length();
        // Dash step of up to 1.2 blocks, or 1.5 in Creative, capped at 40 ticks even if the length
        // is not covered.
        if (travelled < length && k < 40) {
            double speed = creative() ? 1.5 : 1.2;
            // The extra 0.01 carries the last step past the end, so the travelled < length check
            // fails on the next tick.
            Vec3 next = position().add(dir.scale(Math.min(speed, length - travelled + 0.01)));
            // Ground is searched from the boss's foot block, and the boss rides one block above
            // it, on top of the wave.
            double gy = groundY(level, next.x, next.z, getY() - 1.0);
            // A rise too steep or a blocked path ends the dash where it stands.
            if (gy - (getY() - 1.0) > 1.6 || !level.noCollision(this,
                    getBoundingBox().move(next.subtract(position()).add(0, gy + 1.0 - getY(), 0)))) {
                // A blocked or too-steep step shortens the dash to what was covered; that also
                // fails the check below and goes straight to the leap.
                moveDest = moveAnchor.add(dir.scale(travelled)); length = travelled;
            } else setPos(next.x, gy + 1.0, next.z);
        }
        // Dash tick effects: face along the dash, raise three short columns of the underlying
        // block side by side (the centre one taller), and throw anyone within 1.4 blocks forward
        // and randomly sideways.
        if (travelled < length && k < 40) {
            double gy = getY() - 1.0;
            Vec3 next = position();
            setDeltaMovement(Vec3.ZERO);
            // Same yaw convention as faceTowards: direction (dx, dz) maps to atan2(dz, dx) - 90
            // degrees.
            lockYaw((float) (Math.toDegrees(Math.atan2(dir.z, dir.x)) - 90.0));
            Vec3 side = new Vec3(-dir.z, 0, dir.x);
            for (int w = -1; w <= 1; w++) {
                Vec3 c = next.add(side.scale(w * 1.0));
                Vec3 g = onGround(level, new Vec3(c.x, gy, c.z));
                BlockState state = level.getBlockState(BlockPos.containing(g.x, g.y - 0.5, g.z));
                // Air and non-model blocks are shown as dirt so the column has a block to display.
                if (state.isAir() || state.getRenderShape() != RenderShape.MODEL)
                    state = Blocks.DIRT.defaultBlockState();
                nfx().column(g.add(0, -0.5, 0), 1.0f, w == 0 ? 1.6f : 1.1f, state, 2, 2, 4);
            }
            groundBurst(level, new Vec3(next.x, gy, next.z), 3);
            if (k % 2 == 0) level.playSound(null, blockPosition(), SoundEvents.ROOTED_DIRT_BREAK,
                    SoundSource.HOSTILE, 1.4f, 0.6f);
            for (LivingEntity victim : victims(getBoundingBox().inflate(1.4, 0.8, 1.4)))
                if (strike(victim, 0.9f)) {
                    victim.setDeltaMovement(dir.x * 0.6 + side.x * (random.nextBoolean() ? 0.4 : -0.4),
                            0.9, dir.z * 0.6 + side.z * (random.nextBoolean() ? 0.4 : -0.4));
                    victim.hurtMarked = true;
                }
            return false;
        }
        // Dash over: switch to the leap and aim 1.2 blocks short of the target along the boss's
        // facing. moveTick is set to 99 so the increment after this tick lands on 100.
        stopTriggeredAnim("action", "surf");
        anim("leap");
        moveAnchor = position();
        moveDest = onGround(level, target.position().add(forward().scale(-1.2))); // dive onto the target
        moveTick = 99; // the next tick enters the finishing arc (k >= 100)
        return false;
    }

    // Pillar wave: lines of erupting pillars race out from a slam in front of Notch — two
    // lines in CREATOR, three later, with the middle line tracking the target.
    private boolean tickPillarWave(ServerLevel level, LivingEntity target, int k) {
        if (k == 0) {
            faceTowards(target);
            anim("slam");
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.HOSTILE, 1.4f, 0.9f);
        }
        if (k < 9) faceTowards(target);
        // The slam lands at tick 9, 2.2 blocks ahead. The PillarLine effects then run by
        // themselves for 22 steps while the move ends at 22.
        if (k == 9) {
            pulse(1);
            Vec3 ground = onGround(level, position().add(forward().scale(2.2)));
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 1.2f, 0.6f);
            nfx().cracks(ground, 6, 1.0, 3.0, 24);
            nfx().gridSigil(ground, 1.6f, 20, NotchFx.GOLD);
            groundBurst(level, ground, 8);
            // Line angles are relative to the facing: plus and minus 14 degrees in Creator,
            // otherwise -26, 0 and 26, with only the centre line hunting the target.
            double[] spreads = getPhase() == Phase.CREATOR
                    ? new double[]{-14, 14}
                    : new double[]{-26, 0, 26};
            for (double spread : spreads)
                effects.add(new PillarLine(ground, facing(getYRot() + spread), 22,
                        spread == 0 ? target : null));
        }
        return k >= 22;
    }

    // Genesis slam: a heavy slam that sends a ground ripple outward, reaching further in
    // later phases.
    private boolean tickGenesisSlam(ServerLevel level, LivingEntity target, int k) {
        if (k == 0) {
            faceTowards(target);
            anim("slam");
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.HOSTILE, 1.4f, 0.6f);
            nfx().gridSigil(onGround(level, position()), 3.5f, 24, NotchFx.GOLD);
        }
        // Impact at tick 9. The ripple grows one block per effect tick to 7, 9 or 11 blocks by
        // phase and hits at 1.3x.
        if (k == 9) {
            pulse(2);
            Vec3 ground = onGround(level, position());
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 1.5f, 0.7f);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 1.4f, 0.5f);
            nfx().cracks(ground, 14, 2.0, 6.0, 34);
            nfx().sparks(ground.add(0, 0.5, 0), 20, 3.0, 10);
            nfx().ring(ground, 0.5f, 6.0f, 6, NotchFx.WHITE, 0.3f);
            int max = switch (getPhase()) { case CREATOR -> 7; case ARCHITECT -> 9; case CREATIVE -> 11; };
            effects.add(new Ripple(ground, max, 1.3f));
        }
        return k >= 22;
    }

    /**
     * Piston Crush.
     *
     * <p>Pistons flank the target's predicted ground point and snap in; anything caught
     * between a pair is struck, slowed and launched upward.
     */
    private boolean tickPistonCrush(ServerLevel level, LivingEntity target, int tick) {
        // Creative doubles the rigs — four pistons pinning you from four sides.
        int rigs = creative() ? 2 : 1;
        // Telegraph length: the pistons extend WARN ticks after the rig appears, and the crush
        // registers one tick after that.
        final int WARN = 26;
        if (tick == 0) {
            faceTowards(target);
            anim("command");
            // The rig centre is the ground under the target's predicted spot 10 ticks ahead, fixed
            // for both rigs.
            Vec3 goal = onGround(level, lead(target, 10));
            moveDest = goal;
            // The rig's axis runs from him toward the goal.
            Vec3 h = horizontal(goal.subtract(position()));
            moveDir = h.lengthSqr() < 1.0E-4 ? forward() : h.normalize();
            level.playSound(null, blockPosition(), SoundEvents.LEVER_CLICK,
                    SoundSource.HOSTILE, 2.0F, 0.6F);
        }
        for (int r = 0; r < rigs; r++) {
            // Rig r appears at tick 12r: rig 0 appears at 0 and crushes at 27; rig 1 (Creative
            // only) appears at 12 and crushes at 39.
            int s = r * 12; // staggered strike times
            Vec3 spot = moveDest;
            // Second rig crosses the first.
            Vec3 dir = r == 0 ? moveDir : new Vec3(-moveDir.z, 0, moveDir.x);
            Vec3 across = new Vec3(-dir.z, 0, dir.x);
            if (tick == s) {
                // Telegraph: pistons, redstone lines and warning tiles.
                for (int side = -1; side <= 1; side += 2) {
                    // Pistons stand 4.5 blocks either side of the centre, 1.5 up, facing inward;
                    // their timing values all derive from WARN.
                    Vec3 piston = spot.add(across.scale(side * 4.5)).add(0, 1.5, 0);
                    Vector3f facing = DisplayFx.vec(across.scale(-side));
                    nfx().piston(piston, facing, 3.0f, WARN, WARN + 12, WARN + 22);
                    nfx().redstoneLine(onGround(level, position()),
                            onGround(level, spot.add(across.scale(side * 4.5))), 3, WARN - 2, WARN + 4);
                }
                // Three warning tiles along the crush axis, 2 blocks apart.
                for (int i = -1; i <= 1; i++) {
                    nfx().tile(spot.add(across.scale(i * 2.0)), 1.9f,
                            Blocks.RED_CONCRETE.defaultBlockState(),
                            Blocks.REDSTONE_BLOCK.defaultBlockState(), WARN + 2);
                }
                level.playSound(null, BlockPos.containing(spot), SoundEvents.PISTON_CONTRACT,
                        SoundSource.HOSTILE, 2.0F, 0.5F);
            }
            if (tick == s + WARN - 1)
                level.playSound(null, BlockPos.containing(spot), SoundEvents.PISTON_EXTEND,
                        SoundSource.HOSTILE, 3.0F, 0.6F);
            if (tick == s + WARN + 1) { // THE CRUSH
                pulse(2);
                level.playSound(null, BlockPos.containing(spot), SoundEvents.ANVIL_LAND,
                        SoundSource.HOSTILE, 2.5F, 0.5F);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                                Blocks.PISTON.defaultBlockState()),
                        spot.x, spot.y + 1.5, spot.z, 40, 0.6, 1.0, 0.6, 0.2);
                nfx().sparks(spot.add(0, 1.5, 0), 16, 2.5, 9);
                // Between the pairs: heavy, launches up, slowed.
                for (LivingEntity v : victims(new AABB(spot, spot).inflate(4, 3.5, 4))) {
                    Vec3 rel = horizontal(v.position().subtract(spot));
                    // Caught means within 3.2 blocks along the crush axis, within 1.8 across it,
                    // and between 1 below and 3 above the centre. Those take 2x, slowness at
                    // amplifier 3 for 2 seconds, and are popped straight up.
                    if (Math.abs(rel.dot(across)) < 3.2 && Math.abs(rel.dot(dir)) < 1.8
                            && v.getY() < spot.y + 3 && v.getY() > spot.y - 1 && strike(v, 2.0f)) {
                        v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3));
                        v.setDeltaMovement(0, 0.9, 0);
                        v.hurtMarked = true;
                    }
                }
            }
            if (tick == s + WARN + 12)
                level.playSound(null, BlockPos.containing(spot), SoundEvents.PISTON_CONTRACT,
                        SoundSource.HOSTILE, 2.0F, 0.6F);
        }
        // Ends 18 ticks after the last rig's telegraph: 44 ticks with one rig, 56 with two.
        return tick >= (rigs - 1) * 12 + WARN + 18;
    }

    /**
     * Cage.
     *
     * <p>Walls rise around the target layer by layer, then he leaps above the cage and
     * slams down into it. Part of the walls crumbles away afterwards.
     */
    private boolean tickCage(ServerLevel level, LivingEntity target, int tick) {
        // Cage half-size is 2 in Creator (a 5 x 5 ring), otherwise 3 (7 x 7); the walls are HEIGHT
        // layers tall.
        int radius = getPhase() == Phase.CREATOR ? 2 : 3;
        final int HEIGHT = 3;
        if (tick == 0) {
            faceTowards(target);
            anim("place");
            // Base is the ground under the target at move start; moveDest keeps its bottom centre
            // for the rest of the move.
            BlockPos base = BlockPos.containing(target.getX(), groundY(level, target.getX(), target.getZ(), target.getY()),
                    target.getZ());
            moveDest = Vec3.atBottomCenterOf(base);
            // Only the edge of the square, and only where a block can go.
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) == radius || Math.abs(dz) == radius) {
                        for (int dy = 0; dy < HEIGHT; dy++) {
                            BlockPos pos = base.offset(dx, dy, dz);
                            if (level.getBlockState(pos).isAir() || level.getBlockState(pos).canBeReplaced()) {
                                moveBlocks.add(pos);
                            }
                        }
                    }
                }
            }
            nfx().gridSigil(moveDest, radius + 0.5f, 50, NotchFx.GOLD);
            level.playSound(null, base, SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.HOSTILE, 1.5F, 1.4F);
        }
        Vec3 spot = moveDest;
        // One wall layer every two ticks.
        if (tick == 6 || tick == 8 || tick == 10) {
            // Ticks 6, 8 and 10 give layers 0, 1 and 2; each places the collected positions at
            // that height above the base.
            int layer = (tick - 6) / 2;
            BlockState wall = wallBlock();
            boolean placed = false;
            for (BlockPos pos : moveBlocks) {
                if (pos.getY() - BlockPos.containing(spot).getY() == layer) {
                    // Accent on every fourth diagonal. Java's remainder is also 0 for negative
                    // multiples of 4, so the pattern holds at negative coordinates.
                    BlockState state = (pos.getX() + pos.getZ() + layer) % 4 == 0 ? accentBlock() : wall;
                    // Blocks last 140 ticks; the sound and pulse play only if at least one
                    // placement succeeded.
                    placed |= create(level, pos, state, 140, false);
                }
            }
            if (placed) {
                level.playSound(null, BlockPos.containing(spot), wall.getSoundType().getPlaceSound(),
                        SoundSource.HOSTILE, 1.8F, 0.8F + layer * 0.1F);
                pulse(1);
            }
        }
        if (tick == 12) {
            anim("leap");
            moveAnchor = position();
            setNoGravity(true);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                    SoundSource.HOSTILE, 1.5F, 0.5F);
            groundBurst(level, position(), 6);
        }
        // Arc up to a point above the cage.
        if (tick >= 12 && tick <= 26) {
            // Leap arc over ticks 12 to 26 to a point 7 above the base (HEIGHT + 4).
            double f = (tick - 12) / 14.0;
            Vec3 top = new Vec3(spot.x, spot.y + HEIGHT + 4.0, spot.z);
            Vec3 pos = NotchFx.parabola(moveAnchor, top, Math.max(moveAnchor.y, top.y) + 2.5, f);
            setPos(pos.x, pos.y, pos.z);
            setDeltaMovement(Vec3.ZERO);
            faceTowards(target);
        }
        if (tick == 30) {
            stopTriggeredAnim("action", "leap");
            anim("air_slam");
        }
        // Drop straight down into the cage.
        if (tick > 30 && tick <= 33) {
            // Straight drop over ticks 31 to 33, from 7 above the base down to it.
            double f = (tick - 30) / 3.0;
            setPos(spot.x, Mth.lerp(f, spot.y + HEIGHT + 4.0, spot.y), spot.z);
            setDeltaMovement(Vec3.ZERO);
        }
        if (tick == 33) { // THE SLAM
            setNoGravity(creative());
            pulse(2);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 1.4F, 0.8F);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 1.4F, 0.5F);
            nfx().slashArc(chest(), getYRot(), 90.0f, 3.0f, 10.0f, 170.0f, 2, 6, 1.0f);
            nfx().cracks(spot, 10, 1.5, radius + 1.5, 34);
            nfx().ring(spot, 0.4f, radius + 2.0f, 6, NotchFx.GOLD, 0.35f);
            nfx().sparks(spot.add(0, 0.5, 0), 18, 3.0, 10);
            groundBurst(level, spot, 14);
            // Everything within the half-size plus 0.6 takes 1.8x and is thrown outward, or along
            // the facing if dead centre.
            for (LivingEntity v : victims(new AABB(spot, spot).inflate(radius + 0.6, 3.0, radius + 0.6))) {
                if (strike(v, 1.8f)) {
                    Vec3 away = horizontal(v.position().subtract(spot));
                    knock(v, away.lengthSqr() < 1.0E-4 ? forward() : away, 1.4, 0.7);
                    mined(level, v);
                }
            }
        }
        // Tick 40: each still-created block has a one-in-three chance of a crumble display; then
        // every collected position is handed to CreationBlocks.restore.
        if (tick == 40) {
            for (BlockPos pos : moveBlocks) {
                if (CreationBlocks.isCreated(level, pos) && random.nextInt(3) == 0) {
                    nfx().crumble(Vec3.atCenterOf(pos), new BlockState[]{level.getBlockState(pos)}, 1, 1.5, 16);
                }
            }
            CreationBlocks.restore(level, moveBlocks);
            level.playSound(null, BlockPos.containing(spot), SoundEvents.STONE_BREAK,
                    SoundSource.HOSTILE, 2.0F, 0.6F);
        }
        return tick >= 46;
    }

    /**
     * Dispenser Volley.
     *
     * <p>A ring of dispensers appears around the target, all facing it. Each fires a few
     * arrows in turn; a puff of smoke and a click come a few ticks before every shot.
     */
    private boolean tickDispensers(ServerLevel level, LivingEntity target, int tick) {
        // Dispenser i fires shot s at 16 + 2i + 14s, so with six dispensers the last shot (i 5, s
        // 2) is at 54. The move ends at 16 + 2*count + 42: 70, or 74 with eight.
        int count = creative() ? 8 : 6;
        int shots = 3;
        int spawnAt = 16;
        int interval = 14;
        // end adds six ticks of slack and sets how long the dispenser displays last.
        int end = spawnAt + count * 2 + shots * interval + 6;
        if (tick == 0) {
            faceTowards(target);
            anim("command");
            Vec3 center = onGround(level, target.position());
            for (int i = 0; i < count; i++) {
                // Evenly spaced around the target 6.5 blocks out, each nudged by up to 0.2
                // radians.
                double ang = i * Math.PI * 2.0 / count + random.nextDouble() * 0.2;
                // Alternating heights.
                Vec3 spot = center.add(Math.cos(ang) * 6.5, 1.4 + (i % 2) * 0.8, Math.sin(ang) * 6.5);
                moveSpots.add(spot);
                // Face the player.
                Vector3f face = DisplayFx.vec(horizontal(center.subtract(spot)).normalize());
                final Vec3 at = spot;
                // They pop in one after another, two ticks apart.
                later(i * 2, () -> {
                    // The display lifetime end - tick equals end, as tick is 0 when this lambda is
                    // built.
                    nfx().facingBlock(Blocks.DISPENSER.defaultBlockState(), at,
                            face, 1.0f, end - tick);
                    level.playSound(null, BlockPos.containing(at), SoundEvents.STONE_PLACE,
                            SoundSource.HOSTILE, 1.2F, 1.0F);
                });
            }
            level.playSound(null, blockPosition(), SoundEvents.LEVER_CLICK,
                    SoundSource.HOSTILE, 2.0F, 0.6F);
        }
        for (int i = 0; i < moveSpots.size(); i++) {
            Vec3 spot = moveSpots.get(i);
            for (int s = 0; s < shots; s++) {
                int fire = spawnAt + i * 2 + s * interval;
                if (tick == fire - 4) { // the tell: a wisp from inside
                    tellParticles(level, ParticleTypes.SMOKE, spot.x, spot.y, spot.z,
                            4, 0.15, 0.15, 0.15, 0.01);
                    level.playSound(null, BlockPos.containing(spot), SoundEvents.DISPENSER_FAIL,
                            SoundSource.HOSTILE, 1.0F, 1.4F);
                }
                // Each shot leads the captured target at the moment it fires.
                if (tick == fire) fireArrow(level, spot, target);
            }
        }
        return tick >= spawnAt + count * 2 + shots * interval;
    }

    /** Loose one arrow out of a dispenser, aimed at the target's predicted mid-body. */
    private void fireArrow(ServerLevel level, Vec3 from, LivingEntity target) {
        Arrow arrow = new Arrow(level, from.x, from.y, from.z, new ItemStack(Items.ARROW), null);
        arrow.setOwner(this);
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        // 3.5 damage in Creator, 4.5 in Architect, 5.5 in Creative.
        arrow.setBaseDamage(3.5 + getPhase().ordinal()); // harder in later phases
        Vec3 to = lead(target, 6).add(0, target.getBbHeight() * 0.5, 0).subtract(from);
        // Adds 3% of the horizontal distance to the vertical aim, +0.3 at 10 blocks; speed 2.4,
        // spread 1.5.
        arrow.shoot(to.x, to.y + to.horizontalDistance() * 0.03, to.z, 2.4f, 1.5f);
        // Creative arrows are set on fire for 100 seconds.
        if (creative()) arrow.igniteForSeconds(100);
        level.addFreshEntity(arrow);
        // Discard leftover arrows so nothing piles up.
        later(90, () -> { if (!arrow.isRemoved()) arrow.discard(); });
        level.sendParticles(ParticleTypes.SMOKE, from.x, from.y, from.z, 4, 0.1, 0.1, 0.1, 0.02);
        level.playSound(null, BlockPos.containing(from), SoundEvents.DISPENSER_LAUNCH,
                SoundSource.HOSTILE, 1.2F, 1.0F);
    }

    /**
     * Hotbar Volley — Notch flings blocks from his hotbar at the target.
     *
     * <p>Split across two "sweep" animations: the first throws up to five blocks, the
     * rest follow in the second. Later phases throw more blocks.
     */
    private boolean tickHotbarVolley(ServerLevel level, LivingEntity target, int tick) {
        // Notch has a hotbar of his own OP blocks; he throws them at you.
        final int count = switch (getPhase()) {
            case CREATOR -> 4;
            case ARCHITECT -> 6;
            case CREATIVE -> 9;
        };
        // Shorter gap between throws in Creative.
        final int tight = creative() ? 2 : 3;
        // A second sweep clip starts at tick 16 only when there are more than five blocks to
        // throw.
        if (tick == 0 || (tick == 16 && count > 5)) {
            faceTowards(target);
            anim("sweep");
        }
        boolean second = tick >= 16;
        int start = second ? 19 : 3;
        // i is the index of the block thrown this tick. The first window starts at tick 3; the
        // second starts at tick 19 from index 5. With Architect's six blocks and a 3-tick gap,
        // throws go at ticks 3, 6, 9, 12, 15 and 19.
        int i = second ? 5 + (tick - start) / tight : (tick - start) / tight;
        // The first animation flings at most 5; the rest spill onto a second animation.
        int gate = Math.min(5, count);
        // A tick throws only on the window's beat and while the index stays under its cap: min(5,
        // count) in the first window, count in the second.
        if (!(second ? (tick >= start && (tick - start) % tight == 0 && i < count)
                : (tick >= start && (tick - start) % tight == 0 && i < gate))) {
            // nothing this tick
        } else {
            // The slot mixes index and clock: (i*4 + tickCount/4) % 9. Index 2 at tickCount 100
            // gives (8 + 25) % 9 = 6.
            int slot = (i * 4 + this.tickCount / 4) % HOTBAR.length;
            // These throws place their block on landing; the flight is 10 ticks in Creative, 12
            // otherwise.
            launchHotbarBlock(level, slot, target, creative() ? 10 : 12, true);
        }
        // Creator ends at 3 + 4*3 + 8 = 23, Architect at 19 + 1*3 + 6 = 28, Creative at 19 + 4*2 +
        // 6 = 33.
        int end = count > 5 ? 19 + (count - 5) * tight + 6 : 3 + count * tight + 8;
        return tick >= end;
    }

    /**
     * TNT Cannon.
     *
     * <p>A dispenser planted beside him fires TNT arcs at the target; each one lands,
     * primes and detonates through a {@link TntBlast} effect.
     */
    private boolean tickTntCannon(ServerLevel level, LivingEntity target, int tick) {
        // 3 shots, or 5 in Creative, from tick 12 every 9 ticks. The move ends 4 ticks after the
        // last slot (43 or 61), while the cannon displays last until end (73 or 91).
        int shots = creative() ? 5 : 3;
        final int mount = 12, gap = 9;
        final int end = mount + shots * gap + 34;
        if (tick == 0) {
            faceTowards(target);
            anim("place");
            // Beside him, low: a dispenser is something he PLANTED.
            moveAnchor = position().add(right().scale(1.8)).add(0, 0.6, 0);
            Vec3 aim = horizontal(target.position().subtract(moveAnchor));
            aim = (aim.lengthSqr() < 1.0E-4 ? forward() : aim.normalize()).add(0, 0.7, 0).normalize();
            moveDir = aim;
            // The dispenser faces the horizontal aim.
            nfx().facingBlock(Blocks.DISPENSER.defaultBlockState(), moveAnchor,
                    DisplayFx.vec(horizontal(aim)), 1.2f, end);
            // An obsidian barrel along the aim.
            nfx().hingedBar(Blocks.OBSIDIAN.defaultBlockState(), moveAnchor,
                    DisplayFx.vec(aim), DisplayFx.vec(aim), 0.8f, 2.4f, 3, end, 0, end);
            Vec3 under = onGround(level, moveAnchor);
            nfx().part(Blocks.OBSIDIAN.defaultBlockState(), under,
                    new Vector3f(0, 0.3f, 0), new Quaternionf(),
                    new Vector3f(1.4f, 0.6f, 1.4f), 1, end);
            level.playSound(null, BlockPos.containing(moveAnchor), SoundEvents.STONE_PLACE,
                    SoundSource.HOSTILE, 1.6F, 0.6F);
        }
        for (int i = 0; i < shots; i++) {
            if (tick == mount + i * gap) {
                anim("command");
                faceTowards(target);
                // Shots leave 2.4 blocks along the aim, the barrel's far end, toward where the
                // target will be in 18 ticks; later shots scatter up to 3 blocks each way.
                Vec3 mouth = moveAnchor.add(moveDir.scale(2.4));
                Vec3 to = onGround(level, lead(target, 18));
                // Shots after the first scatter around the target.
                if (i > 0) to = onGround(level, to.add((random.nextDouble() - 0.5) * 6, 0,
                        (random.nextDouble() - 0.5) * 6));
                Vec3 land = to.add(0, 0.5, 0);
                // Each shell flies 16 ticks, then burns a 14-tick fuse; the ring shows the
                // 3.2-block blast radius for that span plus 2 ticks.
                final int fly = 16, fuse = 14;
                nfx().thrownBlock(Blocks.TNT.defaultBlockState(), mouth, land, 4.0, fly, 0.9f);
                nfx().staticRing(to, 3.2f, fly + fuse + 2, NotchFx.GOLD, 0.12f);
                later(fly, () -> {
                    nfx().tnt(land, fuse);
                    effects.add(new TntBlast(land, fuse, 3.2, 1.2f));
                });
                level.sendParticles(ParticleTypes.EXPLOSION, mouth.x, mouth.y, mouth.z,
                        1, 0, 0, 0, 0);
                level.sendParticles(ParticleTypes.LARGE_SMOKE, mouth.x, mouth.y, mouth.z,
                        8, 0.2, 0.2, 0.2, 0.05);
                level.playSound(null, BlockPos.containing(mouth), SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.HOSTILE, 1.0F, 1.6F);
                level.playSound(null, BlockPos.containing(mouth), SoundEvents.TNT_PRIMED,
                        SoundSource.HOSTILE, 1.4F, 1.0F);
            }
        }
        return tick >= mount + shots * gap + 4;

    }

    /**
     * Pick Block.
     *
     * <p>He marks the target with an outline; if the target is still inside the mark a
     * few ticks later, it is teleported right in front of him, slowed, and the pick combo
     * is chained next.
     */
    private boolean tickPickBlock(ServerLevel level, LivingEntity target, int tick) {
        if (tick == 0) {
            faceTowards(target);
            anim("pick");
            // The mark is the target's box widened by 1 block sideways and 0.4 vertically; tick 11
            // checks against its centre.
            AABB box = target.getBoundingBox().inflate(1.0, 0.4, 1.0);
            moveAnchor = box.getCenter();
            // The mark: an outline around the target.
            nfx().outline(new Vec3(box.minX, box.minY, box.minZ),
                    new Vec3(box.maxX, box.maxY, box.maxZ), NotchFx.OUTLINE, 0.06f, 6, 16);
            level.playSound(null, target.blockPosition(), SoundEvents.UI_BUTTON_CLICK.value(),
                    SoundSource.HOSTILE, 2.0F, 0.6F);
            if (target instanceof ServerPlayer p) p.sendSystemMessage(
                    Component.translatable("message.legendarybosses.notch.pick_block")
                            .withStyle(ChatFormatting.GRAY,
                                    ChatFormatting.ITALIC));
        }
        // The boss tracks the target until the pick at tick 11.
        if (tick < 11) faceTowards(target);
        // THE PICK: still inside the mark means you get pulled in front of him.
        if (tick == 11) {
            // Escape test: the target's mid-body must still be inside a 2.6 x 2.8 x 2.6 box around
            // the marked centre, so moving more than 1.3 blocks sideways escapes.
            AABB box = new AABB(moveAnchor, moveAnchor).inflate(1.3, 1.4, 1.3);
            if (box.contains(target.position().add(0, target.getBbHeight() * 0.5, 0))) {
                // The drop spot is 2.3 blocks ahead, on ground found from the boss's own height.
                Vec3 slot = position().add(forward().scale(2.3));
                double ty = groundY(level, slot.x, slot.z, getY());
                nfx().sparks(target.position().add(0, 1, 0), 10, 1.5, 8);
                target.teleportTo(slot.x, ty, slot.z);
                target.setDeltaMovement(Vec3.ZERO);
                target.hurtMarked = true;
                // Slowed after being deposited.
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 2));
                nfx().assemble(target.position().add(0, 1, 0), 10, 1.8, 6);
                level.playSound(null, blockPosition(), SoundEvents.ITEM_PICKUP,
                        SoundSource.HOSTILE, 2.0F, 0.5F);
                // Chain straight into the pick combo.
                chainNext = Move.PICK_COMBO;
                moveCooldowns.put(Move.PICK_COMBO, 0);
            } else {
                level.playSound(null, BlockPos.containing(moveAnchor), SoundEvents.UI_BUTTON_CLICK.value(),
                        SoundSource.HOSTILE, 2.0F, 1.4F);
            }
        }
        // The move lasts 18 ticks whether or not the pick caught anything.
        return tick >= 18;
    }

    /* ---------------------------------------------------------------- golem */

    private boolean tickIronGolem(ServerLevel level, LivingEntity target, int tick) {
        // Timeline: assembly sounds at 4, 14 and 22, warning at 32, creaks at 52 and 66, arm
        // impacts at 58 and 72, crumble at 88, end at 92.
        final int duration = 92;
        final int swingLeft = 54;
        final int swingRight = 68;

        if (tick == 0) {
            faceTowards(target);
            anim("conduct");
            final Vec3 struck = onGround(level, target.position());
            final Vec3 toward = horizontal(struck.subtract(position()));
            final Vec3 fwd = toward.lengthSqr() < 1.0E-4 ? forward() : toward.normalize();
            final Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x);
            moveDir = fwd;

            // Assemble behind the struck point.
            final Vec3 anchor = onGround(level, struck.subtract(fwd.scale(5.5)));
            // The anchor is 5.5 blocks back from the struck point toward the boss.
            moveAnchor = anchor;
            final Quaternionf face = DisplayFx.lookAlong(DisplayFx.vec(fwd));
            final BlockState iron = Blocks.IRON_BLOCK.defaultBlockState();

            // Two legs one block either side at 1.6 up, a body at 4.7 and the head at 7.1.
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
                // Hands are 2.9 blocks out and 5.8 up; each arm's rune lies on the ground 1.3
                // blocks to one side of the struck point. Index 0 in moveSpots is the left arm (s
                // = -1), which swings first.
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
                // Each ring lasts from tick 32 until two ticks after its arm lands: 28 ticks for
                // the left, 42 for the right.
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
            // The impact comes 4 ticks after the swing tick.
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
                // The box is trimmed to a 3-block horizontal circle. Hits deal 2.2x and knock 1.0
                // outward and 1.0 up.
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
        // The fill covers a 28 x 28 area split into 7 x 7 tiles of 4 blocks. The slabs drop at
        // tick 56, the slam lands at 70 and the move ends at 96.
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
            // Tile centres sit at -12, -8, ... 12 from the anchor on each axis. A centre under 5
            // blocks out is refused, which rules out the middle tile and its four edge neighbours
            // but not the diagonals (about 5.66). After 50 draws the loop gives up, so fewer
            // spared tiles are possible.
            while (moveSpots.size() < safe && guard++ < 50) {
                final int ix = random.nextInt(tiles), iz = random.nextInt(tiles);
                final Vec3 centre = anchor.add(-radius + ix * cell + cell / 2.0, 0,
                        -radius + iz * cell + cell / 2.0);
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
        // The rise above lerps from the current height each tick, so the climb eases in and snaps
        // to 4 above the anchor at tick 16.
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0f;

        // Mark the safe tiles with particles until the slam.
        if (tick < cast && tick % 6 == 0) {
            for (Vec3 spot : moveSpots) {
                tellParticles(level, ParticleTypes.END_ROD, spot.x,
                        groundY(level, spot.x, spot.z, anchor.y) + 0.3, spot.z, 4, 1.2, 0.2, 1.2, 0.0);
            }
        }
        // Countdown titles at ticks 10, 30 and 50 show 3, 2 and 1, with the bell 0.15 higher in
        // pitch each time.
        if (tick == 10 || tick == 30 || tick == 50) {
            final int count = 3 - (tick - 10) / 20;
            for (ServerPlayer player : getBossBarPlayers()) {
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
            // At tick 56 every tile not in moveSpots gets a gold slab display. It drops from 14
            // up, sits 0.75 up from its tick-14 key and flattens at its tick-40 key.
            for (int ix = 0; ix < radius * 2 / cell; ix++) {
                for (int iz = 0; iz < radius * 2 / cell; iz++) {
                    final Vec3 centre = anchor.add(-radius + ix * cell + cell / 2.0, 0,
                            -radius + iz * cell + cell / 2.0);
                    if (isSafeTile(centre)) {
                        continue;
                    }
                    final Quaternionf none = new Quaternionf();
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
            // Victims in the area take 2.6x, slowness at amplifier 3 for 3 seconds and a downward
            // push. Those standing on a spared tile, or more than 4.5 blocks above the anchor, are
            // not hit.
            for (LivingEntity victim : victims(new AABB(anchor, anchor).inflate(radius, 6.0, radius))) {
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

    /**
     * A point counts within 2 blocks of a moveSpots centre on both axes, meaning on that 4 x 4
     * tile; it reads moveSpots, so it only means anything during FILL.
     */
    private boolean isSafeTile(Vec3 point) {
        for (Vec3 tile : moveSpots) {
            if (Math.abs(point.x - tile.x) <= 2.0 && Math.abs(point.z - tile.z) <= 2.0) {
                return true;
            }
        }
        return false;
    }

    /* ---------------------------------------------------------- anvil rain */

    private boolean tickAnvilRain(ServerLevel level, LivingEntity target, int tick) {
        // Three waves at ticks 0, 20 and 40, each landing 20 ticks after its warning; the move
        // ends at 66.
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
            // Waves 0 and 1 cover a 7 x 7 grid at 2-block spacing, split by the parity of ix + iz:
            // wave 0 takes the 25 even cells and wave 1 the 24 odd ones. & 1 also gives 1 for odd
            // negatives.
            if (wave < 2) {
                for (int ix = -3; ix <= 3; ix++) {
                    for (int iz = -3; iz <= 3; iz++) {
                        if (((ix + iz) & 1) == wave) {
                            cells.add(centre.add(ix * 2.0, 0, iz * 2.0));
                        }
                    }
                }
            } else {
                // The last wave is a 3 x 3 block centred on the target's current position, not the
                // led one.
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
            // The cell list is captured, so the impact hits exactly the cells that were warned.
            later(cycle, () -> anvilImpact(level, cells));
        }
        return tick >= cycle * 3 + 6;
    }

    /**
     * An id set strikes each victim once per wave even if it stands in several cells; each cell's
     * hit box is 2 x 2 wide and 3.5 tall. With 25 cells, sounds play for cells 0, 4, ..., 24,
     * seven in all.
     */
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
                if (struck.add(victim.getId()) && strike(victim, 1.7f)) {
                    victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2));
                }
            }
        }
    }

    /* ------------------------------------------------------ block genesis */

    private boolean tickGenesis(ServerLevel level, LivingEntity target, int tick) {
        // Timeline: the pickaxe rises until 36, the blade lands at 40, cinema ends at 56 and the
        // move at 62; the strike reaches 17 blocks ahead.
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
            setPos(moveAnchor.x, moveAnchor.y, moveAnchor.z); // grounded for the swing
            setNoGravity(false);

            // Raise the giant pickaxe just behind the boss.
            final Vec3 pickaxePivot = moveAnchor.add(forward().scale(-0.6)).add(0, 1.2, 0);
            nfx().giantPickaxe(pickaxePivot, yaw, 0.9f, -25f, 92f, 26, swing, 4, 16);

            // A gold bar along the strike line warns of its reach.
            final Vec3 out = forward();
            final Quaternionf look = DisplayFx.lookAlong(DisplayFx.vec(out));
            final Vector3f pivot = new Vector3f(0f, 0.05f, 0f).add(DisplayFx.vec(out.scale(1.5)));
            // Warning bar along the strike line, starting 1.5 blocks out. It grows to the full
            // reach from its tick-2 key and collapses at the impact key.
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
        // Yaw stays locked to the value captured at tick 0 for the whole move.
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
            final Vec3 out = forward();
            final Vec3 across = right();
            // Eight cells from 2 to 16 blocks out, 2 apart, each with cracks and with walls 2.8
            // blocks to either side.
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
                // Strip test: 0.5 to 18 blocks ahead of the anchor, within 2.5 blocks plus half
                // the victim's width to either side. Each victim is hit once for 3x (72 at 24
                // attack) and thrown to its own side of the line and up.
                if (along > 0.5 && along < reach + 1 && aside < 2.5 + victim.getBbWidth() * 0.5
                        && struck.add(victim.getId()) && strike(victim, 3.0f)) {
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

    /**
     * Size of one body voxel in blocks: 2 model pixels of 1/16 each.
     */
    private static final float BODY_PX = 1 / 8F;
    /**
     * Divisor for staggering voxels by pixel height. Heights run 0 to 30, so the top of the body
     * moves last.
     */
    private static final int BODY_TIERS = 32;

    /**
     * Radius in blocks at which each regen wave stops.
     */
    private static final double REGEN_MAX = 26.0;

    private boolean tickWorldRegen(ServerLevel level, int tick) {
        // Three waves start at ticks 30, 50 and 66 and grow from radius 1 by 0.5, 0.62 and 0.75
        // blocks per tick.
        int[] startTicks = { 30, 50, 66 };
        double[] speed = { 0.5, 0.62, 0.75 };

        if (tick == 0) {
            anim("channel");
            setNoGravity(true);
            cinema(true);
            moveAnchor = onGround(level, position());
            for (ServerPlayer watcher : getBossBarPlayers()) {
                watcher.sendSystemMessage(Component.translatable("message.legendarybosses.notch.world_regen")
                        .withStyle(ChatFormatting.GOLD));
                watcher.sendSystemMessage(Component.translatable("message.legendarybosses.notch.world_regen_hint")
                        .withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC));
            }
            nfx().gridSigil(moveAnchor, 5F, 100, NotchFx.GOLD);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3F, 0.6F);
        }

        Vec3 anchor = moveAnchor;
        // Rises toward 1.8 above the anchor, snapping there at tick 20.
        setPos(getX(), Mth.lerp(Math.min(1.0, tick / 20.0), getY(), anchor.y + 1.8), getZ());
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0F;

        if (tick < startTicks[0] && tick % 5 == 0) {
            nfx().assemble(position().add(0, 1.0, 0), 6, 6.0, 8);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 2F,
                    0.6F + tick / 40F);
        }

        for (int w = 0; w < startTicks.length; w++) {
            int t = tick - startTicks[w];
            if (t == 0) {
                // Wall display life is the time to cross 26 blocks at the wave's speed: 52, 42 and
                // 35 ticks.
                int life = (int) Math.ceil(REGEN_MAX / speed[w]);
                pulse(2);
                nfx().travellingWall(anchor, 1F, (float) REGEN_MAX, life, Blocks.GRASS_BLOCK.defaultBlockState(), 1F, 0.7F);
                nfx().travellingWall(anchor.add(0, 1, 0), 1F, (float) REGEN_MAX, life, NotchFx.GOLD, 0.12F, 0.75F);
                level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.5F,
                        0.6F);
            }
            if (t < 0) continue;

            double radius = 1.0 + speed[w] * t;
            // A wave past 26 blocks does nothing more; at 0.5 per tick the first wave acts from t
            // 0 to 50.
            if (radius > REGEN_MAX) continue;

            if (t % 3 == 0) {
                level.playSound(null, BlockPos.containing(anchor.add(radius, 0, 0)),
                        SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 1.5F, 0.6F);
            }
            // Only grounded entities caught on the wave front are hit
            for (LivingEntity victim : victims(new AABB(anchor, anchor).inflate(radius + 1.5, 4.0, radius + 1.5))) {
                double distance = horizontal(victim.position().subtract(anchor)).length();
                double feetAbove = victim.getY() - groundY(level, victim.getX(), victim.getZ(), victim.getY());
                // Hit only within 0.75 of the front and with feet less than 0.6 above the ground
                // there, so a jump clears the wave.
                if (Math.abs(distance - radius) < 0.75 && feetAbove < 0.6 && strike(victim, 1.5F)) {
                    knock(victim, horizontal(victim.position().subtract(anchor)), 1.2, 0.7);
                }
            }
        }

        // Ends 6 ticks after the last wave could reach 26 blocks: 66 + 35 + 6 = 107; cinema turns
        // off 10 ticks earlier.
        int finish = startTicks[2] + (int) Math.ceil(REGEN_MAX / speed[2]) + 6;
        if (tick == finish - 10) {
            cinema(false);
        }
        return tick >= finish;
    }

    /**
     * Ticks spent assembling the voxel body before the real model appears.
     */
    private static final int INTRO_BUILD_TICKS = 46;

    /**
     * Timeline with build 46: invisible while the voxel body assembles, model and intro clip at
     * 46, hand sparks 54 to 72, pickup at 90, release blast at 106, cinema off at 132, end at 138.
     */
    private boolean tickIntro(ServerLevel level, int tick) {
        int build = INTRO_BUILD_TICKS;
        if (tick == 0) {
            // Faces the current target, or the nearest player within 48 blocks when there is none
            // yet.
            LivingEntity facing = getTarget() != null ? getTarget() : level.getNearestPlayer(this, 48);
            if (facing != null) {
                faceTowards(facing);
            }
            cinemaYaw = getYRot();
            moveAnchor = position();
            setInvisible(true);
            cinema(true);
            // buildBody lays voxels out from cinemaYaw, so the yaw is captured first.
            buildBody(level, build);
            nfx().gridSigil(onGround(level, position()), 2.5F, build + 70, NotchFx.GOLD);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2F, 0.6F);
        }

        lockYaw(cinemaYaw);
        getNavigation().stop();

        if (tick < build && tick % 3 == 0) {
            level.playSound(null, blockPosition(), SoundEvents.STONE_PLACE, SoundSource.HOSTILE, 1F, 0.6F + tick / 60F);
        }

        if (tick == build) {
            setInvisible(false);
            anim("intro");
            pulse(1);
            nfx().sparks(position().add(0, 1.0, 0), 20, 2.2, 10);
            level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1.0, getZ(), 1, 0, 0, 0, 0);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.HOSTILE, 1.5F, 0.6F);
        }

        if (tick > build + 6 && tick < build + 28 && tick % 2 == 0) {
            Vec3 hand = position().add(right().scale(-0.4)).add(forward().scale(0.9)).add(0, 1.1, 0);
            nfx().assemble(hand, 3, 1.6, 5);
        }

        if (tick == build + 44) {
            level.playSound(null, blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.HOSTILE, 2F, 0.6F);
            nfx().sparks(position().add(0, 0.8, 0), 14, 1.8, 8);
        }

        if (tick == build + 60) {
            introRelease(level);
        }

        if (tick == build + 86) {
            cinema(false);
        }
        return tick >= build + 92;
    }

    /**
     * One display cube: offset from the feet in blocks, its block, and its pixel height, which
     * sets its timing.
     */
    private record BodyVoxel(Vector3f at, BlockState state, int y) {
    }

    /**
     * Builds the body from seven boxes given as {x, y, z, width, height, depth} in pixels: two
     * legs, torso, two arms, head and cape, cut into 2-pixel cubes. Only each box's shell is kept:
     * a 4 x 12 x 4 leg yields all 24 of its cubes, while the 8 x 8 x 8 head keeps 56 of 64.
     */
    private List<BodyVoxel> bodyVoxels() {
        BlockState brown = Blocks.BROWN_TERRACOTTA.defaultBlockState();
        BlockState skin = Blocks.WHITE_TERRACOTTA.defaultBlockState();
        BlockState hair = Blocks.BLACK_CONCRETE.defaultBlockState();
        BlockState cape = Blocks.WHITE_CONCRETE.defaultBlockState();

        // Axes come from cinemaYaw, so the body faces wherever the scene locked the yaw.
        Vector3f fw = DisplayFx.vec(facing(cinemaYaw));
        Vector3f side = new Vector3f(-fw.z, 0, fw.x);

        int[][] parts = {
                { -4, 0, -2, 4, 12, 4 },
                { 0, 0, -2, 4, 12, 4 },
                { -4, 12, -2, 8, 12, 4 },
                { -8, 12, -2, 4, 12, 4 },
                { 4, 12, -2, 4, 12, 4 },
                { -4, 24, -4, 8, 8, 8 },
                { -5, 8, 2, 10, 16, 2 }
        };
        BlockState[] paint = { Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), brown, brown, brown, skin, cape };

        List<BodyVoxel> out = new ArrayList<>();
        for (int p = 0; p < parts.length; p++) {
            int[] s = parts[p];
            for (int x = s[0]; x < s[0] + s[3]; x += 2)
                for (int y = s[1]; y < s[1] + s[4]; y += 2)
                    for (int z = s[2]; z < s[2] + s[5]; z += 2) {
                        // A cube belongs to the shell when it touches any face of its box.
                        boolean shell = x == s[0] || x + 2 >= s[0] + s[3] || y == s[1] || y + 2 >= s[1] + s[4] || z == s[2] || z + 2 >= s[2] + s[5];
                        if (!shell) continue;
                        BlockState state = paint[p];
                        // Colour overrides: head cubes below y 28 on the z = -4 layer and leg
                        // cubes at y 0 take the hair block; arm cubes below y 18 take the skin
                        // block.
                        if (p == 5 && y < 28 && z < -2) {
                            state = hair;
                        } else if ((p == 3 || p == 4) && y < 18) {
                            state = skin;
                        } else if (p < 2 && y < 2) {
                            state = hair;
                        }
                        // Cube centres sit one pixel in from the corner, converted to blocks: x 2,
                        // y 24, z -4 gives 0.1875, 1.5625 and -0.1875. These are then mapped onto
                        // the yaw's side and forward axes with both signs flipped.
                        float right = (x + 1) / 16F;
                        float up = (y + 1) / 16F;
                        float fwd = (z + 1) / 16F;
                        Vector3f local = new Vector3f(side).mul(-right).add(new Vector3f(fw).mul(-fwd)).add(0, up, 0);
                        out.add(new BodyVoxel(local, state, y));
                    }
        }
        return out;
    }

    /**
     * Each cube starts at zero size 3 to 6 blocks away in a random, upward-leaning direction and
     * flies home over 6 ticks from tick 2 + y*(build - 12)/32, plus 0 to 3. With build 46, foot
     * cubes move at 2 to 5 and top cubes at 33 to 36; all expire at build + 1, just after the
     * model shows.
     */
    private void buildBody(ServerLevel level, int build) {
        float unit = BODY_PX;
        Quaternionf display = new Quaternionf().rotateY((float) Math.toRadians(-cinemaYaw));
        for (BodyVoxel voxel : bodyVoxels()) {
            Vector3f local = voxel.at();
            Vector3f far = new Vector3f(random.nextFloat() - 0.5F, random.nextFloat() * 0.8F, random.nextFloat() - 0.5F)
                    .normalize().mul(3.0F + random.nextFloat() * 3.0F).add(local);
            int in = 2 + voxel.y() * (build - 12) / BODY_TIERS + random.nextInt(4);
            vfx().block(voxel.state(), position(), DisplayFx.Pose.box(far, display, new Vector3f(0, 0, 0)))
                    .key(in, DisplayFx.Pose.box(local, display, new Vector3f(unit, unit, unit)), 6)
                    .life(build + 1);
        }
    }

    /**
     * Reverse of buildBody. From tick 3 + y*dissolve/32, plus 0 to 3, each cube swells 20%, turns
     * light (one in three) or gold two ticks later, then drifts up and out while spinning down to
     * nothing over 18 ticks. With dissolve 30 the top cubes go at 31 to 34.
     */
    private void dissolveBody(ServerLevel level, int dissolve) {
        float unit = BODY_PX;
        Quaternionf display = new Quaternionf().rotateY((float) Math.toRadians(-cinemaYaw));
        for (BodyVoxel voxel : bodyVoxels()) {
            Vector3f local = voxel.at();
            int out = 3 + voxel.y() * dissolve / BODY_TIERS + random.nextInt(4);
            Vector3f outward = new Vector3f(local.x, 0, local.z);
            if (outward.lengthSquared() > 0.0001F) outward.normalize();
            Vector3f drift = new Vector3f(local)
                    .add(outward.mul(0.6F + random.nextFloat() * 1.4F))
                    .add((random.nextFloat() - 0.5F) * 0.8F, 2.5F + random.nextFloat() * 3.5F, (random.nextFloat() - 0.5F) * 0.8F);
            Quaternionf spin = new Quaternionf().rotateXYZ(random.nextFloat() * 6.28F, random.nextFloat() * 6.28F, random.nextFloat() * 6.28F);
            vfx().block(voxel.state(), position(), DisplayFx.Pose.box(local, display, new Vector3f(unit, unit, unit)))
                    .key(out, DisplayFx.Pose.box(new Vector3f(local).add(0, 0.15F, 0), display, new Vector3f(unit * 1.2F, unit * 1.2F, unit * 1.2F)), 2)
                    .block(out + 2, random.nextInt(3) == 0 ? NotchFx.LIGHT : NotchFx.GOLD)
                    .key(out + 3, DisplayFx.Pose.box(drift, spin, new Vector3f()), 18)
                    .life(out + 22);
        }
    }

    /**
     * Intro climax: rings and cracks, a visual-only ripple (multiplier 0), a knock-back with no
     * damage for everything within 7 blocks, and a title for every player within 48 blocks.
     */
    private void introRelease(ServerLevel level) {
        pulse(3);

        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0F, 0.5F);
        level.playSound(null, blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.HOSTILE, 2.0F, 0.8F);
        level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1.0, getZ(), 1, 0, 0, 0, 0);
        Vec3 ground = onGround(level, position());
        nfx().ring(ground, 0.5F, 16F, 12, NotchFx.GOLD, 0.6F);
        nfx().ring(ground, 0.5F, 11F, 14, NotchFx.WHITE, 0.3F);
        nfx().cracks(ground, 16, 3.0, 9.0, 70);
        nfx().sparks(position().add(0, 1.3, 0), 36, 5.0, 14);
        nfx().slashArc(chest(), getYRot(), 90F, 3.0F, 5.0F, 175F, 3, 8, 1.1F);
        effects.add(new Ripple(ground, 10, 0F));

        for (LivingEntity victim : victims(getBoundingBox().inflate(7.0))) {
            Vec3 away = horizontal(victim.position().subtract(position()));
            knock(victim, away.lengthSqr() < 1.0E-4 ? forward() : away, 1.4, 0.5);
        }

        Component header = Component.literal("N O T C H").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        Component mark = Component.translatable("title.legendarybosses.notch.subtitle").withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC);
        for (ServerPlayer watcher : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(48.0))) {
            watcher.connection.send(new ClientboundSetTitlesAnimationPacket(2, 46, 16));
            watcher.connection.send(new ClientboundSetSubtitleTextPacket(mark));
            watcher.connection.send(new ClientboundSetTitleTextPacket(header));
        }
    }

    /**
     * Writes the yaw into every current and previous rotation field and levels the pitch, so
     * neither body nor head turn or interpolate away from it.
     */
    private void lockYaw(float yaw) {
        setYRot(yaw);
        yRotO = yaw;
        yBodyRot = yaw;
        yBodyRotO = yaw;
        yHeadRot = yaw;
        yHeadRotO = yaw;
        setXRot(0F);
    }

    /**
     * Phases change one step at a time. A hit that drops Creator under 33% starts the Architect
     * shift first, and Creative follows on the first check after that shift ends, since the
     * cinematic and pendingPhase block the check meanwhile.
     */
    private void checkPhaseThresholds() {
        if ((currentMove != null && currentMove.cinematic()) || pendingPhase != null) return;
        float hp = getHealth() / getMaxHealth();
        Phase current = getPhase();
        if (current == Phase.CREATOR && hp <= ARCHITECT_HEALTH_FRACTION) {
            beginPhaseShift(Phase.ARCHITECT);
        } else if (current == Phase.ARCHITECT && hp <= CREATIVE_HEALTH_FRACTION) {
            beginPhaseShift(Phase.CREATIVE);
        }
    }

    /**
     * Cuts any running move without letting it chain, then starts PHASE_SHIFT toward the next
     * phase.
     */
    private void beginPhaseShift(Phase next) {
        if (currentMove != null && level() instanceof ServerLevel sl) {
            chainNext = null;
            finishMove(sl);
        }
        chainNext = null;
        pendingPhase = next;
        startMove(Move.PHASE_SHIFT, getTarget());
    }

    /**
     * Ninety-tick cinematic grounded at the anchor. The phase itself only changes at tick 50 in
     * phaseBurst, after which a Creative shift lifts the boss 2 blocks over 12 ticks.
     */
    private boolean tickPhaseShift(ServerLevel level, int tick) {
        // Falls back to the current phase once phaseBurst has cleared pendingPhase.
        Phase target = pendingPhase != null ? pendingPhase : getPhase();

        if (tick == 0) {
            moveAnchor = onGround(level, position());
            cinemaYaw = getYRot();
            anim("phase");
            cinema(true);
            setNoGravity(false);
            setPos(moveAnchor.x, moveAnchor.y, moveAnchor.z);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2F, 0.5F);
            nfx().gridSigil(moveAnchor, 4F, 90,
                    target == Phase.ARCHITECT ? Blocks.REDSTONE_BLOCK.defaultBlockState() : NotchFx.GOLD);
        }

        Vec3 anchor = moveAnchor;
        lockYaw(cinemaYaw);
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0F;

        if (tick == 8) {
            pulse(1);
            Vec3 ahead = anchor.add(forward().scale(1.6));
            nfx().cracks(new Vec3(ahead.x, anchor.y, ahead.z), 10, 2.0, 6.0, 80);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.5F, 0.6F);
        }
        if (tick > 8 && tick < 50 && tick % 2 == 0) {
            nfx().assemble(position().add(0, 1, 0), 3, 6.0, 10);
        }

        if (target == Phase.ARCHITECT && tick == 10) {
            // Eight arms 45 degrees apart, offset by 22.5 degrees, each 11 blocks out.
            for (int i = 0; i < 8; i++) {
                double arm = i * Math.PI / 4 + Math.PI / 8;
                Vec3 tip = onGround(level, anchor.add(Math.cos(arm) * 11.0, 0, Math.sin(arm) * 11.0));
                nfx().redstoneLine(anchor, tip, 12, 44, 80);
            }
        }
        // Every 4 ticks from 12, each arm's pillar gains one real block: rises 0 to 5 are stone
        // bricks, 6 a redstone block and 7 a lit lamp, eight blocks lasting 900 ticks. The tick-44
        // pass (rise 8) adds only the sound.
        if (target == Phase.ARCHITECT && tick >= 12 && tick < 48 && tick % 4 == 0) {
            int rise = (tick - 12) / 4;
            for (int i = 0; i < 8; i++) {
                double arm = i * Math.PI / 4 + Math.PI / 8;
                double x = anchor.x + Math.cos(arm) * 11.0;
                double z = anchor.z + Math.sin(arm) * 11.0;
                BlockPos base = BlockPos.containing(x, groundY(level, x, z, anchor.y), z);
                BlockState span = rise == 7 ? Blocks.REDSTONE_LAMP.defaultBlockState().setValue(RedstoneLampBlock.LIT, true)
                        : rise == 6 ? Blocks.REDSTONE_BLOCK.defaultBlockState() : Blocks.STONE_BRICKS.defaultBlockState();
                if (rise < 8) create(level, base.above(rise), span, 900, false);
                if (rise == 0) nfx().selectBlock(base, 30);
            }
            level.playSound(null, blockPosition(), SoundEvents.STONE_PLACE, SoundSource.HOSTILE, 2F, 0.6F + rise * 0.08F);
        }

        if (target == Phase.CREATIVE && tick == 12) {
            Component notice = Component.translatable("message.legendarybosses.notch.gamemode")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            for (ServerPlayer watcher : getBossBarPlayers()) {
                watcher.sendSystemMessage(notice);
            }
            level.playSound(null, blockPosition(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.HOSTILE, 2F, 1F);
        }
        if (target == Phase.CREATIVE && tick > 12 && tick < 50 && tick % 5 == 0) {
            nfx().ring(anchor, 9F, 0.5F, 10, NotchFx.WHITE, 0.2F);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 2F,
                    0.6F + tick / 60F);
        }

        if (tick == 50) {
            phaseBurst(level);
        }
        if (tick > 50 && target == Phase.CREATIVE) {
            setNoGravity(true);
            // Lift is min(2, (tick - 50)/12 * 2): 1 block at tick 56, the full 2 from tick 62.
            setPos(anchor.x, anchor.y + Math.min(2.0, (tick - 50) / 12.0 * 2.0), anchor.z);
        }
        return tick >= 90;
    }

    /**
     * Applies the pending phase, plays the burst and knocks everything within 8 blocks back
     * without damage. It then grants effects lasting Integer.MAX_VALUE ticks with hidden
     * particles: Architect gets strength and speed at amplifier 0; Creative gets resistance and
     * strength at amplifier 1, plus the shield.
     */
    private void phaseBurst(ServerLevel level) {
        Phase target = pendingPhase != null ? pendingPhase : getPhase();
        pendingPhase = null;
        setPhase(target);
        pulse(3);

        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.5F, 0.6F);
        level.playSound(null, blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.HOSTILE, 2F,
                target == Phase.CREATIVE ? 1.2F : 0.9F);
        level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1.0, getZ(), 2, 0.2, 0.2, 0.2, 0);
        Vec3 ground = moveAnchor != null ? moveAnchor : position();
        nfx().ring(ground, 0.5F, 16F, 10,
                target == Phase.ARCHITECT ? Blocks.REDSTONE_BLOCK.defaultBlockState() : NotchFx.GOLD, 0.6F);
        nfx().ring(ground, 0.5F, 12F, 14, NotchFx.WHITE, 0.3F);
        nfx().cracks(ground, 16, 3.0, 9.0, 60);
        nfx().sparks(position().add(0, 1.2, 0), 40, 6.0, 14);
        nfx().slashArc(chest(), getYRot(), 0F, 3.2F, -90F, 270F, 5, 8, 1.0F);
        effects.add(new Ripple(ground, 8, 0.4F));

        for (LivingEntity victim : victims(getBoundingBox().inflate(8.0))) {
            Vec3 away = horizontal(victim.position().subtract(position()));
            knock(victim, away.lengthSqr() < 1.0E-4 ? forward() : away, 2.2, 0.55);
        }

        String notice = target == Phase.ARCHITECT ? "message.legendarybosses.notch.phase_architect"
                : "message.legendarybosses.notch.phase_creative";
        for (ServerPlayer watcher : getBossBarPlayers()) {
            watcher.sendSystemMessage(Component.translatable(notice));
        }

        if (target == Phase.ARCHITECT) {
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, Integer.MAX_VALUE, 0, false, false));
            addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, Integer.MAX_VALUE, 0, false, false));
        } else if (target == Phase.CREATIVE) {
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, Integer.MAX_VALUE, 1, false, false));
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, Integer.MAX_VALUE, 1, false, false));
            // Passive throws restart from a full interval.
            hotbarShotTimer = HOTBAR_SHOT_INTERVAL;
            startCreativeShield(level);
        }
    }

    /**
     * Starts the shield at full length and refreshes the bar name so it shows.
     */
    private void startCreativeShield(ServerLevel level) {
        this.creativeShieldTicks = CREATIVE_SHIELD_TICKS;
        refreshBossBarName();
        level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.5f, 1.2f);
        level.playSound(null, blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.HOSTILE, 2.0f, 0.8f);
        nfx().sparks(chest(), 30, 3.0, 16);
        for (ServerPlayer player : this.getBossBarPlayers()) {
            player.sendSystemMessage(Component.translatable("message.legendarybosses.notch.invulnerable_start")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        }
    }

    /**
     * Counts the shield down by one per tick. The name is refreshed every 20 ticks so the shown
     * seconds change once per second, and the orbiting particles spawn on even ticks.
     */
    private void tickCreativeShield(ServerLevel level) {
        if (creativeShieldTicks <= 0) return;
        creativeShieldTicks--;
        if (creativeShieldTicks % 2 == 0) {
            Vec3 c = chest();
            double spin = tickCount * 0.15;
            for (int i = 0; i < 6; i++) {
                double a = spin + i * Math.PI / 3.0;
                double y = Math.sin(spin * 0.7 + i) * 1.1;
                // points on a sphere of radius 1.6 around the chest
                double r = Math.sqrt(Math.max(0.0, 1.6 * 1.6 - y * y));
                level.sendParticles(i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.WAX_ON,
                        c.x + Math.cos(a) * r, c.y + y, c.z + Math.sin(a) * r,
                        1, 0, 0, 0, 0);
            }
        }
        if (creativeShieldTicks % 20 == 0) refreshBossBarName();
        // Only a countdown to exactly 0 here plays the end sound and message; setting the field to
        // 0 elsewhere, as tickBroken does, skips them.
        if (creativeShieldTicks == 0) {
            refreshBossBarName();
            level.playSound(null, blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2.0f, 0.6f);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2.0f, 1.0f);
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1.2, getZ(), 60, 0.8, 0.9, 0.8, 0.15);
            nfx().sparks(chest(), 40, 4.0, 14);
            for (ServerPlayer player : this.getBossBarPlayers()) {
                player.sendSystemMessage(Component.translatable("message.legendarybosses.notch.invulnerable_end")
                        .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));
            }
        }
    }

    /**
     * Shows the deflection 1.4 blocks from the chest toward the hitting entity's mid-body, the
     * projectile when there is one. A player source also gets the remaining seconds in the action
     * bar.
     */
    private void deflectHit(ServerLevel level, DamageSource source) {
        Entity attacker = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
        Vec3 at = attacker != null
                ? chest().add(attacker.position().add(0, attacker.getBbHeight() * 0.5, 0).subtract(chest()).normalize().scale(1.4))
                : chest();
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 12, 0.15, 0.15, 0.15, 0.25);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 6, 0.1, 0.1, 0.1, 0.08);
        level.playSound(null, BlockPos.containing(at), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.6f, 1.8f);
        if (source.getEntity() instanceof ServerPlayer player) {
            player.displayClientMessage(
                    Component.translatable("message.legendarybosses.notch.invulnerable_hit",
                                    Mth.ceil(creativeShieldTicks / 20.0f))
                            .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * Ordinary deaths are held at 1 health and turned into the DEATH cinematic once; further
     * lethal hits during it only reset the health. Unstoppable sources, non-server levels and the
     * call from deathClimax (finishingDeath set) go straight to super.die.
     */
    @Override
    public void die(DamageSource source) {
        // the real death is deferred until the death cinematic has played out
        if (level() instanceof ServerLevel level && (!finishingDeath) && !isUnstoppable(source)) {
            setHealth(1.0f);
            if (currentMove != Move.DEATH) {
                deathSource = source;
                // Credit goes to the player behind the source, otherwise to the last player who
                // hurt the boss.
                deathKiller = source.getEntity() instanceof Player p ? p : lastHurtByPlayer;
                beginDeathCinematic(level);
            }
            return;
        }
        super.die(source);
    }

    /**
     * Clears anything that could outlast the scene: the running move without its chain, a pending
     * phase, all effects and all scheduled displays.
     */
    private void beginDeathCinematic(ServerLevel level) {
        chainNext = null;
        if (currentMove != null) finishMove(level);
        chainNext = null;
        pendingPhase = null;
        for (Effect effect : effects) effect.discard();
        effects.clear();
        vfx().clear();
        startMove(Move.DEATH, getTarget());
    }

    /**
     * Timeline: recoil 1 to 10, drum at 20, halo at 28, blocks drawn in from 32 to 87, second line
     * at 60, slam at 92, dissolve at 104, title at 120, climax at 150. It returns false on every
     * tick, so the move ends with the real death in deathClimax.
     */
    private boolean tickDeathCinematic(ServerLevel level, int k) {
        int SLAM = 92;
        int DISSOLVE = 104;

        if (k == 0) {
            moveAnchor = onGround(level, position());
            this.cinemaYaw = getYRot();
            anim("death");
            cinema(true);
            setNoGravity(false);
            setPos(moveAnchor.x, moveAnchor.y, moveAnchor.z);
            pulse(3);
            level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1.2, getZ(), 1, 0, 0, 0, 0);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 3.0f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0f, 0.7f);
            nfx().sparks(chest(), 24, 3.0, 10);
            for (ServerPlayer player : this.getBossBarPlayers()) {
                player.sendSystemMessage(Component.translatable("message.legendarybosses.notch.death_line")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            }
        }

        float yaw = cinemaYaw;
        lockYaw(yaw);
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0.0f;

        Vec3 fwd = facing(yaw);

        if (k > 0 && k <= 10) {
            double u = k / 10.0;
            // Steps back up to 2.2 blocks with a sine ease, moving only onto a free spot.
            double dist = -2.2 * Mth.sin((float) (u * Math.PI * 0.5));
            Vec3 next = moveAnchor.add(fwd.scale(dist));
            Vec3 g = onGround(level, next);
            if (level.noCollision(this, this.getDimensions(this.getPose()).makeBoundingBox(g))) {
                setPos(g.x, g.y, g.z);
            }
            if (k >= 6) {
                Vec3 tip = onGround(level, position().add(fwd.scale(1.4)));
                groundBurst(level, tip, 3);
                level.sendParticles(ParticleTypes.CRIT, tip.x, tip.y + 0.2, tip.z, 4, 0.2, 0.1, 0.2, 0.2);
            }
        }

        if (k == 10) {
            pulse(1);
            Vec3 tip = onGround(level, position().add(fwd.scale(1.4)));
            nfx().cracks(tip, 9, 1.0, 3.0, 80);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2.0f, 0.6f);
        }

        Vec3 ground = onGround(level, position());
        // Within 13 to 27 only tick 20 meets this, so the drum plays once.
        if (k > 12 && k < 28 && (k % 8) == 4) {
            level.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), SoundSource.HOSTILE, 2.0f, 0.5f);
        }

        Vec3 tip = position().add(fwd.scale(0.3)).add(0, 3.9, 0);

        if (k == 28) {
            hotbarHalo(level, SLAM - 28);
            nfx().gridSigil(ground, 6.0f, (SLAM - 28) + 16, NotchFx.GOLD);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.5f, 0.6f);
        }

        if (k == 60) {
            for (ServerPlayer player : this.getBossBarPlayers()) {
                player.sendSystemMessage(Component.translatable("message.legendarybosses.notch.death_line2")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            }
        }

        // From 32 to 87, every other tick up to six of this boss's created blocks are taken back
        // and thrown into the point 3.9 above, along with display copies of two ground blocks 5 to
        // 14 blocks away.
        if (k >= 32 && k < SLAM - 4) {
            if (k % 2 == 0) {
                List<CreationBlocks.Taken> near = CreationBlocks.restoreSome(level, this.getUUID(), 6);
                for (CreationBlocks.Taken t : near) {
                    nfx().thrownBlock(t.state(), Vec3.atCenterOf(t.pos()), tip,
                            2.0, 12 + random.nextInt(8), 0.7f);
                }
                for (int i = 0; i < 2; i++) {
                    double a = random.nextDouble() * Math.PI * 2.0;
                    double d = 5.0 + random.nextDouble() * 9.0;
                    Vec3 g = onGround(level, ground.add(Math.cos(a) * d, 0, Math.sin(a) * d));
                    BlockState s = level.getBlockState(BlockPos.containing(g.x, g.y - 0.5, g.z));
                    if (!s.isAir() && s.getRenderShape() == RenderShape.MODEL) {
                        nfx().thrownBlock(s, g.add(0, -0.5, 0), tip,
                                3.0, 14 + random.nextInt(8), 0.5f);
                    }
                }
            }
            if (k % 3 == 0) {
                nfx().assemble(tip, 3, 1.6, 5);
                level.sendParticles(ParticleTypes.END_ROD, tip.x, tip.y, tip.z, 2, 0.3, 0.3, 0.3, 0.02);
            }
            if (k % 4 == 0) {
                level.playSound(null, BlockPos.containing(tip), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 2.5f, 0.5f + (k - 32) / 40.0f);
            }
        }

        if (k == SLAM - 6) {
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 3.0f, 0.5f);
        }
        if (k == SLAM) {
            pulse(3);
            level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1.0, getZ(), 2, 0.3, 0.3, 0.3, 0);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0f, 0.6f);
            level.playSound(null, blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.HOSTILE, 3.0f, 0.8f);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 3.0f, 0.6f);
            Vec3 hit = onGround(level, position().add(fwd.scale(2.0)));

            nfx().slashArc(chest(), yaw, 90.0f, 3.2f, 5.0f, 172.0f, 2, 8, 1.2f);
            nfx().ring(ground, 0.5f, 22.0f, 16, NotchFx.GOLD, 0.6f);
            nfx().ring(ground, 0.5f, 15.0f, 18, NotchFx.WHITE, 0.3f);
            nfx().cracks(hit, 14, 2.0, 6.0, 46);
            nfx().sparks(hit.add(0, 0.5, 0), 30, 4.0, 12);
            // Flower ring out to 16 blocks; the flowers wither about 48 ticks after it starts.
            effects.add(new Bloom(ground, 16, 48));

            // Every remaining created block is restored at the slam.
            CreationBlocks.restoreAll(level, this.getUUID());

            // Knock-back only; the slam deals no damage.
            for (LivingEntity e : victims(getBoundingBox().inflate(6.0))) {
                Vec3 out = horizontal(e.position().subtract(position()));
                knock(e, out, 0.9, 0.4);
            }
        }

        if (k == DISSOLVE) {
            setInvisible(true);
            dissolveBody(level, 30);
            Vec3 hand = position().add(right().scale(0.4)).add(fwd.scale(0.6)).add(0, 0.7, 0);
            nfx().crumble(hand, new BlockState[]{
                    NotchFx.GOLD,
                    Blocks.DIAMOND_BLOCK.defaultBlockState(),
                    Blocks.OAK_PLANKS.defaultBlockState()
            }, 18, 2.0, 26);
            level.playSound(null, blockPosition(), SoundEvents.ITEM_BREAK, SoundSource.HOSTILE, 2.0f, 0.6f);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2.5f, 0.8f);

            // A grass block display that bobs near the chest, then settles on the ground over 44
            // ticks.
            firstBlock(level, position().add(0, 1.2, 0), 44);
        }
        if (k > DISSOLVE && k < DISSOLVE + 34 && k % 3 == 0) {
            level.sendParticles(ParticleTypes.WAX_ON, getX(), getY() + 0.3 + (k - DISSOLVE) / 16.0, getZ(), 6, 0.4, 0.3, 0.4, 0.05);
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1.5f, 1.0f + (k - DISSOLVE) / 30.0f);
        }
        if (k == DISSOLVE + 16) {
            Component title = Component.literal("THE END").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
            Component sub = Component.translatable("title.legendarybosses.notch.end_subtitle")
                    .withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC);
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(48.0))) {
                p.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 30));
                p.connection.send(new ClientboundSetSubtitleTextPacket(sub));
                p.connection.send(new ClientboundSetTitleTextPacket(title));
            }
        }

        if (k == DEATH_CLIMAX_TICK) {
            deathClimax(level);
        }
        return false;
    }

    /**
     * The nine HOTBAR blocks start at their orbit slots and spiral out. Every 4 ticks a key puts
     * slot s at s*40 + t*6 degrees with radius 0.4 + 1.8t/16 (0.85, 1.3, 1.75), then 2.2 from t
     * 16. At hold + 1 they fly 10 blocks out and 2 up while shrinking away.
     */
    private void hotbarHalo(ServerLevel level, int hold) {
        Vec3 c = position().add(0, 4.6, 0);
        Vector3f f = DisplayFx.vec(facing(cinemaYaw));
        Vector3f rgt = new Vector3f(-f.z, 0, f.x);
        for (int s = 0; s < HOTBAR.length; s++) {
            Vec3 local = hotbarSlot(s).subtract(c);
            float size = 0.35f;
            DisplayFx.Handle h = vfx().block(HOTBAR[s], c,
                    DisplayFx.Pose.box(DisplayFx.vec(local), new Quaternionf(), new Vector3f(0.25f, 0.25f, 0.25f)));
            for (int t = 4; t <= hold; t += 4) {
                double ang = Math.toRadians(s * 40.0 + t * 6.0);
                float r = t < 16 ? 1.8f * t / 16.0f + 0.4f : 2.2f;
                Vector3f p = new Vector3f(f).mul((float) Math.cos(ang) * r).add(new Vector3f(rgt).mul((float) Math.sin(ang) * r));
                h.key(t - 3,
                        DisplayFx.Pose.box(p, new Quaternionf().rotateY((float) ang), new Vector3f(size, size, size)),
                        4);
            }
            double ang = Math.toRadians(s * 40.0 + hold * 6.0);
            Vector3f burst = new Vector3f(f).mul((float) Math.cos(ang) * 10.0f).add(new Vector3f(rgt).mul((float) Math.sin(ang) * 10.0f)).add(0, 2.0f, 0);
            h.key(hold + 1,
                    DisplayFx.Pose.box(burst, new Quaternionf().rotateXYZ(3f, 2f, 1f), new Vector3f()),
                    12).life(hold + 14);
        }
    }

    /**
     * Grass display that appears at half size, bobs and spins in 6-tick keys, then drops by drop
     * to the ground between life - 12 and life - 5; the place sound and particles come from a
     * Later queued at life - 7.
     */
    private void firstBlock(ServerLevel level, Vec3 at, int life) {
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        float s = 0.5f;
        DisplayFx.Handle h = vfx().block(grass, at, DisplayFx.Pose.box(new Vector3f(), new Quaternionf(), new Vector3f()))
                .key(2, DisplayFx.Pose.box(new Vector3f(0, 0.2f, 0), new Quaternionf().rotateY(0.3f), new Vector3f(s, s, s)), 8);
        for (int k = 12; k < life - 12; k += 6) {
            h.key(k, DisplayFx.Pose.box(new Vector3f(0, 0.2f + 0.1f * Mth.sin(k * 0.2f), 0),
                            new Quaternionf().rotateY(0.3f + k * 0.12f).rotateX(0.35f), new Vector3f(s, s, s)),
                    6);
        }
        double drop = at.y - groundY(level, at.x, at.z, at.y);
        h.key(life - 12, DisplayFx.Pose.box(new Vector3f(0, (float) -drop + s / 2f, 0), new Quaternionf().rotateY(0.3f + life * 0.12f), new Vector3f(s, s, s)), 5)
                .key(life - 5, DisplayFx.Pose.box(new Vector3f(0, (float) -drop, 0), new Quaternionf(), new Vector3f()), 5)
                .life(life);
        later(life - 7, () -> {
            level.playSound(null, BlockPos.containing(at), SoundEvents.GRASS_PLACE, SoundSource.HOSTILE, 2.0f, 0.8f);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, grass), at.x, at.y - drop + 0.2, at.z, 16, 0.2, 0.1, 0.2, 0.1);
        });
    }

    /**
     * Real death. It restores created blocks and awards the slayer advancement to boss-bar
     * players. The recorded killer is credited by making it the last player to hurt the boss for
     * 100 ticks and using a player-attack source; then health goes to 0 and die runs with
     * finishingDeath set.
     */
    private void deathClimax(ServerLevel level) {
        cinema(false);
        CreationBlocks.restoreAll(level, this.getUUID());

        AdvancementHolder slayer =
                level.getServer().getAdvancements().get(SLAYER_ADVANCEMENT);
        for (ServerPlayer player : this.getBossBarPlayers()) {
            player.sendSystemMessage(Component.translatable("message.legendarybosses.notch.defeated")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            if (slayer != null) {
                player.getAdvancements().award(slayer, "slay_notch");
            }
        }
        level.playSound(null, blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.HOSTILE, 2.0f, 1.2f);
        this.setInvisible(true);
        this.finishingDeath = true;
        DamageSource source;
        if (deathKiller != null) {
            this.lastHurtByPlayer = deathKiller;
            this.lastHurtByPlayerTime = 100;
            source = this.damageSources().playerAttack(deathKiller);
        } else {
            source = deathSource != null ? deathSource : this.damageSources().generic();
        }
        this.setHealth(0.0f);
        this.die(source);
    }

    /**
     * On any removal the boss's created blocks are restored and its effects and displays cleared,
     * so nothing it placed or scheduled keeps running after it.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        if (level() instanceof ServerLevel serverLevel) {
            CreationBlocks.restoreAll(serverLevel, getUUID());
            for (Effect effect : effects) effect.discard();
            effects.clear();
            if (fx != null) {
                fx.clear();
            }
        }
        super.remove(reason);
    }

    /**
     * Ticks a copy of the list, so effects can add new ones (a TntBlast from BlockImpact, a Later
     * from PillarLine) without breaking iteration; additions first tick on the next call. Age
     * rises after each tick, and finished effects are discarded and removed.
     */
    private void tickEffects(ServerLevel level) {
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

    /** A block that lands after a delay: damages and knocks back entities nearby, optionally placing itself. */
    private final class BlockImpact extends Effect {
        private final Vec3 ground;
        private final BlockState block;
        private final int delay;
        private final boolean place;

        BlockImpact(Vec3 ground, BlockState block, int delay, boolean place) {
            this.ground = ground;
            this.block = block;
            this.delay = delay;
            this.place = place;
        }

        @Override
        boolean tick(ServerLevel level) {
            // Waits until age reaches the flight delay, then resolves in a single tick.
            if (age < delay) return false;

            BlockPos pos = BlockPos.containing(ground.x, ground.y + 0.1, ground.z);
            // TNT never lands: it explodes on the spot.
            if (block.is(Blocks.TNT)) {
                // With a fuse of 0 the blast resolves on its first tick, radius 2.6 at 1x.
                effects.add(new TntBlast(ground.add(0, 0.5, 0), 0, 2.6, 1.0F));
                return true;
            }

            level.playSound(null, pos, block.getSoundType().getPlaceSound(),
                    SoundSource.HOSTILE, 1.6F, 0.6F);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, block),
                    ground.x, ground.y + 0.3, ground.z, 20, 0.4, 0.2, 0.4, 0.15);

            // Hits within 1.6 blocks across and 2 up or down: 1x for throws that place blocks,
            // 0.7x for passive throws.
            for (LivingEntity victim : victims(new AABB(ground, ground).inflate(1.6, 2.0, 1.6))) {
                if (strike(victim, place ? 1.0F : 0.7F)) {
                    Vec3 away = horizontal(victim.position().subtract(ground));
                    knock(victim, away.lengthSqr() < 1.0E-4 ? forward() : away, 0.6, 0.45);
                }
            }
            if (place) {
                // Crafting tables are placed as oak planks.
                create(level, pos,
                        block.is(Blocks.CRAFTING_TABLE) ? Blocks.OAK_PLANKS.defaultBlockState() : block,
                        100 + random.nextInt(40), false);
            }
            return true;
        }
    }

    /** A line of pillars that advances one block per tick, steering toward the hunted target. */
    private final class PillarLine extends Effect {
        /**
         * Number of steps before the line ends, one block per step.
         */
        private final int length;
        /**
         * Target to steer toward, or null for a straight line.
         */
        private final LivingEntity hunt;
        /**
         * Ids already hit, so each victim is struck at most once per line.
         */
        private final Set<Integer> hit = new HashSet<>();
        private Vec3 dir; // horizontal
        private Vec3 head;
        /**
         * Ground height at the previous step, used to spot walls and as the search height.
         */
        private double refY;

        PillarLine(Vec3 origin, Vec3 dir, int length, LivingEntity hunt) {
            this.dir = dir.normalize();
            this.length = length;
            this.hunt = hunt;
            this.head = origin;
            this.refY = origin.y;
        }

        @Override
        boolean tick(ServerLevel level) {
            if (age >= length) return true;

            // From step 3, the heading turns 15% of the way toward the target each tick while the
            // target is more than 1 block away.
            if (hunt != null && hunt.isAlive() && age > 2) {
                Vec3 want = horizontal(hunt.position().subtract(head));
                if (want.lengthSqr() > 1.0) {
                    this.dir = dir.add(want.normalize().subtract(dir).scale(0.15)).normalize();
                }
            }
            head = head.add(dir);

            double gy = groundY(level, head.x, head.z, refY);
            if (gy - refY > 2.5) return true; // wall in front: stop the line
            refY = gy;

            Vec3 g = new Vec3(head.x, gy, head.z);
            // Pillars are 2 or 3 blocks tall; every fourth step uses the accent block.
            int h = 2 + random.nextInt(2);
            BlockState state = age % 4 == 3 ? accentBlock() : wallBlock();

            nfx().column(g, 1.2F, h + 0.6F, state, 2, 3, 3);
            groundBurst(level, g, 2);
            if (age % 2 == 0) {
                level.playSound(null, BlockPos.containing(g),
                        SoundEvents.STONE_PLACE, SoundSource.HOSTILE, 1.4F, 0.6F);
            }

            // Victims in a 2 x 2 box from half a block below to 2.5 above the step take 1.1x and
            // are thrown up.
            for (LivingEntity victim : victims(new AABB(g.x - 1, gy - 0.5, g.z - 1, g.x + 1, gy + 2.5, g.z + 1))) {
                if (hit.add(victim.getId()) && strike(victim, 1.1F)) {
                    victim.setDeltaMovement(victim.getDeltaMovement().x * 0.3, 0.95,
                            victim.getDeltaMovement().z * 0.3);
                    victim.hurtMarked = true;
                }
            }

            // Place the real blocks a few ticks later; they expire after a while.
            BlockPos base = BlockPos.containing(g.x, gy + 0.1, g.z);
            // Real blocks go up 3 ticks later from the base, stopping at the first spot that
            // refuses; each lasts 70 to 89 ticks.
            later(3, () -> {
                for (int y = 0; y < h; y++) {
                    if (!create(level, base.above(y), state, 70 + random.nextInt(20), false)) break;
                }
            });
            return false;
        }
    }

    /** An expanding ring that heaves the surface blocks and knocks up grounded entities it passes. */
    private final class Ripple extends Effect {
        private final Vec3 center;
        private final int max;
        private final float multiplier;
        private final Set<Integer> hit = new HashSet<>();

        Ripple(Vec3 center, int max, float multiplier) {
            this.center = center;
            this.max = max;
            this.multiplier = multiplier;
        }

        @Override
        boolean tick(ServerLevel level) {
            // Radius is age + 1, so a Ripple with max 7 covers radii 1 to 7 and ends on its eighth
            // pass.
            int r = age + 1;
            if (r > max) return true;

            Set<BlockPos> done = new HashSet<>();
            // About 7 sample points per block of radius, at least 8 (radius 5 gives 35); repeated
            // block columns are skipped.
            int points = Math.max(8, r * 7);
            for (int i = 0; i < points; i++) {
                double a = i * Math.PI * 2 / points;
                double x = center.x + Math.cos(a) * r;
                double z = center.z + Math.sin(a) * r;
                double gy = groundY(level, x, z, center.y);
                BlockPos top = BlockPos.containing(x, gy - 0.5, z);
                if (!done.add(top)) continue;

                BlockState state = level.getBlockState(top);
                if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) continue;

                // Briefly lift and tilt a display copy of the surface block.
                Vec3 c = Vec3.atCenterOf(top);
                Quaternionf tilt = new Quaternionf().rotateY((float) -a).rotateZ((float) Math.toRadians(-14));
                Quaternionf none = new Quaternionf();
                float lift = 0.80F + random.nextFloat() * 0.40F;
                vfx().block(state, c, DisplayFx.Pose.box(new Vector3f(0, 0.01F, 0), none, new Vector3f(1.01F)))
                        .key(1, DisplayFx.Pose.box(new Vector3f(0, lift, 0), tilt, new Vector3f(1.01F)), 2)
                        .key(3, DisplayFx.Pose.box(new Vector3f(0, 0.01F, 0), none, new Vector3f(1.01F)), 3)
                        .life(7);
            }
            if (r % 2 == 0) {
                level.playSound(null, BlockPos.containing(center),
                        SoundEvents.STONE_STEP, SoundSource.HOSTILE, 2.0F, 0.5F);
            }

            // A multiplier of 0 makes the ripple purely visual.
            if (multiplier > 0) {
                for (LivingEntity victim : victims(new AABB(center, center).inflate(r + 1.0, 2.5, r + 1.0))) {
                    double d = horizontal(victim.position().subtract(center)).length();
                    // Struck when within 0.9 of the ring, on the ground, and not yet hit by this
                    // ripple.
                    if (Math.abs(d - r) < 0.9 && victim.onGround() && hit.add(victim.getId())
                            && strike(victim, multiplier)) {
                        Vec3 away = horizontal(victim.position().subtract(center));
                        knock(victim, away.lengthSqr() < 1.0E-4 ? forward() : away, 0.6, 0.85);
                    }
                }
            }
            return false;
        }
    }

    /** An expanding ring of flower displays that grow and then wither away. */
    private final class Bloom extends Effect {
        private final Vec3 center;
        private final int max;
        private final int until;

        Bloom(Vec3 center, int max, int until) {
            this.center = center;
            this.max = max;
            this.until = until;
        }

        @Override
        boolean tick(ServerLevel level) {
            // Grows one block of radius per pass up to max.
            int r = age + 1;
            if (r > max) return true;

            BlockState[] flowers = {
                    Blocks.POPPY.defaultBlockState(), Blocks.DANDELION.defaultBlockState(),
                    Blocks.CORNFLOWER.defaultBlockState(), Blocks.OXEYE_DAISY.defaultBlockState(),
                    Blocks.AZURE_BLUET.defaultBlockState(), Blocks.ALLIUM.defaultBlockState(),
                    Blocks.SHORT_GRASS.defaultBlockState(), Blocks.SHORT_GRASS.defaultBlockState()};
            // Points grow with the radius, at least 6 and 2.5 per block; flowers only go on a
            // non-air block with air above it.
            int points = Math.max(6, (int) (r * 2.5F));
            // Later flowers get shorter lives so they wither near the same moment. With until 48,
            // a flower placed at age 10 lives 38 ticks, and never fewer than 10.
            int life = Math.max(10, until - age);
            for (int i = 0; i < points; i++) {
                double a = (i + random.nextDouble() * 0.5) * Math.PI * 2 / points;
                double d = r - 0.5 + random.nextDouble();
                double x = center.x + Math.cos(a) * d;
                double z = center.z + Math.sin(a) * d;
                double gy = groundY(level, x, z, center.y);

                BlockState below = level.getBlockState(BlockPos.containing(x, gy - 0.5, z));
                if (below.isAir() || !level.getBlockState(BlockPos.containing(x, gy + 0.5, z)).isAir()) {
                    continue;
                }

                Vec3 at = new Vec3(x, gy, z);
                Quaternionf rot = new Quaternionf().rotateY(random.nextFloat() * 6.28F);
                float s = 0.8F + random.nextFloat() * 0.3F;
                vfx().block(flowers[random.nextInt(flowers.length)], at,
                                DisplayFx.Pose.box(new Vector3f(), rot, new Vector3f()))
                        .key(1, DisplayFx.Pose.box(new Vector3f(0, s * 0.55F, 0), rot, new Vector3f(s * 1.1F)), 3)
                        .key(4, DisplayFx.Pose.box(new Vector3f(0, s * 0.5F, 0), rot, new Vector3f(s)), 3)
                        .key(life - 6, DisplayFx.Pose.box(new Vector3f(), rot, new Vector3f()), 6)
                        .life(life);
            }

            if (r % 3 == 0) {
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, center.x, center.y + 0.3, center.z,
                        r * 3, r * 0.7, 0.1, r * 0.7, 0);
                level.playSound(null, BlockPos.containing(center), SoundEvents.AZALEA_PLACE,
                        SoundSource.HOSTILE, 1.5F, 0.8F + r / 20.0F);
            }
            return false;
        }
    }

    /** TNT that explodes after its fuse, damaging entities within the radius. */
    private final class TntBlast extends Effect {
        private final Vec3 at;
        private final int fuse;
        private final double radius;
        private final float multiplier;

        TntBlast(Vec3 at, int fuse, double radius, float multiplier) {
            this.at = at;
            this.fuse = fuse;
            this.radius = radius;
            this.multiplier = multiplier;
        }

        @Override
        boolean tick(ServerLevel level) {
            // While the fuse burns, a smoke puff rises every fourth tick.
            if (age < fuse) {
                if (age % 4 == 0) {
                    // Smoke puffs while the fuse burns.
                    level.sendParticles(ParticleTypes.SMOKE, at.x, at.y + 0.6, at.z, 1, 0, 0, 0, 0);
                }
                return false;
            }

            level.playSound(null, BlockPos.containing(at), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 1.6F, 0.9F + random.nextFloat() * 0.2F);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            nfx().ring(new Vec3(at.x, at.y - 0.5, at.z), 0.3F, (float) radius + 0.5F, 4,
                    NotchFx.WHITE, 0.25F);
            for (LivingEntity victim : victims(new AABB(at, at).inflate(radius + 0.5))) {
                Vec3 body = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
                // The test uses distance from the blast to the victim's mid-body, so the box's
                // corners beyond the radius are ignored. Damage is attack times multiplier from an
                // explosion source caused by the boss.
                if (body.distanceTo(at) <= radius
                        && victim.hurt(damageSources().explosion(NotchEntity.this, NotchEntity.this),
                        (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier)) {
                    Vec3 away = horizontal(victim.position().subtract(at));
                    knock(victim, away.lengthSqr() < 1.0E-4 ? forward() : away, 1.0, 0.6);
                }
            }
            return true;
        }
    }

    /**
     * Unit horizontal vector for a yaw in degrees, in Minecraft's convention: 0 is +Z, 90 is -X.
     */
    private static Vec3 facing(double yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    private Vec3 forward() {
        return facing(getYRot());
    }

    /**
     * Facing turned 90 degrees as (-z, 0, x): facing +Z gives -X.
     */
    private Vec3 right() {
        Vec3 forward = forward();
        return new Vec3(-forward.z, 0, forward.x);
    }

    private static Vec3 horizontal(Vec3 v) {
        return new Vec3(v.x, 0, v.z);
    }

    /**
     * Turns yaw, body and head toward the target. atan2(dz, dx) - 90 inverts facing(): a target
     * straight along +Z gives yaw 0.
     */
    private void faceTowards(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
        getLookControl().setLookAt(target, 30.0F, 30.0F);
    }

    /**
     * Sets velocity along the facing at the given speed with a small 0.1 hop.
     */
    private void lunge(double speed) {
        Vec3 forward = forward();
        setDeltaMovement(forward.x * speed, 0.1, forward.z * speed);
        hasImpulse = true;
    }

    /** Smoothed per-tick movement of the target; jumps of more than two blocks count as standing still. */
    private void trackTargetVelocity(LivingEntity target) {
        Vec3 now = target.position();
        if (lastTargetPos != null) {
            Vec3 delta = now.subtract(lastTargetPos);
            if (delta.lengthSqr() > 4.0) {
                delta = Vec3.ZERO;
            }
            targetVelocity = targetVelocity.scale(0.6).add(delta.scale(0.4));
        }
        lastTargetPos = now;
    }

    /**
     * Living, non-spectating entities in the box other than this boss or any other NotchEntity.
     */
    private List<LivingEntity> victims(AABB area) {
        return level().getEntitiesOfClass(LivingEntity.class, area,
                e -> e != this && e.isAlive() && !e.isSpectator() && !(e instanceof NotchEntity));
    }

    /**
     * Damage is the current attack attribute times the multiplier, as a mob attack. Only hits that
     * land are reported to CombatFlow and return true, so callers add knock-back or effects only
     * then.
     */
    private boolean strike(LivingEntity victim, float multiplier) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier;
        boolean hurt = victim.hurt(damageSources().mobAttack(this), damage);
        if (hurt) {
            flow.hit(victim);
        }
        return hurt;
    }

    /**
     * Replaces the victim's velocity: the horizontal part is normalised to strength and the
     * vertical part set to lift; a near-zero direction gives a pure lift.
     */
    private void knock(LivingEntity victim, Vec3 direction, double strength, double lift) {
        Vec3 push = horizontal(direction);
        push = push.lengthSqr() < 1.0E-4 ? Vec3.ZERO : push.normalize().scale(strength);
        victim.setDeltaMovement(push.x, lift, push.z);
        victim.hurtMarked = true;
    }

    /** Strikes every entity in the cone ahead; returns the ones struck. */
    private List<LivingEntity> coneStrike(double range, double halfAngleDeg, float multiplier,
                                          double knockback, double lift) {
        // Cone test: within range plus half the victim's width, and either closer than 0.8 or
        // inside the half-angle, meaning a dot with the facing of at least cos(half-angle), about
        // 0.26 for 75 degrees.
        Vec3 forward = forward();
        double minDot = Math.cos(Math.toRadians(halfAngleDeg));
        List<LivingEntity> hurt = new ArrayList<>();
        for (LivingEntity victim : victims(getBoundingBox().inflate(range, 2.5, range))) {
            Vec3 to = horizontal(victim.position().subtract(position()));
            double dist = to.length();
            if (dist > range + victim.getBbWidth() * 0.5) continue;
            if (dist > 0.8 && to.normalize().dot(forward) < minDot) continue;

            if (strike(victim, multiplier)) {
                // Knocked away from the boss, or along the facing for a victim on its centre.
                knock(victim, dist > 1.0E-3 ? to : forward, knockback, lift);
                hurt.add(victim);
            }
        }
        return hurt;
    }

    /** Sends forced particles to every player within 64 blocks of the spot. */
    private static void tellParticles(ServerLevel level, ParticleOptions particle, double x, double y, double z,
                                      int count, double dx, double dy, double dz, double speed) {
        // Forced particles, sent one player at a time and only within 64 blocks.
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(x, y, z) < 64 * 64) {
                level.sendParticles(p, particle, true, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    /**
     * Top of the first solid block at or below {@code y} in the column (x,z), scanning down {@code depth} blocks,
     * or {@link Double#NaN} when there is none.
     */
    private static double floorBelow(ServerLevel level, double x, double y, double z, int depth) {
        // Scans depth + 1 blocks from floor(y) down: y 70.4 with depth 8 checks 70 to 62.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int start = Mth.floor(y);
        for (int by = start; by >= start - depth; by--) {
            cursor.set(Mth.floor(x), by, Mth.floor(z));
            if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) {
                return by + 1.0;
            }
        }
        return Double.NaN;
    }

    /**
     * Two triggers: inside a wall for 6 ticks, or idle for 30 ticks while the target is over 40
     * blocks away horizontally or 12 vertically. A wall case that is not also lost first tries
     * climbing up to 12 blocks; otherwise, with a target, the boss blinks next to it.
     */
    private void tickStuckWatch(ServerLevel level, LivingEntity target) {
        // Cinematic moves are never interrupted.
        if (currentMove != null && currentMove.cinematic()) {
            stuckTicks = 0;
            return;
        }

        // Stuck means inside a wall, or idle while the target is far away horizontally or vertically.
        boolean inWall = isInWall();
        boolean lost = currentMove == null && target != null && target.isAlive()
                && (horizontal(target.position().subtract(position())).length() > 40.0
                || Math.abs(target.getY() - getY()) > 12.0);

        stuckTicks = (inWall || lost) ? stuckTicks + 1 : 0;
        if (stuckTicks < (inWall ? 6 : 30)) return;
        stuckTicks = 0;

        // Try to climb out of the wall first.
        if (inWall && !lost) {
            for (int dy = 1; dy <= 12; dy++) {
                if (level.noCollision(this, getBoundingBox().move(0, dy, 0))) {
                    teleportTo(getX(), getY() + dy, getZ());
                    return;
                }
            }
        }
        if (target != null) {
            rescueBlink(level, target);
        }
    }

    /** Teleports onto a free spot 3 to 5 blocks away from the target and turns to face it. */
    private void rescueBlink(ServerLevel level, LivingEntity target) {
        // Up to 12 random tries on a ring 3 to 5 blocks around the target. Each needs a floor
        // within 9 blocks down from 2 above the target's feet and a free box; if all fail the boss
        // stays put and the watch tries again after its delay.
        for (int i = 0; i < 12; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double d = 3.0 + random.nextDouble() * 2.0;
            double x = target.getX() + Math.cos(a) * d;
            double z = target.getZ() + Math.sin(a) * d;

            double floor = floorBelow(level, x, target.getY() + 2.0, z, 8);
            if (Double.isNaN(floor)) continue;
            // In Creative the boss arrives hovering 2 above the floor.
            double y = floor + (creative() ? 2.0 : 0.0);

            AABB box = getDimensions(getPose()).makeBoundingBox(new Vec3(x, y, z));
            if (level.noCollision(this, box)) {
                nfx().sparks(position().add(0, 1.0, 0), 16, 2.0, 8);
                teleportTo(x, y, z);
                setDeltaMovement(Vec3.ZERO);
                getNavigation().stop();

                nfx().assemble(position().add(0, 1.0, 0), 16, 2.5, 6);
                level.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.HOSTILE, 1.2F, 1.6F);

                faceTowards(target);
                return;
            }
        }
    }

    /**
     * Top of the first solid block with open space above it, scanning down from three blocks above {@code refY};
     * {@code refY} when none is found.
     */
    private double groundY(ServerLevel level, double x, double z, double refY) {
        // Scans 13 blocks from 3 above refY downward. A solid block counts only if the block above
        // it was not solid, except at the top of the scan, where above is taken as open. refY 64.5
        // scans 67 to 55, and standing on a block at 63 gives 64.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int top = Mth.floor(refY) + 3;
        boolean aboveOpen = true;
        for (int y = top; y >= top - 12; y--) {
            cursor.set(Mth.floor(x), y, Mth.floor(z));
            boolean solid = !level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty();
            if (solid && aboveOpen) return y + 1.0;
            aboveOpen = !solid;
        }
        return refY;
    }

    /**
     * Checks in order: self-damage, cinematic immunity, the Creative shield, guard, the random
     * projectile block, then the execution finisher or the 1.5x broken bonus before the normal
     * hurt. Unstoppable sources skip the cinematic immunity, the shield, the projectile block and
     * the finisher check.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.getEntity() == this) return false;
        boolean bypass = isUnstoppable(source);
        // Cinematic moves ignore all damage unless it is unstoppable.
        if (currentMove != null && currentMove.cinematic() && !bypass) return false;

        // Stage 1: creative shield. The Herobrine's Eye charm shortens it.
        if (creativeShieldTicks > 0 && !bypass) {
            // Deflections run at most once per 10 ticks: invulnerableTime is set to 20 and only
            // hits at 10 or less get through to this branch. Every hit, deflected or not, is
            // refused.
            if (level() instanceof ServerLevel server && invulnerableTime <= 10) {
                invulnerableTime = 20;
                if (source.getEntity() instanceof ServerPlayer player
                        && Counters.charm(player, LegendCharmItem.Kind.HEROBRINE_EYE)) {
                    // Each qualifying charm hit removes 3 seconds but leaves at least 1 tick, so
                    // the normal countdown still ends the shield.
                    creativeShieldTicks = Math.max(1, creativeShieldTicks - EYE_SHIELD_CUT);
                    refreshBossBarName();
                    Counters.show(player, "herobrine_eye", ChatFormatting.AQUA);
                }
                deflectHit(server, source);
            }
            return false;
        }

        // Stage 2: guard.
        if (guardBlocks(source)) return false;

        // Projectiles are sometimes stopped by a freshly placed wall block.
        if (level() instanceof ServerLevel server && source.getDirectEntity() instanceof Projectile projectile
                && !bypass && random.nextFloat() < PROJECTILE_BLOCK_CHANCE) {
            placeShotBlocker(server, projectile.position());
            return false;
        }

        // A finisher can exist only for non-unstoppable hits; execution decides from the source,
        // whether the boss is broken, and the move tick.
        Player finisher = bypass ? null : execution.finisher(source, currentMove == Move.BROKEN, moveTick);
        if (finisher != null) {
            amount = execution.finishingDamage(amount);
        } else if (currentMove == Move.BROKEN || currentMove == Move.EXECUTED) {
            amount *= 1.5F;
        }
        boolean hurt = super.hurt(source, amount);

        // A finishing hit while broken starts the execution.
        if (hurt && finisher != null && currentMove == Move.BROKEN && !isDeadOrDying()
                && level() instanceof ServerLevel server) {
            // Ends BROKEN and starts EXECUTED for the finishing player, unless the hit left the
            // boss dying.
            finishMove(server);
            execution.begin(finisher);
            startMove(Move.EXECUTED, getTarget());
        }
        return hurt;
    }

    /** Guard hits spark and, with extras, pop a wall block at the hit point. */
    @Override
    protected void playGuardFx(ServerLevel level, Vec3 at, boolean extras) {
        // Sparks on every guard hit.
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 6, 0.15, 0.15, 0.15, 0.2);
        if (extras) placeShotBlocker(level, at);
    }

    /**
     * Display-only wall block that pops to 0.9 size and shrinks away within 15 ticks; no real
     * block is placed.
     */
    private void placeShotBlocker(ServerLevel level, Vec3 at) {
        Quaternionf none = new Quaternionf();
        vfx().block(wallBlock(), at, DisplayFx.Pose.box(new Vector3f(), none, new Vector3f()))
                .key(1, DisplayFx.Pose.box(new Vector3f(), none, new Vector3f(0.9F)), 2)
                .key(10, DisplayFx.Pose.box(new Vector3f(), none, new Vector3f()), 4).life(15);
        level.playSound(null, net.minecraft.core.BlockPos.containing(at), SoundEvents.STONE_PLACE,
                SoundSource.HOSTILE, 1.2F, 1.0F);
    }

    /** Punishes a target that keeps hovering in the air without falling. */
    private void tickFlightWatch(ServerPlayer target) {
        // Hovering means off the ground, out of water and lava, not climbing, not riding, and
        // neither slow-falling nor levitating.
        boolean airborne = !target.onGround() && !target.isInWater() && !target.isInLava()
                && !target.onClimbable() && target.getVehicle() == null
                && !target.hasEffect(MobEffects.SLOW_FALLING) && !target.hasEffect(MobEffects.LEVITATION);
        // During any move but PICK_BLOCK and HOTBAR_VOLLEY, air time is put down to the boss and
        // not counted.
        boolean launchedByUs = currentMove != null
                && currentMove != Move.PICK_BLOCK && currentMove != Move.HOTBAR_VOLLEY;
        // A tick with fall distance over 0.05 resets the count, so only a hover that never
        // descends reaches 30.
        if (airborne && !launchedByUs && target.fallDistance <= 0.05F) flightSuspicionTicks++;
        else flightSuspicionTicks = 0;
        if (flightSuspicionTicks >= FLIGHT_SUSPICION_THRESHOLD && flightAbilityCooldown <= 0) {
            flightSuspicionTicks = 0;
            flightAbilityCooldown = FLIGHT_ABILITY_COOLDOWN;
            punishFlight(target);
        }
    }

    /** Punishes a target wielding infinity gear. */
    private void tickGearWatch(ServerPlayer target) {
        // The check is skipped while the cooldown runs; aiStep counts the cooldown down.
        if (gearAbilityCooldown > 0) return;
        if (AvaritiaCompat.isWieldingInfinityGear(target)) {
            gearAbilityCooldown = GEAR_ABILITY_COOLDOWN;
            punishInfinityGear(target);
        }
    }

    /**
     * Turns off flight if active and drives the player down at 1.4 blocks per tick. It then clears
     * fall distance and applies GROUNDED with no end, plus a second effect for 100 ticks at
     * amplifier 1.
     */
    private void punishFlight(ServerPlayer target) {
        if (!(level() instanceof ServerLevel server)) return;
        anim("place");
        server.playSound(null, target.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.0F, 1.2F);
        nfx().popBlock(target.blockPosition().above(2), wallBlock());
        target.sendSystemMessage(Component.translatable("message.legendarybosses.notch.no_fly." + random.nextInt(TAUNT_LINE_COUNT)));
        if (target.getAbilities().flying) {
            target.getAbilities().flying = false;
            target.onUpdateAbilities();
        }
        target.setDeltaMovement(target.getDeltaMovement().x * 0.3, -1.4, target.getDeltaMovement().z * 0.3);
        target.hurtMarked = true;
        target.fallDistance = 0.0F;
        target.addEffect(new MobEffectInstance(ModEffects.GROUNDED, Integer.MAX_VALUE, 0));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1));
    }

    /**
     * Outlines the player, sends a random gear taunt and applies BOUND for BOUND_DURATION ticks.
     */
    private void punishInfinityGear(ServerPlayer target) {
        if (!(level() instanceof ServerLevel server)) return;
        anim("place");
        server.playSound(null, blockPosition(), SoundEvents.ANVIL_PLACE, SoundSource.HOSTILE, 0.8F, 0.7F);
        nfx().outline(target.position().subtract(0.6, 0, 0.6), target.position().add(0.6, 2.0, 0.6),
                NotchFx.OUTLINE, 0.05F, 3, 30);
        target.sendSystemMessage(Component.translatable("message.legendarybosses.notch.gear." + random.nextInt(TAUNT_LINE_COUNT)));
        target.addEffect(new MobEffectInstance(ModEffects.BOUND, BOUND_DURATION, 0));
    }

    /**
     * Removes both punishment effects when a player's fight ends, including GROUNDED, which
     * otherwise never expires.
     */
    @Override
    protected void onFightEndedFor(ServerPlayer player) {
        player.removeEffect(ModEffects.GROUNDED);
        player.removeEffect(ModEffects.BOUND);
    }
}
