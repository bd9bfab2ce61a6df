package com.jalberen.legendarybosses.entity.boss;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.DreadSkeletonEntity;
import com.jalberen.legendarybosses.entity.NaeusGraspEntity;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.NaeusFx;
import com.jalberen.legendarybosses.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class NaeusEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {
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
     * Registration order of these accessors fixes their synced ids, so adding one in the middle
     * shifts the ids of those after it.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE = SynchedEntityData.defineId(NaeusEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PULSE = SynchedEntityData.defineId(NaeusEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_CINEMA = SynchedEntityData.defineId(NaeusEntity.class, EntityDataSerializers.BOOLEAN);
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
    private static final int MINION_CAP = 8;

    private static final int DISARM_COOLDOWN = 700;
    private static final int SUMMON_COOLDOWN = 1400;
    // Soul Eater: hit count, heal fraction and cooldown
    private static final int SOUL_EATER_HITS = 4;
    private static final float SOUL_EATER_HEAL = 0.01f;
    private static final int SOUL_EATER_COOLDOWN = 80;
    private static final int FLIGHT_SUSPICION_THRESHOLD = 30;
    private static final int FLIGHT_ABILITY_COOLDOWN = 200;
    private static final int GEAR_ABILITY_COOLDOWN = 220;
    private static final int BOUND_DURATION = 160;
    private static final int TAUNT_LINE_COUNT = 3;

    /**
     * Dust colours are RGB components in 0..1, followed by the particle scale.
     */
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
         * minPhase is a Phase ordinal: 0 DUELIST, 1 GENERAL, 2 DREAD. Ranges are in blocks, and
         * cooldowns are in ticks.
         */
        SLASH_COMBO(0, 0.0, 4.5, 22, 10, null),
        RIPOSTE(0, 0.0, 7.0, 150, 6, "riposte"),
        LUNGE(0, 5.0, 16.0, 90, 7, "lunge"),
        OVERHEAD(0, 2.0, 9.0, 120, 5, "overhead"),
        /**
         * DISARM reads its cooldown from DISARM_COOLDOWN. RAISE_DEAD and FORMATION share
         * SUMMON_COOLDOWN, so changing either constant also changes the enum.
         */
        DISARM(0, 0.0, 4.0, DISARM_COOLDOWN, 2, "disarm"),
        SHADOW_STEP(0, 9.0, 48.0, 90, 8, "shadow_step"),
        SOUL_BURST(0, 6.0, 28.0, 150, 5, "soul_burst"),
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
         * These entries have zero range, cooldown and weight. They are scripted moves, started
         * outside the weighted moveset.
         */
        INTRO(0, 0.0, 0.0, 0, 0, null),
        PHASE_SHIFT(0, 0.0, 0.0, 0, 0, null),
        DEATH(0, 0.0, 0.0, 0, 0, null),
        BROKEN(0, 0.0, 0.0, 0, 0, null),
        EXECUTED(0, 0.0, 0.0, 0, 0, null);

        final int minPhase;
        final double minRange;
        final double maxRange;
        final int cooldown;
        final int weight;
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
         * BROKEN and EXECUTED are weightless like these three, but they do not count as cinematic,
         * so they do not lock the showcase.
         */
        boolean cinematic() {
            return this == INTRO || this == PHASE_SHIFT || this == DEATH;
        }

        /**
         * This flag and the RANGED role in role() are separate lists. SOUL_CHAINS has the role but
         * not this flag, and DEATH_CHARGE has the flag but the CLOSER role.
         */
        boolean ranged() {
            return this == SOUL_BURST || this == VOLLEY || this == SOUL_PEARL || this == DEATH_CHARGE;
        }
    }

    private final EnumMap<Move, Integer> moveCooldowns = new EnumMap<>(Move.class);
    private Move currentMove;
    private Move lastMove;
    // the queued follow-up move
    private Move chainNext;
    // combat pacing by move role
    private final CombatFlow flow = new CombatFlow();
    // MARCH: lane count, spacing, timings and sizes
    private static final int MARCH_LANES = 3;
    private static final int MARCH_LANE_GAP = 18;
    private static final int MARCH_WARN = 12;
    private static final int MARCH_CHARGE = 12;
    private static final double MARCH_LENGTH = 26.0;
    private static final double MARCH_HALF_WIDTH = 1.5;
    private static final int MARCH_PLUNGE = 16;
    private static final double MARCH_BURST_RADIUS = 7.0;
    private static final double MARCH_SAFE_RADIUS = 2.0;

    /**
     * A null move and every scripted move map to NONE.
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

    private final LegendExecution execution = new LegendExecution(this, LegendExecution.Tier.NAEUS);

    // MARCH state
    private final List<Vec3[]> marchLanes = new ArrayList<>();
    private final Set<Integer> marchHits = new HashSet<>();
    private double marchAngle;
    private int moveTick;
    private LivingEntity moveTarget;
    private Vec3 moveAnchor;
    private int recoveryTicks = 40;
    private Phase pendingPhase;
    private float cinemaYaw;
    private int pulseSeq;
    private final Set<LivingEntity> moveHits = new HashSet<>();
    private int stanceTicks;
    // ward: a countdown on the server, a fade level on the client
    private int wardTicks;
    private int wardGlow;
    private int wardGlowOld;
    private LivingEntity parried;
    private int parryAt = -1;
    private int strikeAt = -1;
    private int landedHits;
    private int soulEaterCooldown;
    private boolean directorHold;
    private LivingEntity chained;
    private final List<DisplayFx.Handle> chainLinks = new ArrayList<>();
    private Vec3 chainAnchor;
    private final List<Vec3[]> cutLines = new ArrayList<>();
    private final List<ServerPlayer> siphoned = new ArrayList<>();
    private Rally rally;
    private final List<Vec3> graves = new ArrayList<>();
    private Vec3 lastTargetPos;
    private Vec3 targetVelocity = Vec3.ZERO;
    // running side effects
    private final List<Effect> effects = new ArrayList<>();
    private DisplayFx fx;
    private NaeusFx dfx;
    private static final int DEATH_CLIMAX_TICK = 200;
    private static final int THROES_HANDS_AT = 30;
    private static final int THROES_HAND_EVERY = 8;
    private static final int THROES_HAND_COUNT = 10;
    private static final double GRASP_REACH = 16.0;
    private static final double GRASP_LET_GO = 20.0;
    private static final int GRASPS_PER_PLAYER = 2;
    private static final double GRASP_SPEED = 0.9;
    private static final double GRASP_PULL_ONE = 0.2;
    private static final double GRASP_PULL_TWO = 0.3;
    private static final double GRASP_HELD_AT = 1.4;
    private static final int GRASP_BLEED_EVERY = 30;
    private static final float GRASP_BLEED = 1.0f;
    private static final int GRASP_SLOW_TICKS = 40;
    private static final double BLAST_CORE = 3.0;
    private static final double BLAST_RADIUS = 10.0;
    private static final float BLAST_DAMAGE = 2.1052632f;
    private static final ResourceKey<DamageType> GRASP_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "grasp"));
    private final List<NaeusGraspEntity> grasps = new ArrayList<>();
    private final Map<ServerPlayer, Integer> graspBleed = new HashMap<>();
    private int graspsOut;
    private int nextBeat;
    // death cinematic
    private boolean finishingDeath;
    private DamageSource deathSource;
    private Player deathKiller;
    private NaeusFx.GiantBlade requiemSword;
    private Vec3 requiemOrigin;
    private int disarmCooldown;
    private int summonCooldown;
    private boolean shadowed;
    private boolean playedEntrance;
    private int flightSuspicionTicks;
    private int flightAbilityCooldown;
    private int gearAbilityCooldown;

    public NaeusEntity(EntityType<? extends NaeusEntity> type, Level level) {
        super(type, level);
        this.setBossBarColor(BossEvent.BossBarColor.PURPLE);
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.DREAD_BLADE.get()));
        // A zero drop chance means the blade is never dropped on death.
        this.setDropChance(EquipmentSlot.MAINHAND, 0f);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Knockback resistance 1.0 makes him fully immune to knockback.
        return AbstractLegendBoss.createBaseAttributes()
                .add(Attributes.MAX_HEALTH, 5050.0)
                .add(Attributes.ATTACK_DAMAGE, 19.0)
                .add(Attributes.MOVEMENT_SPEED, 0.36)
                .add(Attributes.ARMOR, 60.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE, Phase.DUELIST.ordinal());
        builder.define(DATA_PULSE, 0);
        builder.define(DATA_CINEMA, false);
        builder.define(DATA_SHADOW, false);
        builder.define(DATA_WARDED, false);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new DuelGoal());
        // Wandering is allowed only without a target, so it never competes with the duel goal
        // while fighting.
        this.goalSelector.addGoal(2, new WaterAvoidingRandomStrollGoal(this, 0.7) {
            @Override
            public boolean canUse() {
                return NaeusEntity.this.getTarget() == null && super.canUse();
            }
        });
        this.goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 16.0f));
        // Hits from DreadSkeletonEntity do not make him retaliate, so his own minions never become
        // targets this way.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, DreadSkeletonEntity.class));
        // The true flag requires line of sight before a player is chosen.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // ---- director hooks ----------------------------------------------------------------

    // while held he stands still
    @Override
    public void directorHold(boolean hold) {
        directorHold = hold;
        if (hold) {
            // Taking hold counts as the entrance having played, so it cannot start afterwards.
            playedEntrance = true; // no entrance once the director has taken hold
            getNavigation().stop();
        }
    }

    // play the named move now, ending any move in progress
    @Override
    public void directorMove(String name) {
        // Ending the running move first lets its own cleanup run before the new move replaces it.
        // This is skipped off the server.
        if (currentMove != null && level() instanceof ServerLevel serverLevel) {
            finishMove(serverLevel);
        }
        // Move.valueOf throws IllegalArgumentException for a name that is not a Move constant.
        startMove(Move.valueOf(name), getTarget());
    }

    // force a phase
    public void directorPhase(Phase phase) {
        setPhase(phase);
    }

    // every weighted move, named by its key or else its lowercase name
    private static final List<ShowcaseMove> SHOWCASE_MOVES = Arrays.stream(Move.values())
            .filter(move -> move.weight > 0)
            .map(move -> new ShowcaseMove(move.name(),
                    move.nameKey != null ? move.nameKey : move.name().toLowerCase(Locale.ROOT),
                    move.minPhase))
            .toList();

    /**
     * Built from SHOWCASE_MOVES, which holds only moves with weight above zero. INTRO,
     * PHASE_SHIFT, DEATH, BROKEN and EXECUTED never appear. SLASH_COMBO has no name key, so it
     * shows as "slash_combo".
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
        // Returns the health fraction at which the next phase begins. DREAD is the last phase, so
        // it reports 0.
        return switch (getPhase()) {
            case DUELIST -> GENERAL_HEALTH_FRACTION;
            case GENERAL -> DREAD_HEALTH_FRACTION;
            case DREAD -> 0f;
        };
    }

    @Override
    protected boolean isPerformingMove() {
        // A phase change waiting to apply counts as a move in progress, even with no current move.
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

    @Override
    protected void tickDeparture(ServerLevel level, int ticks) {
        // Departure timeline: tick 0 starts the sink clip and sound, ticks 0..9 gather shadow,
        // tick 10 sinks, and every later tick draws the moving trail.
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
            // Souls are added only every 4th tick, to thin them against the shadow each tick.
            if (ticks % 4 == 0) {
                level.sendParticles(ParticleTypes.SOUL, p.x, p.y + 0.2, p.z, 1, 0.3, 0.1, 0.3, 0.02);
            }
        }
    }

    @Override
    protected void playVanishFx(ServerLevel level) {
        Vec3 p = shadowTrail(level, 1.0);
        level.sendParticles(ParticleTypes.SOUL, p.x, p.y + 0.5, p.z, 20, 0.4, 0.6, 0.4, 0.05);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y + 0.2, p.z, 30, 0.5, 0.3, 0.5, 0.05);
        level.playSound(null, p.x, p.y, p.z, SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2f, 0.6f);
    }

    // a grounded point up to 12 blocks away from the victory focus, by progress
    private Vec3 shadowTrail(ServerLevel level, double progress) {
        // Multiplying by (1, 0, 1) makes the direction horizontal, so the trail moves only across
        // the ground.
        Vec3 away = position().subtract(victoryFocus()).multiply(1, 0, 1);
        // Standing on the focus leaves no usable direction, so the fallback is the reverse of his
        // horizontal look.
        if (away.lengthSqr() < 1.0e-4) {
            away = getLookAngle().multiply(-1, 0, -1);
        }
        // Progress is not clamped. Departure ticks past 60 give progress above 1, which puts the
        // point beyond 12 blocks.
        Vec3 p = position().add(away.normalize().scale(12.0 * progress));
        // Height is taken from the ground under the point and raised 0.05 above it, so the trail
        // follows terrain instead of the starting height.
        return new Vec3(p.x, groundY(level, p.x, p.z, p.y) + 0.05, p.z);
    }

    @Override
    public int barPhase() {
        return getPhase().ordinal();
    }

    public Phase getPhase() {
        // Clamped so an out-of-range synced value still maps to a valid phase and never indexes
        // past the enum.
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
        // Divides the interpolated step count by the fade length. For example, old 2, new 3 and
        // partialTick 0.5 give 2.5 / 5 = 0.5.
        return Mth.lerp(partialTick, wardGlowOld, wardGlow) / WARD_FADE_TICKS;
    }

    // raise the ward; it holds for WARD_TICKS past the latest call
    private void ward() {
        // Each call restarts the full hold rather than adding to it.
        wardTicks = WARD_TICKS;
        entityData.set(DATA_WARDED, true);
    }

    private void tickWard() {
        if (level().isClientSide) {
            wardGlowOld = wardGlow;
            // Moves one step per client tick toward the synced flag and is clamped to
            // 0..WARD_FADE_TICKS, so a full fade in or out takes 5 ticks.
            wardGlow = Mth.clamp(wardGlow + (entityData.get(DATA_WARDED) ? 1 : -1), 0, WARD_FADE_TICKS);
        } else if (wardTicks > 0 && --wardTicks == 0) {
            entityData.set(DATA_WARDED, false);
        }
    }

    private void pulse(int kind) {
        pulseSeq++;
        // Packs a running count and the pulse kind into one synced int, so a repeat of the same
        // kind still changes the value and reaches clients. Kind must stay within 0..3 to be
        // recoverable with % 4. For example, the third pulse of kind 2 sends 3 * 4 + 2 = 14.
        entityData.set(DATA_PULSE, pulseSeq * 4 + kind);
    }

    private void cinema(boolean on) {
        entityData.set(DATA_CINEMA, on);
    }

    /**
     * Only the synced value changes here; nothing else reacts in this method.
     */
    private void setPhase(Phase phase) {
        entityData.set(DATA_PHASE, phase.ordinal());
    }

    @Override
    protected LBConfig.Boss bossConfig() {
        return LBConfig.NAEUS;
    }

}
