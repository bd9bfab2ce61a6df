package com.jalberen.legendarybosses.entity.boss;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.event.EqualityHandler;
import com.jalberen.legendarybosses.registry.ModItems;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.armortrim.TrimMaterials;
import net.minecraft.world.item.armortrim.TrimPatterns;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Three-phase boss whose look, synced flight pose, pulse counter and cinematic flag are driven
 * from the server and smoothed on the client.
 */
public class HerobrineEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

    /** A queued effect, ticked until it finishes. */
    private abstract static class Effect {
        int age;
        /** @return true once the effect has finished. */
        abstract boolean tick(ServerLevel level);
        void discard() {}
    }

    // ── Animation ──
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Ordinals are synced and saved as integers, so reordering these constants changes what stored
     * and in-flight values mean.
     */
    public enum Phase {
        BASE,
        PHASE_1,
        PHASE_2
    }

    // ── Synced data ──
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(HerobrineEntity.class, EntityDataSerializers.INT);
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
     * Only GLIDE spreads the wings on the client; NONE and FOLDED both ease the spread back to 0.
     */
    public static final byte FLIGHT_GLIDE = 1;  // wings spread
    public static final byte FLIGHT_FOLDED = 2; // wings folded

    private static final ResourceLocation TEXTURE_BASE =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/herobrine.png");

    /**
     * With the base 8100 max health, these fractions are 5346 and 2673 health.
     */
    private static final float PHASE_1_HEALTH_FRACTION = 0.66f;
    private static final float PHASE_2_HEALTH_FRACTION = 0.33f;
    private static final float EXECUTE_TARGET_HEALTH_FRACTION = 0.25f;
    private static final float CLAW_PARRY_CHANCE = 0.15f;
    private static final int FLIGHT_SUSPICION_THRESHOLD = 30;
    private static final int FLIGHT_ABILITY_COOLDOWN = 200;
    private static final int GROUNDED_DURATION = Integer.MAX_VALUE;
    private static final int GEAR_ABILITY_COOLDOWN = 220;
    private static final int BOUND_DURATION = 160;
    private static final int TAUNT_LINE_COUNT = 3;

    private boolean playedEntrance;
    /** The director is holding the boss in place. */
    private boolean directorHold;

    // ── Airborne moments ──
    private int flightSuspicionTicks;
    private int flightAbilityCooldown;
    private int gearAbilityCooldown;

    /**
     * minPhase uses the same 0..2 scale as Phase ordinals. A move with weight 0 and no name key
     * stays off the showcase board.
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

        final int minPhase;
        final double minRange;
        final double maxRange;
        final int cooldown;
        /** Selection weight. */
        final int weight;
        /** Display-name key, null if the move has none. */
        final String nameKey;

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

    private Move currentMove;
    private Move lastMove;

    /** Recent-move history, see CombatFlow. */
    private final CombatFlow flow = new CombatFlow();

    private static final int DUEL_DASHES = 5;
    private static final int DUEL_DASH_TICKS = 16;
    private static final int DUEL_WARN = 10;
    private static final double DUEL_REACH = 6.5;
    private static final int DUEL_CLASH = 22;
    private static final double DUEL_SLAM_RADIUS = 3.2;

    /** Role of a move in the combat flow; NONE for moves without one. */
    private static CombatFlow.Role role(Move move) {
        // Null and every move not listed below map to NONE.
        if (move == null) return CombatFlow.Role.NONE;
        return switch (move) {
            case SLASH_COMBO -> CombatFlow.Role.COMBO;
            case SHADOW_STEP -> CombatFlow.Role.CLOSER;
            case PHANTOM_RUSH, SHOCKWAVE, RISING_DRAGON, COUNTER -> CombatFlow.Role.STRIKE;
            case CRESCENT, PINCER, FISSURE, SHARD_STORM -> CombatFlow.Role.RANGED;
            case METEOR_RAIN, JUDGMENT, DUEL, EXECUTION -> CombatFlow.Role.HEAVY;
            default -> CombatFlow.Role.NONE;
        };
    }

    private final LegendExecution execution = new LegendExecution(this, LegendExecution.Tier.HEROBRINE);

    /** Endpoints of the duel's clash line. */
    private final Vec3[] duelLine = new Vec3[2];

    private double duelAngle;

    private boolean clashed;

    private boolean duelBroke;

    /** Sequence number encoded into the pulse. */
    private int pulseSeq;

    private int moveTick;
    private LivingEntity moveTarget;
    private int markerTick = -1;
    private Vec3 moveAnchor;
    private int recoveryTicks = 40;
    private Phase pendingPhase;
    private final List<Shard> moveShards = new ArrayList<>();
    private final List<Effect> effects = new ArrayList<>();

    private record TempBlock(BlockPos pos, int expireTick) {}

    private final List<TempBlock> tempBlocks = new ArrayList<>();

    // ── Equality ──
    private static final EntityDataAccessor<Boolean> DATA_EQUALITY =
            SynchedEntityData.defineId(HerobrineEntity.class, EntityDataSerializers.BOOLEAN);
    public static final double EQUALITY_RANGE = 64.0;
    private static final float EQUAL_SWORD_DAMAGE = 8f;
    private static final float EQUAL_OTHER_DAMAGE = 4f;

    private static final EquipmentSlot[] KIT_SLOTS = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS,
            EquipmentSlot.CHEST, EquipmentSlot.HEAD
    };
    private static final float EQUALITY_HEALTH_PER_FIGHTER = 70f;
    private static final float EQUALITY_MAX_HEALTH_SHARE = 0.4f;
    private static final Set<Move> EQUAL_MOVES = EnumSet.of(
            Move.SLASH_COMBO, Move.SHADOW_STEP, Move.PHANTOM_RUSH, Move.RISING_DRAGON,
            Move.CRESCENT, Move.EXECUTION, Move.COUNTER);
    /** Health at which the equality fight ends ({@code <0} = none active). */
    private float equalityEndHealth = -1f;
    private boolean takingEqualHit;
    /** Last seen target position, for the velocity estimate. */
    private Vec3 lastTargetPos;
    /** Estimated target velocity. */
    private Vec3 targetVelocity = Vec3.ZERO;

    // ── Barrage ──
    private static final int BARRAGE_RISE_TICKS = 20;       // ramp duration
    /**
     * 200 / 10 gives 20 volleys per hover window.
     */
    private static final int BARRAGE_DURATION_TICKS = 200;  // 10 s hover window
    private static final int BARRAGE_VOLLEY_INTERVAL = 10;  // 0.5 s between volleys
    private static final int BARRAGE_BLUE_SKULL_EVERY = 4;  // every Nth shot is blue
    private static final double BARRAGE_HEIGHT = 12.0;
    private static final double SKULL_ACCELERATION = 0.12;
    private static final double SKULL_LAUNCH_SPEED = 1.2;
    private boolean inBarrage;
    private int barrageTicks;
    private int barrageVolleyIndex;
    private double barrageStartY;
    private double barrageHoverY;

    // ── Pincer ──
    private static final float PINCER_DAMAGE = 40f;
    private static final int PINCER_START_OFFSET = 4;
    private static final int PINCER_HALF_LENGTH = 3;
    private static final int PINCER_HEIGHT = 3;
    private static final int PINCER_WARNING_TICKS = 12;
    private static final int PINCER_STEP_TICKS = 4;
    private static final int PINCER_HOLD_TICKS = 20;
    private enum PincerStage { IDLE, WARNING, CLOSING, HOLDING }
    private PincerStage pincerStage = PincerStage.IDLE;
    private int pincerTicks;
    private int pincerOffset;
    private BlockPos pincerCenter;
    private Direction pincerCloseDir;
    private Direction pincerLineDir;
    private final List<BlockPos> pincerBlocks = new ArrayList<>();

    // ── Judgment ──
    /** Channel duration. */
    private static final int JUDGMENT_CHANNEL_TICKS = 70;
    private static final double JUDGMENT_RADIUS = 8.0;
    private static final double JUDGMENT_PULL_RANGE = 22.0;

    // ── Counter ──
    private int counterCooldown;

    // ── Flight animation smoothing (partial-tick lerped) ──
    private float flightTilt;
    private float flightTiltO;
    private float wingSpread;
    private float wingSpreadO;

    public HerobrineEntity(EntityType<? extends HerobrineEntity> type, Level level) {
        super(type, level);
        // The entity starts in the BASE look, which needs no trimmed armor. A save without a phase
        // tag keeps this look.
        applyPhaseLook(Phase.BASE);
    }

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
        pulseSeq++;
        // The kind must stay in 0..3 so that value % 4 recovers it. Bumping seq makes every call
        // produce a new value, even when the same kind repeats. For example, seq 5 with kind 2
        // gives 22.
        entityData.set(DATA_PULSE, pulseSeq * 4 + kind);
    }

    private void cinema(boolean on) {
        if (isCinematic() != on) entityData.set(DATA_CINEMA, on);
    }

    @Override
    public void tick() {
        super.tick();
        // Everything below is client-side smoothing only; the server stops after super.tick().
        if (!level().isClientSide) return;
        // The previous values are kept so the getters can lerp between the last two ticks by
        // partial tick.
        flightTiltO = flightTilt;
        // Each tick closes 40% of the gap to the synced tilt. A jump from 0 to 10 reads 4, 6.4,
        // 7.84.
        flightTilt += (entityData.get(DATA_FLIGHT_TILT) - flightTilt) * 0.4f;
        wingSpreadO = wingSpread;
        float targetSpread = getFlightLook() == FLIGHT_GLIDE ? 1f : 0f;
        // The spread stays in 0..1 and closes 30% of the gap per tick.
        wingSpread += (targetSpread - wingSpread) * 0.3f;
    }

    public byte getFlightLook() { return entityData.get(DATA_FLIGHT); }

    public float getFlightTilt(float partialTick) {
        return Mth.lerp(partialTick, flightTiltO, flightTilt);
    }

    public float getWingSpread(float partialTick) {
        return Mth.lerp(partialTick, wingSpreadO, wingSpread);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new CombatGoal());
        goalSelector.addGoal(2, new WaterAvoidingRandomStrollGoal(this, 0.8) {
            @Override
            public boolean canUse() {
                // Wandering is only allowed while there is no target.
                return getTarget() == null && super.canUse();
            }
        });
        goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 16f));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public int barPhase() {
        return getPhase().ordinal();
    }

    public Phase getPhase() {
        // Clamped so an out-of-range synced value can't index past the enum.
        int ordinal = Mth.clamp(entityData.get(DATA_PHASE), 0, Phase.values().length - 1);
        return Phase.values()[ordinal];
    }

    @Override
    public void directorHold(boolean hold) {
        directorHold = hold;
        if (hold) {
            // Taking control counts as the entrance having played.
            playedEntrance = true;
            getNavigation().stop();
        }
    }

    @Override
    public void directorMove(String name) {
        // Scripted moves replace whatever is running.
        if (currentMove != null && level() instanceof ServerLevel serverLevel) finishMove(serverLevel);
        // Move.valueOf throws on a name that isn't a constant of Move.
        startMove(Move.valueOf(name), getTarget());
    }

    public void directorPhase(Phase phase) {
        setPhase(phase);
    }

    public boolean directorBusy() { return currentMove != null; }

    /** The showcase board: every move with a weight or a display name. */
    private static final List<ShowcaseMove> SHOWCASE_MOVES = Arrays.stream(Move.values())
            .filter(m -> m.weight > 0 || m.nameKey != null)
            .map(m -> new ShowcaseMove(m.name(),
                    m.nameKey != null ? m.nameKey : m.name().toLowerCase(Locale.ROOT),
                    m.minPhase))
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

    @Override
    protected float showcaseNextPhaseHealth() {
        // These are the health fractions at which the next phase begins; 0 in the last phase means
        // there is none.
        return switch (getPhase()) {
            case BASE -> PHASE_1_HEALTH_FRACTION;
            case PHASE_1 -> PHASE_2_HEALTH_FRACTION;
            case PHASE_2 -> 0f;
        };
    }

    @Override
    protected boolean isPerformingMove() {
        // Any running move counts here. showcaseLocked below only covers phase shift, death,
        // barrage and a pending phase.
        return currentMove != null || inBarrage || pendingPhase != null;
    }

    @Override
    public boolean showcaseLocked() {
        return currentMove == Move.PHASE_SHIFT || currentMove == Move.DEATH || inBarrage || pendingPhase != null;
    }

    @Override
    protected boolean inDeathCinematic() {
        return currentMove == Move.DEATH;
    }

    @Override
    protected ParticleOptions departureParticle() {
        return phaseDust(1.6f);
    }

    private void setPhase(Phase phase) {
        entityData.set(DATA_PHASE, phase.ordinal());
        applyPhaseLook(phase);
    }

    // ── Gear ──
    private void applyPhaseLook(Phase phase) {
        Item weapon = switch (phase) {
            case BASE -> ModItems.HEROBRINE_VOID_BLADE.get();
            case PHASE_1 -> ModItems.HEROBRINE_RUNE_GREATSWORD.get();
            case PHASE_2 -> ModItems.HEROBRINE_CRIMSON_GREATSWORD.get();
        };
        // Every slot is rewritten on each call, so gear never carries over between phases. The
        // head slot is always left empty here.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(weapon));

        boolean armored = phase != Phase.BASE;
        boolean crimson = phase == Phase.PHASE_2;
        setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.CHEST, armored ? phaseArmor(Items.NETHERITE_CHESTPLATE, crimson) : ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.LEGS, armored ? phaseArmor(Items.NETHERITE_LEGGINGS, crimson) : ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.FEET, armored ? phaseArmor(Items.NETHERITE_BOOTS, crimson) : ItemStack.EMPTY);

        // During equality the boss wears the statless equality kit instead.
        if (isEqualityActive()) {
            setItemSlot(EquipmentSlot.MAINHAND,
                    statless(EqualityHandler.KIT_SWORD));
            // KIT_SLOTS is indexed by KIT_ARMOR position. KIT_ARMOR must be ordered feet, legs,
            // chest, head and hold at most four items.
            for (int i = 0; i < EqualityHandler.KIT_ARMOR.length; i++) {
                setItemSlot(KIT_SLOTS[i],
                        statless(EqualityHandler.KIT_ARMOR[i]));
            }
        }
        // No slot ever drops its gear on death.
        for (var slot : EquipmentSlot.values()) {
            setDropChance(slot, 0f);
        }

        setBossBarColor(switch (phase) {
            case BASE -> BossEvent.BossBarColor.WHITE;
            case PHASE_1 -> BossEvent.BossBarColor.PURPLE;
            case PHASE_2 -> BossEvent.BossBarColor.RED;
        });
    }

    /** Netherite armor reskinned with a vanilla trim pattern + material;
     *  the trim is skipped if the registries are unavailable. */
    private ItemStack phaseArmor(Item item, boolean crimson) {
        // The trim is cosmetic only; the stack is stripped of attributes first.
        ItemStack stack = statless(item);
        try {
            var access = level().registryAccess();
            var patterns = access.registryOrThrow(Registries.TRIM_PATTERN);
            var materials = access.registryOrThrow(Registries.TRIM_MATERIAL);
            var pattern = patterns.getHolder(crimson ? TrimPatterns.SILENCE : TrimPatterns.RIB);
            // Crimson gets silence/redstone and the other armored look gets rib/amethyst. The trim
            // is applied only when both holders resolve.
            var material = materials.getHolder(crimson ? TrimMaterials.REDSTONE : TrimMaterials.AMETHYST);
            if (pattern.isPresent() && material.isPresent()) {
                stack.set(DataComponents.TRIM,
                        new ArmorTrim(material.get(), pattern.get()));
            }
        } catch (IllegalStateException ignored) {
            // Registries unavailable: leave the armor untrimmed.
        }
        // The glint is forced on for the crimson phase only.
        if (crimson) stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return stack;
    }

    /**
     * This replaces the item's default attribute modifiers with none. Worn gear then adds no armor
     * or damage beyond the entity's own attributes.
     */
    private static ItemStack statless(Item item) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS,
                ItemAttributeModifiers.EMPTY);
        return stack;
    }

    /**
     * All phases share one texture; phases differ only through their gear.
     */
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
        tag.putInt("HerobrinePhase", getPhase().ordinal());
        tag.putBoolean("PlayedEntrance", playedEntrance);
        // -1 is saved when no equality fight is active.
        tag.putFloat("EqualityEndHealth", equalityEndHealth);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A stored end health restores an equality fight that was underway.
        equalityEndHealth = tag.contains("EqualityEndHealth") ? tag.getFloat("EqualityEndHealth") : -1f;
        // The equality flag must be set before setPhase below, so applyPhaseLook dresses the boss
        // in the kit when a fight is being restored.
        entityData.set(DATA_EQUALITY, equalityEndHealth >= 0);
        if (tag.contains("HerobrinePhase")) {
            // Clamped so a corrupt or out-of-range stored ordinal still maps to a phase.
            setPhase(Phase.values()[Mth.clamp(tag.getInt("HerobrinePhase"), 0, Phase.values().length - 1)]);
        }
        playedEntrance = tag.getBoolean("PlayedEntrance");
    }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Falls never damage this boss.
        return false;
    }

}
