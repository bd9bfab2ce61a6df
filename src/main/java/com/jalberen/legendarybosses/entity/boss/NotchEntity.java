package com.jalberen.legendarybosses.entity.boss;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.NotchFx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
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
 * Notch: a three-phase boss (Creator, Architect, Creative) animated through GeckoLib, with its
 * effects built by {@link DisplayFx} / {@link NotchFx}.
 */
public class NotchEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

    // ---- effect machinery ----------------------------------------------------------------------

    /** A tick-driven effect; {@link #tick} returns whether it is still running. */
    private abstract static class Effect {
        int age;

        abstract boolean tick(ServerLevel level);

        void discard() {}
    }

    /**
     * Phase ordinals are what gets synced and saved as NotchPhase, so reordering these constants
     * changes what existing saves and clients read.
     */
    public enum Phase { CREATOR, ARCHITECT, CREATIVE }

    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(NotchEntity.class, EntityDataSerializers.INT);
    // Pulse cue: value encodes (sequence*4 + kind) so repeating the same cue still changes the
    // synced value.
    private static final EntityDataAccessor<Integer> DATA_PULSE =
            SynchedEntityData.defineId(NotchEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_CINEMA =
            SynchedEntityData.defineId(NotchEntity.class, EntityDataSerializers.BOOLEAN);

    private static final ResourceLocation SLAYER_ADVANCEMENT =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "notch_slayer");

    // Phase thresholds by health fraction.
    private static final float ARCHITECT_HEALTH_FRACTION = 0.66F;
    /**
     * With the 10300 max health below, these fractions correspond to 6798 health for Architect and
     * 3399 for Creative.
     */
    private static final float CREATIVE_HEALTH_FRACTION = 0.33F;
    private static final float PROJECTILE_BLOCK_CHANCE = 0.35F;

    private static final int HOVER_HEIGHT = 2;
    private static final int HOTBAR_SHOT_INTERVAL = 50;

    private static final int HOTBAR_PERIOD = 160;

    private static final int FLIGHT_SUSPICION_THRESHOLD = 30;
    private static final int FLIGHT_ABILITY_COOLDOWN = 200;
    private static final int GEAR_ABILITY_COOLDOWN = 220;
    private static final int BOUND_DURATION = 160;
    private static final int TAUNT_LINE_COUNT = 3;

    /**
     * Colour channels are RGB in 0..1, and the last argument is the particle scale.
     */
    private static final DustParticleOptions GOLD_DUST = new DustParticleOptions(new Vector3f(1F, 0.82F, 0.25F), 1.4F);
    private static final DustParticleOptions RED_DUST = new DustParticleOptions(new Vector3f(1F, 0.1F, 0.05F), 1.2F);
    private static final BlockState[] HOTBAR = {
            Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.COBBLESTONE.defaultBlockState(),
            Blocks.OAK_PLANKS.defaultBlockState(), Blocks.CRAFTING_TABLE.defaultBlockState(),
            Blocks.TNT.defaultBlockState(), Blocks.REDSTONE_BLOCK.defaultBlockState(),
            Blocks.GOLD_BLOCK.defaultBlockState(), Blocks.DIAMOND_BLOCK.defaultBlockState(),
            Blocks.OBSIDIAN.defaultBlockState()
    };

    // ---- animations --------------------------------------------------------------------------
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.notch.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.notch.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.notch.run");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.notch.fly");
    private static final RawAnimation HOTBAR_IDLE = RawAnimation.begin().thenLoop("animation.notch.hotbar_idle");
    private static final RawAnimation HOTBAR_FAST = RawAnimation.begin().thenLoop("animation.notch.hotbar_fast");
    private static final RawAnimation GUARD = RawAnimation.begin().thenLoop("animation.notch.guard");

    /**
     * Each name is registered as a triggerable "animation.notch." + name on the action controller.
     * anim() can only reach names that are listed here.
     */
    private static final String[] ACTION_ANIMS = {
            "slash_1", "slash_2", "slash_3", "air_slam", "slam", "leap", "surf", "place", "command", "sweep",
            "raise", "channel", "conduct", "pick", "genesis", "intro", "phase", "death", "broken", "executed"
    };

    private static final String[] HELD_ANIMS = {"raise", "channel", "conduct", "leap", "surf", "broken", "executed"};

    /**
     * Weight-0 moves with no name key are one-shots, and the showcase list drops them. Moves with
     * a null key but a positive weight are listed under their lower-cased enum name, for example
     * PICK_COMBO as pick_combo.
     */
    private enum Move {
        // Creator (minPhase 0)
        PICK_COMBO(0, 0, 4.8, 18, 10, null),
        BLOCK_SURF(0, 8, 34, 70, 10, null),
        PILLAR_WAVE(0, 4, 24, 150, 6, "pillar_wave"),
        GENESIS_SLAM(0, 0, 6.5, 160, 6, "genesis_slam"),
        BUILD_CAGE(0, 0, 18, 240, 5, "cage"),
        HOTBAR_VOLLEY(0, 6, 30, 140, 7, "hotbar_volley"),
        // Architect (minPhase 1)
        PISTON_CRUSH(1, 0, 24, 220, 6, "piston_crush"),
        TNT_CANNON(1, 6, 30, 260, 5, "tnt_cannon"),
        DISPENSERS(1, 0, 24, 260, 5, "dispensers"),
        PICK_BLOCK(1, 12, 48, 240, 5, "pick_block"),
        IRON_GOLEM(1, 0, 28, 520, 4, "iron_golem"),
        // Creative (minPhase 2)
        FILL(2, 0, 40, 640, 3, "fill"),
        ANVIL_RAIN(2, 0, 30, 280, 5, "anvil_rain"),
        GENESIS(2, 4, 30, 480, 4, "genesis"),
        WORLD_REGEN(2, 0, 40, 700, 3, "world_regen"),
        DOOMSDAY(1, 0, 30, 700, 3, "doomsday"),
        // one-shots (weight 0)
        INTRO(0, 0, 0, 0, 0, null), PHASE_SHIFT(0, 0, 0, 0, 0, null), DEATH(0, 0, 0, 0, 0, null),
        BROKEN(0, 0, 0, 0, 0, null), EXECUTED(0, 0, 0, 0, 0, null);

        final int minPhase;      // earliest phase this move is available in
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
         * Cinematic moves are always targetless, and every cinematic move is also a set piece.
         */
        boolean targetless() { return cinematic() || this == FILL || this == WORLD_REGEN || this == BROKEN
                || this == EXECUTED; }
        boolean cinematic() { return this == INTRO || this == PHASE_SHIFT || this == DEATH; }
        boolean ranged() { return this == HOTBAR_VOLLEY || this == PILLAR_WAVE || this == TNT_CANNON || this == DISPENSERS; }
        boolean setPiece() { return cinematic() || this == FILL || this == WORLD_REGEN || this == GENESIS || this == IRON_GOLEM; }
    }

    private final EnumMap<Move, Integer> moveCooldowns = new EnumMap<>(Move.class);
    private Move currentMove;
    private Move lastMove;
    private Move chainNext;

    private final CombatFlow flow = new CombatFlow();

    private static final int DOOM_BUILD = 22;
    private static final int DOOM_VOLLEYS = 4;
    private static final int DOOM_VOLLEY_GAP = 18;
    private static final int DOOM_FLIGHT = 12;
    private static final int DOOM_FUSE = 10;
    private static final double DOOM_TOWER_RADIUS = 11.0;
    private static final double DOOM_BLAST_RADIUS = 2.6;
    private static final int DOOM_IMPACT = 24;
    private static final double DOOM_FINALE_RADIUS = 3.5;

    /**
     * A null move, the one-shots and any move not listed here map to NONE.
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

    private final LegendExecution execution = new LegendExecution(this, LegendExecution.Tier.NOTCH);

    private int moveTick;
    private LivingEntity moveTarget;
    private Vec3 moveAnchor;
    private Vec3 moveDest;
    private Vec3 moveDir;

    private int recoveryTicks = 40;
    private Phase pendingPhase;
    private float cinemaYaw;
    private int pulseSeq;

    /**
     * The timer starts at a full interval, so the first hotbar shot waits 50 ticks.
     */
    private int hotbarShotTimer = HOTBAR_SHOT_INTERVAL;
    private int creativeShieldTicks; // > 0 → shown as invulnerable on the boss bar
    private int stuckTicks;
    private final List<Effect> effects = new ArrayList<>();
    private final List<BlockPos> moveBlocks = new ArrayList<>();
    private final List<Vec3> moveSpots = new ArrayList<>();
    private DisplayFx fx;
    private NotchFx nfx;
    private boolean playedEntrance;
    private boolean directorHold;

    private int flightSuspicionTicks;
    private int flightAbilityCooldown;  // ability cooldowns (remaining)
    private int gearAbilityCooldown;
    private Vec3 lastTargetPos;
    /**
     * It starts at ZERO so that it is never null before the first position sample.
     */
    private Vec3 targetVelocity = Vec3.ZERO;
    private static final int DEATH_CLIMAX_TICK = 150;
    private boolean finishingDeath;
    private DamageSource deathSource;
    private Player deathKiller;

    public NotchEntity(EntityType<? extends NotchEntity> type, Level level) {
        super(type, level);
        // Yellow matches the Creator phase that DATA_PHASE starts in. setPhase changes it on later
        // phases.
        setBossBarColor(BossEvent.BossBarColor.YELLOW);
    }

    public static AttributeSupplier.Builder createAttributes() {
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
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE, Phase.CREATOR.ordinal());
        builder.define(DATA_PULSE, 0);
        builder.define(DATA_CINEMA, false);
    }

    // ---- AI ----------------------------------------------------------------------------------

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new ApproachGoal());
        goalSelector.addGoal(2, new WaterAvoidingRandomStrollGoal(this, 0.7D) {
            @Override
            public boolean canUse() {
                // The stroll runs only with no target and while gravity is on, so a hovering boss
                // never wanders.
                return getTarget() == null && !isNoGravity() && super.canUse();
            }
        });
        goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 16f));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void directorHold(boolean hold) {
        this.directorHold = hold;
        if (hold) {
            // A director hold counts as the entrance having played and stops any path in progress.
            this.playedEntrance = true;
            this.getNavigation().stop();
        }
    }

    @Override
    public void directorMove(String name) {
        // Any running move is finished before the next one starts, so only one move is ever
        // active. valueOf throws IllegalArgumentException for a name that is not a Move constant.
        if (currentMove != null && level() instanceof ServerLevel sl) finishMove(sl);
        startMove(Move.valueOf(name), getTarget());
    }

    public void directorPhase(Phase phase) {
        setPhase(phase);
        // Gravity is off only in Creative. Entering Creative also lifts the boss by HOVER_HEIGHT
        // blocks, and leaving it restores gravity without lowering the position.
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
     * At 20 ticks per second this is 60 seconds, matching the seconds shown on the boss bar.
     */
    private static final int CREATIVE_SHIELD_TICKS = 1200;

    @Override
    public List<ShowcaseMove> showcaseMoves() { return SHOWCASE_MOVES; }

    @Override
    public int showcasePhase() { return getPhase().ordinal(); }

    @Override
    public int showcasePhaseCount() { return Phase.values().length; }

    @Override
    protected float showcaseNextPhaseHealth() {
        // Creative has no next phase, so it reports 0.
        return switch (getPhase()) {
            case CREATOR -> ARCHITECT_HEALTH_FRACTION;
            case ARCHITECT -> CREATIVE_HEALTH_FRACTION;
            case CREATIVE -> 0.0F;
        };
    }

    @Override
    protected boolean isPerformingMove() { return currentMove != null || pendingPhase != null; }

    @Override
    public boolean showcaseLocked() {
        // Any move counts as performing, but only a cinematic move or a pending phase change locks
        // the showcase.
        return (currentMove != null && currentMove.cinematic()) || pendingPhase != null;
    }

    @Override
    protected boolean inDeathCinematic() { return currentMove == Move.DEATH; }

    // ---- boss overrides ----------------------------------------------------------------------

    @Override protected ParticleOptions departureParticle() {
        return ParticleTypes.END_ROD;
    }

    @Override protected Departure departureStyle() { return Departure.ASCEND; }
    @Override protected String departureAnim() { return "raise"; }

    @Override
    public int barPhase() { return getPhase().ordinal(); }

    public Phase getPhase() {
        int id = entityData.get(DATA_PHASE);
        // The synced int is clamped, so an out-of-range value maps to the nearest phase rather
        // than throwing.
        return Phase.values()[Mth.clamp(id, 0, Phase.values().length - 1)];
    }

    @Override
    public int getPulse() { return entityData.get(DATA_PULSE); }
    @Override
    public boolean isCinematic() { return entityData.get(DATA_CINEMA); }

    @Override
    public int flashColor() { return 0xFFE7A0; }

    private void pulse(int kind) {
        pulseSeq++;
        // Kind must stay within 0..3 or it runs into the next sequence's values. For example,
        // sequence 5 with kind 2 sends 22.
        entityData.set(DATA_PULSE, pulseSeq * 4 + kind);
    }

    private void cinema(boolean on) {
        entityData.set(DATA_CINEMA, on);
    }

    private void setPhase(Phase phase) {
        entityData.set(DATA_PHASE, phase.ordinal());
        // Each phase recolours the bar. Only Creative changes the name format, so the name is
        // rebuilt as well.
        setBossBarColor(switch (phase) {
            case ARCHITECT -> BossEvent.BossBarColor.RED;
            case CREATIVE -> BossEvent.BossBarColor.WHITE;
            default -> BossEvent.BossBarColor.YELLOW;
        });
        refreshBossBarName();
    }

    /** Boss-bar name; in Creative it adds a tag and, while the shield is up, its remaining seconds. */
    private void refreshBossBarName() {
        if (getPhase() != Phase.CREATIVE) {
            setBossBarName(getDisplayName());
            return;
        }
        MutableComponent name = getDisplayName().copy()
                .append(Component.literal(" [Creative]").withStyle(ChatFormatting.GOLD));
        if (creativeShieldTicks > 0) {
            // Ticks are rounded up to whole seconds, so the shield never reads 0 while it is still
            // up. For example, 1200 ticks shows 60 and 1 tick shows 1.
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

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("NotchPhase", getPhase().ordinal());
        tag.putBoolean("PlayedEntrance", playedEntrance);
        // The shield is saved so its remaining time survives a reload.
        tag.putInt("CreativeShield", creativeShieldTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The saved ordinal is clamped like the synced one. A missing key leaves the phase as it
        // is, which is Creator on a fresh entity.
        if (tag.contains("NotchPhase")) setPhase(Phase.values()[Mth.clamp(tag.getInt("NotchPhase"), 0, Phase.values().length - 1)]);
        playedEntrance = tag.getBoolean("PlayedEntrance");
        creativeShieldTicks = tag.getInt("CreativeShield");
        // setPhase above refreshed the name before the shield ticks were loaded, so it runs again
        // here to show the loaded shield seconds.
        refreshBossBarName();
    }

    // ---- GeckoLib ----------------------------------------------------------------------------

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Falls never hurt the boss, whatever the distance.
        return false;
    }

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * Animation time follows the entity's own tick count.
     */
    @Override
    public double getTick(Object animatable) { return tickCount; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The numbers are transition lengths in ticks, so movement blends over 5 ticks and the
        // hotbar over 20.
        controllers.add(new AnimationController<>(this, "movement", 5, this::movementPredicate));
        controllers.add(new AnimationController<>(this, "hotbar", 20,
                state -> state.setAndContinue(getPhase() == Phase.CREATIVE ? HOTBAR_FAST : HOTBAR_IDLE)));
        ActionController<NotchEntity> action = new ActionController<>(this);
        for (String name : ACTION_ANIMS) {
            action.triggerableAnim(name, RawAnimation.begin().thenPlay("animation.notch." + name));
        }
        controllers.add(action);
        controllers.add(ActionController.loopWhile(this, "guard", GUARD, this::isGuarding));
    }

    private PlayState movementPredicate(AnimationState<NotchEntity> state) {
        // Fly is used only while hovering and off the ground, so a grounded Creative boss still
        // walks or idles.
        if (isNoGravity() && !onGround()) return state.setAndContinue(FLY);
        if (!state.isMoving()) return state.setAndContinue(IDLE);
        double speed = getDeltaMovement().horizontalDistance();
        // Horizontal speed above 0.22 blocks per tick switches from walk to run.
        return state.setAndContinue(speed > 0.22 ? RUN : WALK);
    }

    private void anim(String name) {
        triggerAnim("action", name);
    }

    // ---- effects -----------------------------------------------------------------------------

    @Override
    protected int getAbilityInterval() {
        return 100;
    }

    @Override
    protected void performSpecialAbility() {
        // No special ability at the moment
    }

    private DisplayFx vfx() {
        // The casts require a ServerLevel, so calling these on the client throws
        // ClassCastException. Both helpers are created on first use.
        if (fx == null) fx = new DisplayFx((ServerLevel) level());
        return fx;
    }

    private NotchFx nfx() {
        // NotchFx draws through the same DisplayFx and shares the entity's random source.
        if (nfx == null) nfx = new NotchFx(vfx(), random);
        return nfx;
    }

    private static final int EYE_SHIELD_CUT = 60;
}
