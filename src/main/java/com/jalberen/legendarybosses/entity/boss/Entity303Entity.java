/*
 * Runs a three-phase hovering boss fight, driven by the server-side aiStep. Each tick it advances
 * the display props, the timed world effects and the thrown scythe, counts down cooldowns and
 * checks the health thresholds. It then either advances the current move by one tick or, once a
 * recovery countdown ends, starts a new move chosen by a weighted roll. Each move is a tick
 * function keyed on moveTick that returns true when it is done, and finishMove then stops held
 * animations, removes beams and phantoms and sets the next recovery time. The forced states
 * (stagger, phase shift and death) use the same currentMove slot and are entered through
 * startStagger, beginPhaseShift and die, which each end whatever move was running. A lethal hit is
 * held at 1 HP and replaced by a death cinematic that ends in a real death credited to the killer.
 */
package com.jalberen.legendarybosses.entity.boss;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.Entity303MinionEntity;
import com.jalberen.legendarybosses.entity.ThrownScythe;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.entity.fx.Entity303Fx;
import com.jalberen.legendarybosses.event.ForcedDeath;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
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
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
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
 * Entity_303 — a hovering, scythe-wielding glitch reaper.
 *
 * <p>A three-phase boss:
 * <ul>
 *   <li><b>BASE</b> — scythe combos, blinks, beams and lightning.</li>
 *   <li><b>VIRUS</b> — clones, minis, code rifts and corruption tiles.</li>
 *   <li><b>INFERNO</b> — scythe throw, lava geysers, skull barrages, DELETE WORLD
 *       and "DEBUG MODE".</li>
 * </ul>
 *
 * <p>Returning one of his fireballs into him hurts and staggers him.  He also punishes
 * players who fly during the fight and players wielding Avaritia infinity gear
 * ({@link AvaritiaCompat}).
 */
public class Entity303Entity extends AbstractLegendBoss implements GeoEntity {

    /**
     * GeckoLib animation state for this entity, handed back by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /** Fight phases, advanced by health thresholds in {@link #checkPhaseThresholds}. */
    public enum Phase {
        /** Red base form. */
        BASE,
        /** Glitched field control. */
        VIRUS,
        /** Fire/tech hybrid phase. */
        INFERNO
    }

    /**
     * The phase is held in synced entity data as an ordinal, so client-side code such as
     * getPhaseTexture sees it too. getPhase reads it back and clamps any out-of-range value to a
     * valid phase.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(Entity303Entity.class, EntityDataSerializers.INT);

    /**
     * VIRUS uses this texture as well as BASE; getPhaseTexture switches only for INFERNO.
     */
    private static final ResourceLocation TEXTURE_BASE =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/entity_303.png");
    private static final ResourceLocation TEXTURE_INFERNO =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/entity_303_inferno.png");
    /** Granted to every boss-bar player when he dies. */
    private static final ResourceLocation SLAYER_ADVANCEMENT =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "entity_303_slayer");

    // ═══════════════════════════════════════════════════════════════════
    //  Constants & thresholds
    // ═══════════════════════════════════════════════════════════════════

    /** BASE→VIRUS health fraction. */
    private static final float VIRUS_HEALTH_FRACTION = 0.66f;
    /** VIRUS→INFERNO health fraction. */
    private static final float INFERNO_HEALTH_FRACTION = 0.33f;
    /** Passive hover height above the ground. */
    private static final double HOVER_HEIGHT = 1.7;
    /** Cap on living minis. */
    private static final int MAX_MINIS = 5;
    /** Ticks airborne without falling before the boss corrects you. */
    private static final int FLIGHT_SUSPICION_THRESHOLD = 30;
    /** Cooldown between flight punishments. */
    private static final int FLIGHT_ABILITY_COOLDOWN = 200;
    /** Duration of the Grounded effect — effectively until fight end. */
    private static final int GROUNDED_DURATION = Integer.MAX_VALUE;

    /** Cooldown after an Avaritia-gear punishment. */
    private static final int GEAR_ABILITY_COOLDOWN = 220;
    /** Bound effect duration (8 seconds). */
    private static final int BOUND_DURATION = 160;

    /** Number of whisper lines. */
    private static final int TAUNT_LINE_COUNT = 3;
    /** Number of fake chat lines. */
    private static final int FAKE_MESSAGE_COUNT = 4;

    // ═══════════════════════════════════════════════════════════════════
    //  State
    // ═══════════════════════════════════════════════════════════════════

    private boolean playedEntrance;
    /** Set by the cutscene director: hold the boss frozen. */
    private boolean directorHold;
    /**
     * Counts consecutive ticks in which the player target was airborne without falling. It resets
     * when that condition breaks, when a punishment fires, or when there is no eligible player
     * target.
     */
    private int flightSuspicionTicks;
    /**
     * Ticks until another flight punishment may fire. It counts down once per server aiStep, but
     * not while he is dying, because aiStep returns before the decrement.
     */
    private int flightAbilityCooldown;
    /**
     * Ticks until another infinity-gear check may punish. It counts down like
     * flightAbilityCooldown, and tickGearWatch does nothing while it is above zero.
     */
    private int gearAbilityCooldown;
    /** Ticks until the next fake chat message. */
    private int fakeMessageTimer = 400;

    // ═══════════════════════════════════════════════════════════════════
    //  Move selector
    // ═══════════════════════════════════════════════════════════════════

    /** Every combat move the boss can run.  Stagger, phase shift and death are forced
     *  states that are never picked by the weighted selector. */
    private enum Move {
        // phase gate: 0 base, 1 virus, 2 inferno | range: preferred distance band
        REAP_COMBO(0, 0, 5.5, 30, 10, null),        // three-hit scythe chain
        /**
         * Each entry reads: minimum phase ordinal, minimum and maximum distance in blocks,
         * cooldown in ticks, roll weight, then callout key.
         */
        GLITCH_BLINK(0, 14, 64, 60, 12, null),      // glitch teleport next to the target
        PHANTOM_SCYTHES(0, 4, 30, 170, 6, "phantom_scythes"),
        HELLFIRE(0, 7, 34, 140, 6, "hellfire"),     // leading fireballs fired from the hand
        DATA_BEAM(0, 6, 32, 220, 6, "data_beam"),   // sweeping laser
        LIGHTNING_MARK(0, 0, 30, 200, 5, "lightning_mark"),
        CLONE_SWARM(1, 0, 40, 520, 4, "clone_swarm"),
        MINI_303(1, 0, 40, 420, 4, "mini_303"),
        CODE_RIFT(1, 3, 24, 160, 5, "code_rift"),   // spike line in the ground toward the target
        CORRUPTION(1, 0, 20, 300, 4, "corruption"), // glitched ground around the target
        SCYTHE_THROW(2, 4, 26, 130, 6, "scythe_throw"), // hurl the real scythe — it comes back to him
        LAVA_GEYSER(2, 0, 28, 220, 5, "lava_geyser"),
        SKULL_BARRAGE(2, 6, 36, 260, 4, "skull_barrage"),
        /**
         * Its 900-tick cooldown only applies after a cast. phaseBurst writes 400 into
         * moveCooldowns on entering INFERNO, so the first cast can come no sooner than 400 ticks
         * after the transform.
         */
        DELETE_WORLD(2, 0, 40, 900, 3, "delete_world"),
        // forced states — not selected by the weighted pool
        STAGGER(0, 0, 0, 0, 0, null),
        PHASE_SHIFT(0, 0, 0, 0, 0, null),
        DEATH(0, 0, 0, 0, 0, null);

        /**
         * Compared with Phase.ordinal(): 0 allows every phase, and 2 allows INFERNO only.
         */
        final int minPhase;
        /**
         * Distance band in blocks, inclusive at both ends, checked against distanceTo(target) when
         * choosing a move.
         */
        final double minRange, maxRange;
        /**
         * Ticks written into moveCooldowns each time the move starts, whether chooseMove picked it
         * or a cue or phase shift started it.
         */
        final int cooldown;
        /**
         * Relative chance in the roll. A move with weight 0 is never a candidate.
         */
        final int weight;
        /**
         * Suffix for the callout translation key and for the showcase id. When it is null no
         * callout is shown, and the showcase uses the lowercased constant name instead.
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
         * Only these moves keep running when the move target dies or is removed. For every other
         * move, tickCurrentMove finishes at once in that case, so these are the only moves that
         * may start with a null target.
         */
        boolean targetless() {
            return this == STAGGER || this == PHASE_SHIFT || this == DEATH || this == DELETE_WORLD;
        }
    }

    /**
     * Remaining cooldown per move. An entry appears when the move starts and is lowered by one
     * each tick, stopping at 0. A missing entry reads as 0 through cooldown().
     */
    private final EnumMap<Move, Integer> moveCooldowns = new EnumMap<>(Move.class);
    /**
     * Null between moves. While it is set, HoverGoal stays off, the roll is skipped and
     * tickCurrentMove advances this move every tick.
     */
    private Move currentMove;
    /**
     * Dropped from the next roll whenever another candidate exists. startMove also sets it for
     * forced states, which are never candidates, so after a stagger nothing is excluded.
     */
    private Move lastMove;
    /**
     * Ticks since the move started, passed to the move as t. It is incremented after each call, so
     * the first call sees 0.
     */
    private int moveTick;
    /**
     * Captured at startMove. The move keeps aiming at this entity even if getTarget() changes
     * during it.
     */
    private LivingEntity moveTarget;
    /**
     * Scratch value for a single move: the rift direction for CODE_RIFT and the hover anchor for
     * DELETE_WORLD and DEATH. startMove resets it to null.
     */
    private Vec3 moveAnchor;
    private int markerTick = -1;
    /**
     * Ground points for LIGHTNING_MARK and LAVA_GEYSER. startMove clears it, so index 0 is always
     * the first point of the current move.
     */
    private final List<Vec3> movePoints = new ArrayList<>();
    /**
     * Idle ticks before the next roll. It starts at 40 for the first move, then finishMove sets
     * 24, 18 or 12 by phase, and chooseMove sets 5 when no move qualified.
     */
    private int recoveryTicks = 40;
    /**
     * The phase being transformed into. It is set by beginPhaseShift and cleared by phaseBurst,
     * and while it is set threshold checks are skipped and the showcase is locked.
     */
    private Phase pendingPhase;
    /**
     * Length of the current stagger in ticks, read by tickStagger to decide when it ends.
     */
    private int staggerTicks;

    // Move-owned world state
    private final List<Effect> effects = new ArrayList<>();
    /**
     * Clones and minis he summoned. Dead or removed entries are pruned every tick, and the clone
     * and mini checks in chooseMove and tickMini303 count from this list.
     */
    private final List<Entity303MinionEntity> minions = new ArrayList<>();
    /** The thrown scythe — one at a time. */
    private ThrownScythe thrownScythe;
    /** Display-entity props; wiped wholesale at fight end. */
    private DisplayFx displayFx;
    /** Beam moves: the charge laser plus the halo and core of the firing beam. */
    private Entity303Fx.Laser laser, beamHalo, beamCore;
    /**
     * Unit direction of the firing data beam. It is re-aimed each tick toward the target, turning
     * at most a capped angle.
     */
    private Vec3 beamDir = Vec3.ZERO;
    /**
     * Last ground point under the beam end. A crack is drawn to the next ground point when the two
     * are between 0.4 and 4 blocks apart, and a beam end off the ground resets it.
     */
    private Vec3 beamScar;
    /**
     * Entity id to the tickCount of its last beam hit, cleared when each beam starts charging.
     */
    private final Map<Integer, Integer> beamHits = new HashMap<>();
    /**
     * Phantom scythes from the current PHANTOM_SCYTHES cast. Each one is also in effects, which is
     * what ticks it. finishMove launches or dissolves the ones still orbiting, then empties this
     * list.
     */
    private final List<PhantomScythe> phantoms = new ArrayList<>();

    /**
     * Floating meter shown during the DELETE_WORLD channel. sendDeleteProgress updates it, and
     * countInterruptHit rewrites it when the channel is broken.
     */
    private DisplayFx.Handle deleteHologram;
    /** Target velocity (blocks/tick, exponentially smoothed) for leading shots. */
    private Vec3 lastTargetPos;
    /**
     * Stays zero until two position samples exist. With a 0.4 blend, a steady speed v shows as
     * about 0.92v after five ticks (1 − 0.6⁵ ≈ 0.92).
     */
    private Vec3 targetVelocity = Vec3.ZERO;

    // DELETE WORLD (inferno signature) — a channel that enough hits interrupt
    private static final int DELETE_CHANNEL_TICKS = 100;
    private static final double DELETE_RANGE = 48;         // reach of the delete
    private static final int DELETE_KILL_DELAY = 10;       // ticks between the blast and the kills
    /**
     * Entities marked at the blast tick. DELETE_KILL_DELAY ticks later each one is killed or
     * withstands, and the list is then cleared.
     */
    private final List<LivingEntity> deleteVictims = new ArrayList<>();
    /**
     * Countable hits landed during the current channel, reset to 0 when DELETE_WORLD starts.
     */
    private int interruptHits;
    /**
     * Hits needed to break the channel: 6 for one player plus 3 per extra boss-bar player, capped
     * at 15. Two players need 9, and four or more need 15.
     */
    private int interruptNeeded;
    /**
     * tickCount of the last counted interrupt hit, so several hits in one tick count once.
     */
    private int lastInterruptTick = -1;

    /**
     * Dresses him for BASE before any saved data loads. readAdditionalSaveData applies the look
     * again if a different phase was saved.
     */
    public Entity303Entity(EntityType<? extends Entity303Entity> type, Level level) {
        super(type, level);
        applyPhaseLook(Phase.BASE);
    }

    /**
     * Extends the shared boss attributes. ATTACK_DAMAGE 18 is the base that strike() multiplies,
     * so the 0.8× opening cleave deals 14.4 before armour.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return AbstractLegendBoss.createBaseAttributes()
                .add(Attributes.MAX_HEALTH, 2800.0)
                .add(Attributes.ATTACK_DAMAGE, 18.0)
                .add(Attributes.MOVEMENT_SPEED, 0.36)
                .add(Attributes.ARMOR, 60.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    /**
     * Registers DATA_PHASE with BASE (ordinal 0) as its default, after the base class has defined
     * its own entries.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE, Phase.BASE.ordinal());
    }

    /**
     * FloatGoal keeps him up in water. HoverGoal runs only with a living target and the stroll
     * only without one, so the two never compete. Targeting prefers whoever hurt him, then the
     * nearest player.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // With a target: hover and orbit it.
        goalSelector.addGoal(1, new HoverGoal());
        // Without a target: ordinary wandering.
        goalSelector.addGoal(2, new WaterAvoidingRandomStrollGoal(this, 0.8) {
            @Override
            public boolean canUse() {
                // Wandering only happens with no target; with a target, HoverGoal moves him.
                return getTarget() == null && super.canUse();
            }
        });
        goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 16.0f));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Phase helpers
    // ═══════════════════════════════════════════════════════════════════

    public Phase getPhase() {
        // A corrupt or unknown ordinal is clamped to the nearest valid phase instead of throwing
        // an ArrayIndexOutOfBoundsException.
        return Phase.values()[Mth.clamp(entityData.get(DATA_PHASE), 0, Phase.values().length - 1)];
    }

    /** Freeze/unfreeze for a cutscene: a held boss picks no moves until released. */
    @Override
    public void directorHold(boolean hold) {
        // While held, aiStep never rolls a new move and HoverGoal stops, but a move already
        // running still ticks to its end, and cooldowns and effects keep counting.
        this.directorHold = hold;
        if (hold) {
            this.playedEntrance = true;   // the scene replaces the entrance
            getNavigation().stop();
        }
    }

    /** Cutscene cue: play a named combat move on demand. */
    @Override
    public void directorMove(String name) {
        // Ends any running move first, so its beams, phantoms and held animations are cleaned up
        // before the cued move takes over.
        if (currentMove != null && level() instanceof ServerLevel serverLevel) {
            finishMove(serverLevel);
        }
        // Move.valueOf throws IllegalArgumentException for a name that is not a constant. A cued
        // move sets its own cooldown like any start. With a null target, any move that is not
        // targetless finishes on its first tick.
        startMove(Move.valueOf(name), getTarget());
    }

    /** Cutscene cue: force a phase. */
    public void directorPhase(Phase phase) {
        // Only changes the phase and its look. The transform animation, the burst, the permanent
        // buffs and the INFERNO debug scan all come from phaseBurst and are not triggered here.
        setPhase(phase);
    }

    /** Whether a move is still playing (lets a scene await completion). */
    public boolean directorBusy() {
        return currentMove != null;
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Showcase hooks
    // ═══════════════════════════════════════════════════════════════════

    /** Showcaseable moves: those the selector can pick or that have a {@code nameKey}. */
    private static final List<ShowcaseMove> SHOWCASE_MOVES = Arrays.stream(Move.values())
            .filter(m -> m.weight > 0 || m.nameKey != null)
            .map(m -> new ShowcaseMove(m.name(),
                    m.nameKey != null ? m.nameKey : m.name().toLowerCase(Locale.ROOT), m.minPhase))
            .toList();

    /**
     * Lists 14 entries: every weighted move, with REAP_COMBO and GLITCH_BLINK named reap_combo and
     * glitch_blink because they have no nameKey. STAGGER, PHASE_SHIFT and DEATH are left out.
     */
    @Override public List<ShowcaseMove> showcaseMoves() { return SHOWCASE_MOVES; }

    @Override public int showcasePhase() { return getPhase().ordinal(); }

    @Override public int showcasePhaseCount() { return Phase.values().length; }

    @Override
    protected float showcaseNextPhaseHealth() {
        // Health fraction at which the next phase begins. INFERNO is the last phase, so it reports
        // 0.
        return switch (getPhase()) {
            case BASE -> VIRUS_HEALTH_FRACTION;
            case VIRUS -> INFERNO_HEALTH_FRACTION;
            case INFERNO -> 0f;
        };
    }

    @Override
    protected boolean isPerformingMove() {
        // Also true while a phase change is pending, even if no move slot is in use.
        return currentMove != null || pendingPhase != null;
    }

    @Override
    public boolean showcaseLocked() {
        // Locks the showcase during the transform, the death cinematic and any pending phase
        // change.
        return currentMove == Move.PHASE_SHIFT || currentMove == Move.DEATH || pendingPhase != null;
    }

    private void setPhase(Phase phase) {
        // Callers handle the phase's buffs and effects themselves; phaseBurst does this after
        // calling setPhase.
        entityData.set(DATA_PHASE, phase.ordinal());
        applyPhaseLook(phase);
    }

    /** Re-dress the scythe per phase (he never drops his loadout) and recolour the
     *  boss bar. */
    private void applyPhaseLook(Phase phase) {
        // While the scythe is in the air his hand stays empty.
        setItemSlot(EquipmentSlot.MAINHAND,
                thrownScythe != null ? ItemStack.EMPTY : heldScythe(phase == Phase.INFERNO));
        // Zero drop chance on every slot, so neither the scythe nor anything else he wears drops
        // when he dies.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            setDropChance(slot, 0f);
        }
        // The boss-bar colour follows the phase: white, then purple, then yellow.
        setBossBarColor(switch (phase) {
            case BASE -> BossEvent.BossBarColor.WHITE;
            case VIRUS -> BossEvent.BossBarColor.PURPLE;
            case INFERNO -> BossEvent.BossBarColor.YELLOW;
        });
    }

    /** His scythe for the phase — one shared builder for the held and the thrown one. */
    public static ItemStack heldScythe(boolean inferno) {
        // Used for his main hand, the thrown scythe and the phantom-scythe display items, so all
        // three always show the same phase variant.
        Item item = inferno ? ModItems.ENTITY_303_INFERNO_SCYTHE.get() : ModItems.ENTITY_303_SCYTHE.get();
        ItemStack stack = new ItemStack(item);
        // No attribute modifiers: the boss's own attack attribute sets the damage.
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        return stack;
    }

    public ResourceLocation getPhaseTexture() {
        return getPhase() == Phase.INFERNO ? TEXTURE_INFERNO : TEXTURE_BASE;
    }

    @Override
    protected LBConfig.Boss bossConfig() {
        return LBConfig.ENTITY_303;
    }

    // ═══════════════════════════════════════════════════════════════════
    //  NBT persistence
    // ═══════════════════════════════════════════════════════════════════

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // The phase is saved by ordinal, and the entrance flag is saved so a reloaded boss does
        // not replay his arrival.
        super.addAdditionalSaveData(tag);
        tag.putInt("Entity303Phase", getPhase().ordinal());
        tag.putBoolean("PlayedEntrance", playedEntrance);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Without the key the constructor's BASE look stays. An out-of-range ordinal is clamped
        // rather than rejected.
        if (tag.contains("Entity303Phase")) {
            setPhase(Phase.values()[Mth.clamp(tag.getInt("Entity303Phase"),
                    0, Phase.values().length - 1)]);
        }
        // getBoolean returns false for a missing key, so a save without PlayedEntrance plays the
        // entrance again.
        playedEntrance = tag.getBoolean("PlayedEntrance");
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false; // he flies
    }

    /** His minions count as allies. */
    @Override
    public boolean isAlliedTo(Entity other) {
        return other instanceof Entity303MinionEntity || super.isAlliedTo(other);
    }

    // ═══════════════════════════════════════════════════════════════════
    //  GeckoLib animation
    // ═══════════════════════════════════════════════════════════════════

    private static final String[] ACTION_ANIMS = {
            "reap_right", "reap_overhead", "reap_hook", "spin", "cast", "channel",
            "conjure", "throw_left", "throw", "catch", "beam_charge", "beam_fire", "summon",
            "dash", "rift_slash", "call_lightning", "corrupt", "raise", "barrage",
            "delete_channel", "stagger", "transform", "arrive", "death"
    };

    /** Looping action animations that never end on their own — they must be stopped
     *  explicitly when their move ends, or they keep replacing the movement loop. */
    private static final String[] HELD_ANIMS = {
            "spin", "channel", "conjure", "beam_charge", "barrage", "delete_channel",
            "stagger", "transform", "throw_left"
    };

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /**
     * GeckoLib's animation clock follows the entity's own tickCount.
     */
    @Override
    public double getTick(Object entity) {
        return tickCount;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Movement loop with a 5-tick blend between clips; movementPredicate chooses the clip.
        controllers.add(new AnimationController<>(this, "movement", 5, this::movementPredicate));
        ActionController<Entity303Entity> action = new ActionController<>(this);
        // Registers every ACTION_ANIMS name as a triggerable clip on the action controller under
        // animation.entity_303.<name>. anim() and stopTriggeredAnim must use exactly these names.
        for (String name : ACTION_ANIMS) {
            action.triggerableAnim(name, RawAnimation.begin().thenPlay("animation.entity_303." + name));
        }
        controllers.add(action);
        // A separate guard loop that stays on while isGuarding() returns true, independent of the
        // action clips.
        controllers.add(ActionController.loopWhile(this, "guard",
                RawAnimation.begin().thenLoop("animation.entity_303.guard"), this::isGuarding));
    }

    private PlayState movementPredicate(AnimationState<Entity303Entity> state) {
        // Counts as hovering only when gravity is off and he is not on the ground, which plays fly
        // or hover; otherwise walk or idle plays.
        boolean hovering = isNoGravity() && !onGround();
        if (hovering) {
            return state.setAndContinue(RawAnimation.begin()
                    .thenLoop(state.isMoving() ? "animation.entity_303.fly"
                            : "animation.entity_303.hover"));
        }
        return state.setAndContinue(RawAnimation.begin()
                .thenLoop(state.isMoving() ? "animation.entity_303.walk"
                        : "animation.entity_303.idle"));
    }

    private void anim(String name) {
        // A name not registered from ACTION_ANIMS triggers nothing on the action controller.
        triggerAnim("action", name);
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Abilities / AI
    // ═══════════════════════════════════════════════════════════════════

    @Override protected int getAbilityInterval() { return 100; }

    /** No-op: the move system drives combat. */
    @Override protected void performSpecialAbility() {}

    @Override
    public void aiStep() {
        // Base boss logic runs first on both sides. Everything after the ServerLevel check is
        // server-only.
        super.aiStep();
        if (!(level() instanceof ServerLevel serverLevel)) return;

        // vfx() is called first because it creates displayFx on first use, and displayFx.tick() on
        // the next line needs it to exist.
        vfx();
        displayFx.tick();

        // Dying: only the display props keep ticking.
        if (isDeadOrDying()) return;

        // Plays the entrance once per entity, on the first server tick that is not skipped by a
        // saved flag or a cutscene hold.
        if (!playedEntrance) {
            playedEntrance = true;
            playEntrance(serverLevel);
        }

        // Velocity is sampled every tick while a target exists, so shots lead with up-to-date
        // data.
        LivingEntity target = getTarget();
        if (target != null) trackTargetVelocity(target);
        // Between moves he floats whenever he has a living target. During a move the move controls
        // gravity itself, for example a stagger turns it back on.
        if (currentMove == null) {
            setNoGravity(shouldHover());
        }
        // Effects and the thrown scythe tick before the move, so damage from a timed effect lands
        // before this tick's move step.
        tickEffects(serverLevel);
        tickThrownScythe(serverLevel);
        // Pruning here keeps the clone and mini counts in chooseMove and tickMini303 accurate.
        minions.removeIf(m -> !m.isAlive() || m.isRemoved());

        // Cooldowns keep counting down during a move, so a long move shortens the wait for the
        // next.
        moveCooldowns.replaceAll((m, t) -> Math.max(0, t - 1));
        if (flightAbilityCooldown > 0) flightAbilityCooldown--;
        if (gearAbilityCooldown > 0) gearAbilityCooldown--;

        tickAura(serverLevel);
        // Once the inferno entry scan is done, keep pinning everything nearby at 20 HP.
        if (getPhase() == Phase.INFERNO && effects.stream().noneMatch(DebugScan.class::isInstance)) {
            tickDebug(serverLevel);
        }
        // Runs before the move step, so a threshold crossed this tick starts PHASE_SHIFT and its t
        // 0 runs in this same aiStep.
        checkPhaseThresholds();

        // The idle countdown only runs with no move, no cutscene hold and a living target. When it
        // reaches zero chooseMove runs, and an empty pool retries 5 ticks later.
        if (currentMove != null) {
            tickCurrentMove(serverLevel);
        } else if (!directorHold && target != null && target.isAlive()) {
            if (--recoveryTicks <= 0) chooseMove(target);
        }

        // Fake chat messages from phase 2 on.
        if (target != null && getPhase() != Phase.BASE && currentMove != Move.DEATH
                && --fakeMessageTimer <= 0) {
            // The timer only counts down while the earlier conditions hold, because &&
            // short-circuits the decrement. After firing, the next line comes 500–799 ticks later.
            fakeMessageTimer = 500 + random.nextInt(300);
            sendFakeMessage(target);
        }

        // Surveillance (Creative/Spectator exempt). No player target → no watching.
        if (!(getTarget() instanceof ServerPlayer sp)
                || sp.isCreative() || sp.isSpectator()) {
            // With no eligible player target, the airborne count starts over.
            flightSuspicionTicks = 0;
            return;
        }

        // Flight watch and gear watch only run for a server-side player target in survival or
        // adventure mode.
        tickFlightWatch(sp);
        tickGearWatch(sp);
    }

    /** Hovers whenever he has a living target. */
    private boolean shouldHover() {
        LivingEntity target = getTarget();
        // Same rule HoverGoal uses, so gravity and the hover goal turn on and off together.
        return target != null && target.isAlive();
    }

    /** Per-phase ambient particles (none in BASE). */
    private void tickAura(ServerLevel level) {
        // Particle rates are set by tick modulus: VIRUS shows one pixel every 3 ticks, and INFERNO
        // shows flames every 2, smoke every 5 and a lava drip every 13.
        switch (getPhase()) {
            case VIRUS -> {
                // Magenta and black glitch pixels.
                if (tickCount % 3 == 0) {
                    level.sendParticles(random.nextBoolean() ? glitchMagenta(1f) : glitchBlack(1f),
                            getX(), getY() + 1.0, getZ(), 1,
                            0.35, 0.7, 0.35, 0.0);
                }
            }
            case INFERNO -> {
                // Flames, smoke and the odd lava drip.
                if (tickCount % 2 == 0) {
                    level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 0.9, getZ(),
                            2, 0.3, 0.7, 0.3, 0.01);
                }
                if (tickCount % 5 == 0) {
                    level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1.8, getZ(),
                            1, 0.2, 0.2, 0.2, 0.01);
                }
                if (tickCount % 13 == 0) {
                    level.sendParticles(ParticleTypes.LAVA, getX(), getY() + 0.5, getZ(),
                            1, 0.2, 0.2, 0.2, 0.0);
                }
            }
            default -> {
            }
        }
    }

    /** Combat hover between moves: orbits the target, flipping direction now and then,
     *  and closes in when too far away or out of sight. */
    private final class HoverGoal extends Goal {
        /**
         * +1 or −1, giving the orbit direction; it flips on each timer expiry.
         */
        private int orbitDir = 1;
        /**
         * Starts at 0, so the first tick flips the direction and draws the first interval of 40–99
         * ticks.
         */
        private int flipTimer;
        /**
         * Bearing in radians from the target to his orbit slot, measured the same way as
         * Math.atan2(z, x).
         */
        private double orbitAngle;

        HoverGoal() {
            // Claiming MOVE and LOOK pauses lower-priority goals that use those flags, including
            // the look-at-player goal.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = getTarget();
            // False as soon as a move starts or a cutscene holds him, and canContinueToUse repeats
            // this check, so the goal stops the same tick.
            return target != null && target.isAlive() && currentMove == null && !directorHold;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Steering is velocity-based and must be applied every tick, not at the goal
            // selector's reduced rate.
            return true;
        }

        @Override
        public void start() {
            LivingEntity target = getTarget();
            if (target != null) {
                // Starts the orbit from his current bearing around the target, so he does not jump
                // across.
                Vec3 from = position().subtract(target.position());
                this.orbitAngle = Math.atan2(from.z, from.x);
            }
        }

        @Override
        public void stop() {
            // Stops navigation so a path from elsewhere does not carry on after the goal ends.
            getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity target = getTarget();
            if (target == null) return;
            // Movement here comes from setDeltaMovement, so pathfinding is stopped every tick to
            // keep it from pulling against the steering.
            getNavigation().stop();
            faceTowards(target);
            if (--flipTimer <= 0) {
                orbitDir = -orbitDir;
                flipTimer = 40 + random.nextInt(60);
            }
            Vec3 dest;
            // Chases when more than 16 blocks away or without line of sight, and otherwise orbits.
            if (distanceTo(target) > 16 || !hasLineOfSight(target)) {
                // Too far / out of sight: close the gap directly.
                Vec3 toBoss = horizontal(position().subtract(target.position()));
                // Aims 3 blocks from the target on his own side. If he is almost straight above it
                // (horizontal gap under 0.01 blocks) he aims at the target's position itself.
                dest = target.position().add(toBoss.lengthSqr() < 1.0e-4
                        ? Vec3.ZERO : toBoss.normalize().scale(3));
                // Keeps the orbit bearing matched to where he is, so the orbit resumes from there
                // once he is close and in sight.
                orbitAngle = Math.atan2(toBoss.z, toBoss.x);
            } else {
                // Orbits at 6 blocks, or 5 in INFERNO. At 0.035 rad per tick a full lap would take
                // about 180 ticks, but each flip reverses the direction after 40–99 ticks.
                double radius = getPhase() == Phase.INFERNO ? 5.0 : 6.0;
                orbitAngle += 0.035 * orbitDir;
                dest = target.position().add(
                        Math.cos(orbitAngle) * radius, 0, Math.sin(orbitAngle) * radius);
            }
            // Height comes from the ground under the destination, scanned near the target's Y,
            // plus HOVER_HEIGHT and a ±0.25 bob that repeats about every 90 ticks.
            double y = groundY(serverLevel(), dest.x, dest.z, target.getY())
                    + HOVER_HEIGHT + Math.sin(tickCount * 0.07) * 0.25;
            // Top speed 0.42 blocks/tick, and a quarter of the velocity gap is closed each tick.
            steerTowards(new Vec3(dest.x, y, dest.z), 0.42, 0.25);
        }
    }

    /** Smooth velocity steering toward a point. */
    private void steerTowards(Vec3 dest, double maxSpeed, double responsiveness) {
        // Wanted velocity is 18% of the remaining offset, capped at maxSpeed. For example, 10
        // blocks away gives 1.8, which is clamped to the cap.
        Vec3 want = dest.subtract(position()).scale(0.18);
        if (want.length() > maxSpeed) want = want.normalize().scale(maxSpeed);
        Vec3 v = getDeltaMovement();
        // Moves the current velocity a fraction of the way toward the wanted one. At 0.25, a
        // velocity of 0 facing a wanted 0.4 becomes 0.1 this tick.
        setDeltaMovement(v.add(want.subtract(v).scale(responsiveness)));
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Move selector
    // ═══════════════════════════════════════════════════════════════════

    /** Weighted pick among the moves legal for the phase, the distance and their
     *  own cooldowns (the last move is not repeated while there is another choice). */
    private void chooseMove(LivingEntity target) {
        double dist = distanceTo(target);
        Phase phase = getPhase();
        List<Move> candidates = new ArrayList<>();
        int totalWeight = 0;
        for (Move move : Move.values()) {
            // Forced states have weight 0 and are skipped.
            if (move.weight <= 0) continue;
            if (phase.ordinal() < move.minPhase) continue;
            // Any move still cooling down is skipped; a missing entry reads as 0.
            if (cooldown(move) > 0) continue;
            // The band is checked against the distance measured once at the start of the roll.
            if (dist < move.minRange || dist > move.maxRange) continue;
            // Moves that fire projectiles or beams need line of sight; the rest can be used
            // through walls.
            boolean needsSight = move == Move.HELLFIRE || move == Move.DATA_BEAM
                    || move == Move.SCYTHE_THROW || move == Move.SKULL_BARRAGE
                    || move == Move.PHANTOM_SCYTHES;
            if (needsSight && !hasLineOfSight(target)) continue;
            // Only one scythe in the air at a time.
            if (move == Move.SCYTHE_THROW && thrownScythe != null) continue;
            // No clone swarm while any clone is still standing.
            if (move == Move.CLONE_SWARM
                    && minions.stream().anyMatch(Entity303MinionEntity::isClone)) continue;
            // Only non-clone minis count toward the mini limit.
            if (move == Move.MINI_303
                    && minions.stream().filter(m -> !m.isClone()).count() >= MAX_MINIS) continue;
            candidates.add(move);
            totalWeight += move.weight;
        }
        // Drops the previous move only when something else remains, so a lone candidate may
        // repeat. The weight total is lowered to match so the roll stays in range.
        if (candidates.size() > 1) {
            if (candidates.remove(lastMove)) totalWeight -= lastMove.weight;
        }
        if (candidates.isEmpty()) {
            // Nothing qualified, so he tries again in 5 ticks instead of waiting a full recovery.
            recoveryTicks = 5;
            return;
        }
        // Picks a value in [0, total). For example, in BASE at 3 blocks with only REAP_COMBO (10)
        // and LIGHTNING_MARK (5) available and neither used last, a roll of 0–9 picks REAP_COMBO
        // and 10–14 picks LIGHTNING_MARK.
        int roll = random.nextInt(totalWeight);
        for (Move move : candidates) {
            roll -= move.weight;
            if (roll < 0) {
                startMove(move, target);
                return;
            }
        }
    }

    private int cooldown(Move move) {
        // Moves never started have no entry and count as ready.
        return moveCooldowns.getOrDefault(move, 0);
    }

    private void startMove(Move move, LivingEntity target) {
        currentMove = move;
        // lastMove is set even for forced states, which chooseMove can never remove, so after a
        // stagger the move before it may repeat.
        lastMove = move;
        // Clears all per-move scratch state, so each tick function can treat t 0 as a clean start.
        moveTick = 0;
        moveTarget = target;
        moveAnchor = null;
        markerTick = -1;
        movePoints.clear();
        // The cooldown starts counting from the start of the move, not its end.
        moveCooldowns.put(move, move.cooldown);
        // Drops any navigation path so it does not carry on underneath the move's own motion.
        getNavigation().stop();
        // A callout is shown only for moves with a nameKey, and only when the config switch is on.
        if (move.nameKey != null && LBConfig.SHOW_MOVE_NAMES.get()) {
            announce(move.nameKey);
        }
    }

    /** Ability callout: move name on the action bar, phase-coloured. */
    private void announce(String nameKey) {
        // Colour follows the phase: red, light purple, then gold.
        net.minecraft.ChatFormatting color = switch (getPhase()) {
            case BASE -> ChatFormatting.RED;
            case VIRUS -> ChatFormatting.LIGHT_PURPLE;
            case INFERNO -> ChatFormatting.GOLD;
        };
        Component text = Component.literal("« ")
                .append(Component.translatable("move.legendarybosses.entity_303." + nameKey))
                .append(" »")
                .withStyle(color, ChatFormatting.BOLD);
        // true puts the text on the action bar, not in chat.
        for (ServerPlayer player : getBossBarPlayers()) {
            player.displayClientMessage(text, true);
        }
    }

    private void tickCurrentMove(ServerLevel level) {
        LivingEntity target = moveTarget;
        // A target that has died or been removed ends every move that needs one. Targetless moves
        // keep running with a null target.
        if (!currentMove.targetless() && (target == null || !target.isAlive() || target.isRemoved())) {
            finishMove(level);
            return;
        }
        if (isNoGravity()) {
            setDeltaMovement(getDeltaMovement().scale(0.8)); // damp drift while acting
        }
        // t is read before the increment. A move that returns true is finished in the same tick as
        // its last step.
        int t = moveTick;
        boolean done = switch (currentMove) {
            case REAP_COMBO -> tickReapCombo(level, target, t);
            case GLITCH_BLINK -> tickGlitchBlink(level, target, t);
            case PHANTOM_SCYTHES -> tickPhantomScythes(level, target, t);
            case HELLFIRE -> tickHellfire(level, target, t);
            case DATA_BEAM -> tickDataBeam(level, target, t);
            case LIGHTNING_MARK -> tickLightningMark(level, target, t);
            case CLONE_SWARM -> tickCloneSwarm(level, target, t);
            case MINI_303 -> tickMini303(level, target, t);
            case CODE_RIFT -> tickCodeRift(level, target, t);
            case CORRUPTION -> tickCorruption(level, target, t);
            case SCYTHE_THROW -> tickScytheThrow(level, target, t);
            case LAVA_GEYSER -> tickLavaGeyser(level, target, t);
            case SKULL_BARRAGE -> tickSkullBarrage(level, target, t);
            case DELETE_WORLD -> tickDeleteWorld(level, t);
            case STAGGER -> tickStagger(level, t);
            case PHASE_SHIFT -> tickPhaseShift(level, t);
            case DEATH -> tickDeathCinematic(level, t);
        };
        moveTick++;
        // When finishMove chains into a new move (after a phase shift), that move's startMove sets
        // moveTick back to 0, so the new move begins at t 0 next tick.
        if (done) finishMove(level);
    }

    private void finishMove(ServerLevel level) {
        // The finished move is kept so the phase-shift follow-up can be chosen after currentMove
        // is cleared.
        Move finished = currentMove;
        currentMove = null;
        // Stop every held looping pose the move started — otherwise the movement loop
        // never shows again.
        for (String anim : HELD_ANIMS) stopTriggeredAnim("action", anim);
        // Undoes the invisibility flicker a phase shift or death cinematic may have left on.
        setInvisible(false);
        // Gravity goes back to the between-moves rule, including after a stagger turned it on.
        setNoGravity(shouldHover());
        // Clears fall distance built up during moves that turned gravity on, such as a stagger
        // drop.
        fallDistance = 0;
        // Each beam prop is removed and the field nulled, whichever tick ended or cut the move.
        if (laser != null) { laser.remove(); laser = null; }
        if (beamHalo != null) { beamHalo.remove(); beamHalo = null; }
        if (beamCore != null) { beamCore.remove(); beamCore = null; }
        // Orbiting phantoms are launched at the move's target or, without one, dissolved; ones
        // already flying or stuck are left to finish on their own.
        for (PhantomScythe phantom : phantoms) {
            if (phantom.orbiting()) {
                // Un-shot phantoms still fly at the target; without one they dissolve.
                if (moveTarget != null && moveTarget.isAlive()) {
                    phantom.launch(moveTarget);
                } else {
                    phantom.dissolve();
                }
            }
        }
        // Only the tracking list is emptied; the phantoms keep ticking in effects.
        phantoms.clear();

        // Recovery shortens as the fight goes on: 24, 18 and then 12 idle ticks between moves.
        recoveryTicks = switch (getPhase()) { case BASE -> 24; case VIRUS -> 18; case INFERNO -> 12; };
        if (finished == Move.PHASE_SHIFT && getTarget() != null) {
            // First act in the new form: its signature move.
            if (getPhase() == Phase.VIRUS) startMove(Move.CLONE_SWARM, getTarget());
            else if (getPhase() == Phase.INFERNO) startMove(Move.LAVA_GEYSER, getTarget());
        }
    }

    // ── Move: REAP COMBO ────────────────────────────────────────────
    /** Three-hit chain: right-cleave → overhead slam → hooking drag. */
    private boolean tickReapCombo(ServerLevel level, LivingEntity target, int t) {
        // Ticks per swing; faster in the last phase.
        int wind = 15;
        // Each swing lasts 15 ticks, or 12 in INFERNO.
        if (getPhase() == Phase.INFERNO) wind = 12;
        // stage is the swing index and s the tick within the swing. With wind 15, t 37 is swing 2
        // at s 7.
        int stage = t / wind;
        int s = t % wind;
        // After the third swing he holds 4 more ticks, so the combo ends at t 49 (wind 15) or t 40
        // (wind 12).
        if (stage >= 3) return t >= 3 * wind + 4;

        if (s == 0) {
            faceTowards(target);
            anim(switch (stage) { case 0 -> "reap_right"; case 1 -> "reap_overhead"; default -> "reap_hook"; });
            level.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
                    SoundSource.HOSTILE, 1.0f, 0.6f + stage * 0.15f);
        }
        // The blow lands later in each swing: at s 6, 7 and 8. He tracks the target until then and
        // lunges two ticks before it.
        int strike = 6 + stage;
        if (s < strike) faceTowards(target);
        if (s == strike - 2) lungeAt(target, 0.9);
        if (s == strike) {
            Vec3 chest = position().add(0, 1.1, 0);
            switch (stage) {
                case 0 -> { // right-to-left cleave
                    level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                            SoundSource.HOSTILE, 1.4f, 0.6f);
                    vfx().slash(palette(), chest, forward(), 3.0, 95, -95, 12, 0.9f, 3);
                    // Cleave: 4.8 blocks, a 75° half angle (150° arc), 0.8× damage, 0.5 knockback
                    // and a 0.2 lift.
                    coneStrike(4.8, 75, 0.8f, 0.5, 0.2);
                }
                case 1 -> { // overhead slam — a shock ring on the ground ahead
                    level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG,
                            SoundSource.HOSTILE, 1.4f, 0.5f);
                    level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND,
                            SoundSource.HOSTILE, 0.6f, 0.6f);
                    vfx().slash(palette(), chest.add(0, 0.4, 0), forward(), 3.2, -80, 80, 90, 1.0f, 3);
                    Vec3 ahead = position().add(forward().scale(2.8));
                    Vec3 slamPoint = new Vec3(ahead.x, groundY(level, ahead.x, ahead.z, getY()), ahead.z);
                    vfx().shockRing(palette(), slamPoint, 0.4f, 3.5f, 7);
                    level.sendParticles(ParticleTypes.EXPLOSION, slamPoint.x, slamPoint.y + 0.3, slamPoint.z, 1, 0, 0, 0, 0);
                    // Narrow 45° cone at full damage. A negative lift pushes victims down rather
                    // than up.
                    coneStrike(5.0, 45, 1.0f, 0.2, -0.3);
                }
                default -> { // hooking drag — pulls victims in
                    level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                            SoundSource.HOSTILE, 1.5f, 0.45f);
                    level.playSound(null, blockPosition(), SoundEvents.CHAIN_BREAK,
                            SoundSource.HOSTILE, 1.3f, 0.6f);
                    vfx().slash(palette(), chest, forward(), 3.6, -100, 100, -18, 1.1f, 4);
                    // 5.2-block, 85° hook at 1.1×; victims further than 1.5 blocks are dragged
                    // toward him.
                    hookStrike(level, 5.2, 85, 1.1f);
                }
            }
        }
        return false;
    }

    // ── Move: GLITCH BLINK ──────────────────────────────────────────
    /** Glitch-teleports to a random free spot 4.5 blocks around and above the target. */
    private boolean tickGlitchBlink(ServerLevel level, LivingEntity target, int t) {
        if (t == 0) {
            anim("dash");
            // Tries up to eight random bearings, and glitchTo tries four heights at each. If all
            // 32 spots are blocked he stays put, and the move still runs its 8 ticks.
            for (int attempt = 0; attempt < 8; attempt++) {
                double angle = random.nextDouble() * Math.PI * 2;
                Vec3 dest = target.position().add(Math.cos(angle) * 4.5, 2.2, Math.sin(angle) * 4.5);
                if (glitchTo(level, dest)) break;
            }
            faceTowards(target);
        }
        return t >= 8;
    }

    // ── Move: PHANTOM SCYTHES ───────────────────────────────────────
    /** 3–5 phantom scythes orbit him, then fly at the target one after another. */
    private boolean tickPhantomScythes(ServerLevel level, LivingEntity target, int t) {
        // End tick is 22 + 7 × count + 6: 49 ticks for 3 scythes, 56 for 4 and 63 for 5.
        int count = switch (getPhase()) { case BASE -> 3; case VIRUS -> 4; case INFERNO -> 5; };
        int start = 22;
        int gap = 7;
        int end = start + count * gap + 6;
        if (t == 0) {
            anim("conjure");
            level.playSound(null, blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 1.2f, 0.7f);
            Vec3 back = position().add(forward().scale(-1.3)).add(0, 2.1, 0);
            // The back sigil lasts the whole move.
            vfx().sigil(palette(), back, forward(), 2.0f, end);
        }
        // Spawned at t 4 and spread evenly by base angle; with 4 scythes the angles are 0°, 90°,
        // 180° and 270°.
        if (t == 4) {
            phantoms.clear();
            for (int i = 0; i < count; i++) {
                PhantomScythe phantom = new PhantomScythe(position(), Math.PI * 2 * i / count);
                phantoms.add(phantom);
                // Adding to effects is what makes tickEffects move and pose each phantom.
                effects.add(phantom);
            }
            level.playSound(null, blockPosition(), SoundEvents.ILLUSIONER_PREPARE_BLINDNESS,
                    SoundSource.HOSTILE, 1.3f, 0.8f);
        }
        faceTowards(target);
        // Scythe i is launched at t 22 + 7i, with the throw animation starting 3 ticks earlier.
        for (int i = 0; i < phantoms.size(); i++) {
            int at = start + i * gap;
            if (t == at - 3) anim("throw_left");
            if (t == at) phantoms.get(i).launch(target);
        }
        // Stops the held conjure loop one tick before the end; finishMove stops it as well.
        if (t == end - 1) stopTriggeredAnim("action", "conjure");
        return t >= end;
    }

    // ── Move: HELLFIRE ──────────────────────────────────────────────
    /** 3–5 fireballs, fired one at a time and aimed where the target is going. */
    private boolean tickHellfire(ServerLevel level, LivingEntity target, int t) {
        // Last tick is 16 + 10 × charges + 6: 52, 62 or 72 ticks.
        int charges = switch (getPhase()) { case BASE -> 3; case VIRUS -> 4; case INFERNO -> 5; };
        int start = 16;
        int gap = 10;
        int end = start + charges * gap + 6;
        if (t == 0) {
            anim("conjure");
            level.playSound(null, blockPosition(), SoundEvents.GHAST_WARN, SoundSource.HOSTILE, 1.4f, 0.8f);
            Vec3 back = position().add(forward().scale(-1.4)).add(0, 2.0, 0);
            vfx().sigil(Entity303Fx.Palette.ORANGE, back, forward(), 1.9f, end);
        }
        // Rise a little during the wind-up.
        if (t < 10) setDeltaMovement(getDeltaMovement().x, 0.14, getDeltaMovement().z);
        faceTowards(target);
        // Launch point: 0.5 blocks ahead, 0.6 blocks to his left (right() reversed) and 2.9 blocks
        // up.
        Vec3 hand = position().add(forward().scale(0.5)).add(right().scale(-0.6)).add(0, 2.9, 0);
        for (int i = 0; i < charges; i++) {
            int at = start + i * gap;
            // A charge orb appears 8 ticks before each shot.
            if (t == at - 8) {
                vfx().orb(Entity303Fx.Palette.ORANGE, hand, 0.8f, 7, 8);
            }
            if (t == at - 3) anim("throw_left");
            if (t == at) {
                // Each shot leads where the target is going.
                Vec3 aim = target.position().add(0, target.getBbHeight() * 0.5, 0);
                // Flight time is estimated at 1.3 blocks/tick. At 13 blocks that is 10 ticks, so a
                // target moving 0.2 blocks/tick sideways is aimed 2 blocks ahead. Only the
                // horizontal lead is applied.
                double flight = aim.distanceTo(hand) / 1.3;
                aim = aim.add(targetVelocity.x * flight, 0, targetVelocity.z * flight);
                Entity303Fireball fireball = new Entity303Fireball(this, level);
                // The fireball starts slow and speeds up, as set in Entity303Fireball.launch.
                fireball.launch(hand, aim.subtract(hand).normalize());
                level.addFreshEntity(fireball);
                level.playSound(null, blockPosition(), SoundEvents.GHAST_SHOOT,
                        SoundSource.HOSTILE, 1.2f, 0.8f);
                level.sendParticles(ParticleTypes.FLAME, hand.x, hand.y, hand.z, 12,
                        0.2, 0.2, 0.2, 0.08);
            }
        }
        if (t == end - 1) stopTriggeredAnim("action", "conjure");
        return t >= end;
    }

    // ── Move: DATA BEAM ─────────────────────────────────────────────
    /** The eyes charge, then a sustained laser turns toward the target (turn rate
     *  capped) and burns any hitbox crossing it. */
    private boolean tickDataBeam(ServerLevel level, LivingEntity target, int t) {
        // Charge lasts 20 ticks (16 in INFERNO), the beam fires for 30, 36 or 44 ticks, and it may
        // turn at most 2.2°, 2.8° or 3.5° per tick.
        int charge = getPhase() == Phase.INFERNO ? 16 : 20;
        int fire = switch (getPhase()) { case BASE -> 30; case VIRUS -> 36; case INFERNO -> 44; };
        double turnDeg = switch (getPhase()) { case BASE -> 2.2; case VIRUS -> 2.8; case INFERNO -> 3.5; };
        double maxTurn = Math.toRadians(turnDeg);
        // The beam starts just in front of his eyes, not at the eye point itself.
        Vec3 eyes = getEyePosition().add(forward().scale(0.6));
        // Aim point is the middle of the target's hitbox.
        Vec3 chest = target.position().add(0, target.getBbHeight() * 0.5, 0);

        if (t == 0) {
            anim("beam_charge");
            eyeFlash(level);
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE,
                    SoundSource.HOSTILE, 1.4f, 1.6f);
            vfx().sigil(palette(), eyes, chest.subtract(eyes), 1.1f, charge + fire + 4);
            vfx().orb(palette(), eyes, 0.55f, charge, charge + fire);
            // Removes any charge laser left over before making a new one.
            if (laser != null) laser.remove();
            laser = vfx().laser(palette().halo(), eyes, chest);
            beamDir = chest.subtract(eyes).normalize();
            beamHits.clear();
            beamScar = null;
        }
        if (t < charge) {
            // Tracks the target (leading it) through the wind-up.
            beamDir = chest.add(targetVelocity.scale(3)).subtract(eyes).normalize();
            facePoint(eyes.add(beamDir));
            if (laser != null && t % 2 == 0) {
                // The thin charge line is updated every other tick and thickens for the last 6
                // ticks of the charge.
                laser.aim(eyes, beamEnd(level, eyes), t > charge - 6 ? 0.1f : 0.04f, 2);
            }
            return false;
        }
        // At the end of the charge, the single charge line is replaced by a halo beam and a core
        // beam.
        if (t == charge) {
            if (laser != null) { laser.remove(); laser = null; }
            anim("beam_fire");
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.HOSTILE, 2.0f, 1.4f);
            beamHalo = vfx().laser(palette().halo(), eyes, beamEnd(level, eyes));
            beamCore = vfx().laser(palette().core(), eyes, beamEnd(level, eyes));
        }
        // Goes back to the held beam_charge pose after the 8-tick fire clip; the end tick or
        // finishMove stops it.
        if (t == charge + 8) anim("beam_charge");
        if (t < charge + fire) {
            Vec3 desired = chest.subtract(eyes).normalize();
            // When the target is more than maxTurn away, the new direction is a sine-weighted mix
            // of the old and wanted directions, which turns the beam by exactly maxTurn toward it.
            // For example, 10° off with a 2.2° cap leaves 7.8° next tick.
            double angle = Math.acos(Mth.clamp(beamDir.dot(desired), -1, 1));
            if (angle <= maxTurn) {
                beamDir = desired;
            } else {
                beamDir = beamDir.scale(Math.sin(angle - maxTurn)).add(desired.scale(Math.sin(maxTurn))).normalize();
            }
            Vec3 end = beamEnd(level, eyes);
            facePoint(eyes.add(beamDir));
            // Halo width swings between 0.36 and 0.48, and core width between 0.13 and 0.19.
            float pulse = (float) Math.sin(t * 0.9) * 0.03f;
            if (beamHalo != null) {
                beamHalo.aim(eyes, end, 0.42f + 2f * pulse, 1);
            }
            if (beamCore != null) {
                beamCore.aim(eyes, end, 0.16f + pulse, 1);
            }
            // Data pulses racing along the beam to the impact.
            if (t % 3 == 0) vfx().dataPulse(palette(), eyes, end);
            if (t % 10 == 0) {
                level.playSound(null, blockPosition(), SoundEvents.BEACON_AMBIENT,
                        SoundSource.HOSTILE, 2.0f, 1.8f);
            }
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, end.x, end.y, end.z,
                    3, 0.2, 0.2, 0.2, 0.15);
            level.sendParticles(phaseDust(1.4f), end.x, end.y, end.z, 2, 0.2, 0.2, 0.2, 0);
            // Lay a scar along the ground under the beam.
            double floor = groundY(level, end.x, end.z, end.y);
            // A scar is laid only when the beam end is within 1.2 blocks of the ground under it.
            Vec3 ground = end.y - floor < 1.2 ? new Vec3(end.x, floor, end.z) : null;
            if (ground != null && t % 3 == 0) {
                if (beamScar != null && beamScar.distanceTo(ground) > 0.4
                        && beamScar.distanceTo(ground) < 4) {
                    vfx().crack(palette(), List.of(beamScar, ground), 1, 24);
                }
                beamScar = ground;
            } else if (ground == null) {
                beamScar = null;
            }
            // Damage is checked every firing tick, but each entity is limited by the 10-tick gate.
            burnAlongBeam(eyes, end);
            return false;
        }
        // When firing ends, both beams are removed and a small impact burst plays at the last end
        // point.
        if (t == charge + fire) {
            if (beamHalo != null) { beamHalo.remove(); beamHalo = null; }
            if (beamCore != null) { beamCore.remove(); beamCore = null; }
            stopTriggeredAnim("action", "beam_charge");
            Vec3 end = beamEnd(level, eyes);
            vfx().sigil(palette(), end.subtract(beamDir.scale(0.3)), beamDir.scale(-1), 1.3f, 10);
            vfx().pixels(end.subtract(0, 1, 0), 16, 2.5f, palette());
            level.playSound(null, BlockPos.containing(end), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 0.8f, 1.6f);
        }
        // The move ends 6 ticks after the beam stops.
        return t >= charge + fire + 6;
    }

    /** Endpoint of the beam: first block in its path, or 36 blocks out. */
    private Vec3 beamEnd(ServerLevel level, Vec3 eyes) {
        // Beam reach is 36 blocks.
        Vec3 end = eyes.add(beamDir.scale(36));
        HitResult hit = level.clip(new ClipContext(eyes, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // Fluids are ignored and only block collision shapes stop the beam.
        return hit.getType() != HitResult.Type.MISS ? hit.getLocation() : end;
    }

    /** Burns every hitbox close to the beam segment (10-tick re-hit gate). */
    private void burnAlongBeam(Vec3 from, Vec3 end) {
        Vec3 seg = end.subtract(from);
        double len = seg.length();
        // A beam shorter than 0.001 blocks hits nothing.
        if (len < 1.0e-3) return;
        // The search box spans the segment, widened by 1 block on every side.
        for (LivingEntity entity : victims(new AABB(from, end).inflate(1.0))) {
            Vec3 mid = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
            // Projects the entity's mid-height point onto the segment, clamped to its ends, and
            // measures the gap. A 0.6-wide player is hit within 1.0 block of the beam line.
            double t = Mth.clamp(mid.subtract(from).dot(seg) / (len * len), 0, 1);
            if (mid.distanceTo(from.add(seg.scale(t))) > 0.7 + entity.getBbWidth() * 0.5) continue;
            // Each entity can be hit at most once every 10 ticks; the −100 default lets the first
            // hit through.
            int last = beamHits.getOrDefault(entity.getId(), -100);
            if (tickCount - last < 10) continue;
            beamHits.put(entity.getId(), tickCount);
            // Knockback and fire only follow a hit that hurt() accepted.
            if (strike(entity, 1.0f)) {
                knock(entity, beamDir, 0.35, 0.1);
                entity.igniteForSeconds(getPhase() == Phase.INFERNO ? 3.0f : 0.0f);
            }
        }
    }

    // ── Move: LIGHTNING MARK ────────────────────────────────────────
    /** Marks 3–7 spots around the target (the first leads its movement), then
     *  strikes them all with lightning at once. */
    private boolean tickLightningMark(ServerLevel level, LivingEntity target, int t) {
        // Mark counts are 3, 5 or 7 by phase.
        int marks = switch (getPhase()) { case BASE -> 3; case VIRUS -> 5; case INFERNO -> 7; };
        // Marks burn for fuse ticks before the strike: 32, or 26 in INFERNO. The move ends 8 ticks
        // after the strike.
        int fuse = getPhase() == Phase.INFERNO ? 26 : 32;
        if (t == 0) {
            anim("call_lightning");
            level.playSound(null, blockPosition(), SoundEvents.EVOKER_CAST_SPELL,
                    SoundSource.HOSTILE, 1.2f, 0.7f);
            // Mark 0 is led by fuse × 0.6 ticks of target velocity: 19.2 ticks, or 15.6 in
            // INFERNO.
            for (int i = 0; i < marks; i++) {
                Vec3 p;
                if (i == 0) {
                    // The first bolt leads the target's movement.
                    p = target.position().add(
                            targetVelocity.x * fuse * 0.6, 0, targetVelocity.z * fuse * 0.6);
                } else {
                    double angle = random.nextDouble() * Math.PI * 2;
                    // The other marks land 2–6.5 blocks from the target in random directions.
                    double radius = 2 + random.nextDouble() * 4.5;
                    p = target.position().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
                }
                // Snapped to the ground near the target's height and raised 0.02.
                Vec3 ground = new Vec3(p.x, groundY(level, p.x, p.z, target.getY()) + 0.02, p.z);
                movePoints.add(ground);
                vfx().sigil(palette(), ground, new Vec3(0, 1, 0), 1.8f, fuse);
            }
            // Charging orb above him.
            Vec3 tip = position().add(0, 4, 0);
            vfx().orb(palette(), tip, 0.7f, 8, fuse);
        }
        faceTowards(target);
        // Sparks mark each spot every 4 ticks until the strike.
        if (t < fuse && t % 4 == 0) {
            for (Vec3 p : movePoints) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y + 0.2, p.z,
                        3, 0.6, 0.1, 0.6, 0.05);
            }
        }
        if (t == fuse) {
            for (Vec3 p : movePoints) {
                // Bolts are visual only; damage comes from strike() below.
                LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
                if (bolt != null) {
                    bolt.moveTo(p.x, p.y, p.z);
                    bolt.setVisualOnly(true);
                    level.addFreshEntity(bolt);
                }
                // Starburst frames each strike.
                vfx().starburst(palette(), p, 6, 1.4, 2.8, 18,
                        (x, z) -> groundY(level, x, z, p.y));
                vfx().shockRing(palette(), p, 0.3f, 2.6f, 6);
                vfx().pixels(p, 8, 2.0f, palette());
                // Searches a 4 × 6 × 4 box centred on the mark, then keeps entities within 1.9
                // blocks horizontally. An entity standing where two marks overlap can be struck by
                // each.
                for (LivingEntity entity : victims(AABB.ofSize(p, 4, 6, 4))) {
                    if (Math.hypot(entity.getX() - p.x, entity.getZ() - p.z) <= 1.9
                            && strike(entity, 0.95f)) {
                        entity.igniteForSeconds(getPhase() == Phase.INFERNO ? 5.0f : 2.0f);
                    }
                }
            }
            // One thunder sound at the first mark, for all strikes together.
            level.playSound(null, BlockPos.containing(movePoints.get(0)),
                    SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 2.0f, 1.2f);
        }
        // The move ends 8 ticks after the strike.
        return t >= fuse + 8;
    }

    // ── Move: CLONE SWARM ───────────────────────────────────────────
    /** A ring of slots around the target: he glitches into one of them at random and
     *  clones fill the rest.  A player hitting the real one exposes the clones
     *  (see {@link #exposeClones}). */
    private boolean tickCloneSwarm(ServerLevel level, LivingEntity target, int t) {
        if (t == 0) {
            anim("summon");
            level.playSound(null, blockPosition(), SoundEvents.ILLUSIONER_PREPARE_MIRROR,
                    SoundSource.HOSTILE, 1.5f, 0.8f);
            vfx().errorStorm(position(), 8, 2.5, palette());
            vfx().pixels(position(), 24, 3.0f, palette());
        }
        if (t == 12) {
            // Clears any earlier clones first, since a phase-shift follow-up or a cue can start
            // this move while clones remain.
            popClones(level);
            // One slot is the real boss, the rest are clones.
            int decoys = getPhase() == Phase.INFERNO ? 4 : 3;
            int total = decoys + 1;
            int real = random.nextInt(total);
            double ringAngle = random.nextDouble() * Math.PI * 2;
            for (int i = 0; i < total; i++) {
                double a = ringAngle + Math.PI * 2 * i / total;
                Vec3 p = target.position().add(Math.cos(a) * 5.0, 1.7, Math.sin(a) * 5.0);
                vfx().scanline(palette(), p, 1.4f, 2.2f);
                if (i == real) {
                    // If the glitch finds no free spot he stays where he is, and the decoys still
                    // fill their slots.
                    glitchTo(level, p);
                } else {
                    Entity303MinionEntity clone = Entity303MinionEntity.summon(
                            ModEntityTypes.ENTITY_303_CLONE.get(), this, level, p,
                            getPhase() == Phase.INFERNO);
                    // A failed summon is skipped, leaving that slot empty.
                    if (clone != null) {
                        minions.add(clone);
                        vfx().pixels(p, 10, 1.5f, palette());
                    }
                }
            }
            level.playSound(null, blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE,
                    SoundSource.HOSTILE, 1.5f, 0.7f);
            faceTowards(target);
        }
        // The move ends at t 22, ten ticks after the swap.
        return t >= 22;
    }

    // ── Move: 303-MINI SUMMON ───────────────────────────────────────
    /** Spawns 2–3 minis (up to the mini limit) from a gate above him. */
    private boolean tickMini303(ServerLevel level, LivingEntity target, int t) {
        // The gate sits 3.6 blocks above him and is recomputed every tick as he drifts.
        Vec3 gate = position().add(0, 3.6, 0);
        if (t == 0) {
            anim("summon");
            level.playSound(null, blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON,
                    SoundSource.HOSTILE, 1.3f, 1.2f);
            vfx().sigil(palette(), gate, new Vec3(0, -1, 0), 1.8f, 26);
        }
        faceTowards(target);
        if (t == 14) {
            // Limited by MAX_MINIS: with 4 minis already out only 1 spawns, and at 5 or more
            // toSpawn is zero or less, so none spawn.
            long existingMini = minions.stream().filter(m -> !m.isClone()).count();
            int wanted = getPhase() == Phase.INFERNO ? 3 : 2;
            int toSpawn = (int) Math.min(wanted, MAX_MINIS - existingMini);
            for (int i = 0; i < toSpawn; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                // Each mini appears 1 block from the gate's axis, 0.8 blocks below it.
                Vec3 p = gate.add(Math.cos(a) * 1, -0.8, Math.sin(a) * 1);
                Entity303MinionEntity mini = Entity303MinionEntity.summon(
                        ModEntityTypes.ENTITY_303_MINI.get(), this, level, p,
                        getPhase() == Phase.INFERNO);
                if (mini != null) {
                    minions.add(mini);
                    vfx().pixels(p, 8, 1.2f, palette());
                }
            }
            level.playSound(null, blockPosition(), SoundEvents.VEX_CHARGE,
                    SoundSource.HOSTILE, 1.3f, 0.6f);
        }
        return t >= 22;
    }

    // ── Move: CODE RIFT ─────────────────────────────────────────────
    /** A fissure rips toward the target after an 8-tick wind-up; spikes erupt along
     *  it with staggered timing. */
    private boolean tickCodeRift(ServerLevel level, LivingEntity target, int t) {
        int wind = 8;
        if (t == 0) {
            anim("rift_slash");
            level.playSound(null, blockPosition(), SoundEvents.EVOKER_PREPARE_ATTACK,
                    SoundSource.HOSTILE, 1.2f, 0.8f);
            // The direction is fixed at t 0, so the rift follows where the target was at the
            // wind-up, falling back to his facing if it was directly under him.
            Vec3 dir = horizontal(target.position().subtract(position()));
            moveAnchor = dir.lengthSqr() < 1.0e-4 ? forward() : dir.normalize();
        }
        // Only turns to face the target during the wind-up.
        if (t < wind) {
            faceTowards(target);
            return false;
        }
        Vec3 dir = moveAnchor;
        if (t == wind) {
            Vec3 start = position().add(dir.scale(1.2));
            start = new Vec3(start.x, groundY(level, start.x, start.z, target.getY()), start.z);
            // Path from 1.2 blocks in front of him along the fixed direction, snapped to the
            // ground near the target's height.
            List<Vec3> rift = vfx().jaggedPath(start, dir, 16, 1.25, 0.45,
                    (x, z) -> groundY(level, x, z, target.getY()));
            vfx().crack(palette(), rift, 1, 26); // the whole fissure appears at once
            vfx().shockRing(palette(), start, 0.3f, 2.5f, 6);
            level.playSound(null, blockPosition(), SoundEvents.DEEPSLATE_BREAK,
                    SoundSource.HOSTILE, 1.6f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.EVOKER_CAST_SPELL,
                    SoundSource.HOSTILE, 1.3f, 0.6f);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            level.getBlockState(BlockPos.containing(start.x, start.y - 0.5, start.z))),
                    start.x, start.y + 0.2, start.z, 30, 0.5, 0.1, 0.5, 0.15);
            // A tall spike at each point along the rift, with a smaller one beside
            // every second point.
            for (int i = 1; i < rift.size(); i++) {
                Vec3 p = rift.get(i);
                // Each spike is shifted sideways by up to ±0.3 blocks.
                Vec3 side = new Vec3(-dir.z, 0, dir.x).scale((random.nextDouble() - 0.5) * 0.6);
                vfx().spike(palette(), p.add(side), 3 + i, 1.6f + random.nextFloat() * 0.9f,
                        Blocks.BLACK_CONCRETE.defaultBlockState(), 10);
                if (i % 2 == 0) {
                    vfx().spike(palette(), p.subtract(side), 4 + i, 1.0f + random.nextFloat() * 0.6f,
                            Blocks.BLACK_CONCRETE.defaultBlockState(), 9);
                }
                effects.add(new SpikeStrike(p, 4 + i, 1.1, 0.7f));
            }
            // Inferno: a ring of eight short cracks closes in on the target, each
            // ending in a spike.
            if (getPhase() == Phase.INFERNO) {
                Vec3 c = target.position();
                for (int s = 0; s < 8; s++) {
                    double a = s * Math.PI * 2 / 8;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    Vec3 outer = new Vec3(c.x + out.x * 3.2, 0, c.z + out.z * 3.2);
                    outer = new Vec3(outer.x, groundY(level, outer.x, outer.z, target.getY()), outer.z);
                    vfx().crack(palette(),
                            vfx().jaggedPath(outer, out.scale(-1), 2, 0.8, 0.25,
                                    (x, z) -> groundY(level, x, z, target.getY())), 2, 20);
                    // The spike erupts 2.4 blocks from the target.
                    double px = c.x + out.x * 2.4, pz = c.z + out.z * 2.4;
                    Vec3 p = new Vec3(px, groundY(level, px, pz, target.getY()), pz);
                    vfx().spike(palette(), p, 10, 2.0f, Blocks.BLACK_CONCRETE.defaultBlockState(), 10);
                    effects.add(new SpikeStrike(p, 11, 1.1, 0.7f));
                }
            }
        }
        // The move ends at t 22, but its SpikeStrike effects keep running until they fire.
        return t >= wind + 14;
    }

    // ── Move: CORRUPTION ────────────────────────────────────────────
    /** Floor around the target corrupts into glitch tiles; standing on one deals
     *  damage every 10 ticks and applies slowness and weakness. */
    private boolean tickCorruption(ServerLevel level, LivingEntity target, int t) {
        if (t == 0) {
            anim("corrupt");
            level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.HOSTILE, 1.5f, 0.5f);
        }
        // Tiles are laid at t 10 around where the target is at that moment.
        if (t == 10) {
            level.playSound(null, target.blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(),
                    SoundSource.HOSTILE, 2.0f, 0.5f);
            vfx().errorStorm(target.position(), 6, 5.0, palette());
            BlockPos center = target.blockPosition();
            int radius = 6;
            // Chance for each tile outside the centre to be corrupted: 35%, or 45% in INFERNO.
            double density = getPhase() == Phase.INFERNO ? 0.45 : 0.35; // sparse, so it stays dodgeable
            int duration = getPhase() == Phase.INFERNO ? 160 : 130;
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Restricts tiles to a disc of radius 6 blocks.
                    if (x * x + z * z > radius * radius) continue;
                    // The 3 × 3 tiles under the target are always corrupted, so standing still is
                    // never safe.
                    boolean forced = Math.abs(x) <= 1 && Math.abs(z) <= 1;
                    if (!forced && random.nextDouble() > density) continue;
                    double wx = center.getX() + x + 0.5, wz = center.getZ() + z + 0.5;
                    double surface = groundY(level, wx, wz, target.getY());
                    // The tile is the block just below the surface found by groundY.
                    BlockPos tile = BlockPos.containing(wx, surface - 0.5, wz);
                    // Air tiles are skipped, so no tiles appear over gaps.
                    if (level.getBlockState(tile).isAir()) continue;
                    // Rings activate outward in turn.
                    int warn = 14 + (int) Math.sqrt(x * x + z * z) * 2;
                    vfx().corruptTile(new Vec3(tile.getX(), surface, tile.getZ()), warn, duration,
                            ((tile.getX() + tile.getZ()) & 1) == 0);
                    effects.add(new CorruptTile(tile, warn, duration));
                }
            }
        }
        faceTowards(target);
        // The move itself ends at t 30, but its tiles outlive it.
        return t >= 30;
    }

    // ── Move: THROW THE REAL SCYTHE ─────────────────────────────────
    /** Hurls his actual scythe, which returns to be caught.  At most one in flight:
     *  while it's out the selector won't re-throw. */
    private boolean tickScytheThrow(ServerLevel level, LivingEntity target, int t) {
        if (t == 0) {
            anim("throw");
            level.playSound(null, blockPosition(), SoundEvents.BLAZE_AMBIENT, SoundSource.HOSTILE, 1.2f, 0.6f);
        }
        // The scythe leaves at t 8, after a flame wind-up.
        int release = 8;
        if (t < release) {
            faceTowards(target);
            level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 1.4, getZ(),
                    6, 0.9, 0.4, 0.9, 0.02);
        }
        if (t == 3) {
            vfx().slash(Entity303Fx.Palette.ORANGE, position().add(0, 1.2, 0),
                    forward(), 2.2, 180, -170, 8, 0.5f, 4);
        }
        // Only throws if no scythe is already out; a cue could start this move while one is still
        // flying.
        if (t == release && thrownScythe == null) {
            Vec3 hand = position().add(forward().scale(0.8)).add(0, 1.6, 0);
            // Aims at the target's middle, led by 8 ticks of its velocity in all three axes.
            Vec3 aim = target.position().add(0, target.getBbHeight() * 0.5, 0)
                    .add(targetVelocity.scale(8.0)); // lead the moving target
            // Damage is 90% of his attack attribute, and canHarm limits what the scythe may hit.
            thrownScythe = ThrownScythe.launch(level, this, heldScythe(getPhase() == Phase.INFERNO),
                    2.2f, 3, hand, aim, 24.0, 1.15,
                    (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.9f, true,
                    this::canHarm);
            if (thrownScythe != null) {
                // His hand is emptied only when the launch produced a scythe.
                setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                vfx().shockRing(Entity303Fx.Palette.ORANGE, hand, 0.3f, 2.0f, 5);
            }
        }
        if (t > release) faceTowards(target);
        // Ends when the scythe is gone or caught, or at t 113 at the latest. A scythe still out
        // keeps flying and returning through tickThrownScythe after the move ends.
        return t > release && (thrownScythe == null || thrownScythe.isCaught() || t > 112);
    }

    /** Drives the thrown scythe and returns it to his hand when caught. */
    private void tickThrownScythe(ServerLevel level) {
        if (thrownScythe == null) return;
        // The catch is detected as a false-to-true change across tick(), so the hand is refilled
        // exactly once.
        boolean wasCaught = thrownScythe.isCaught();
        boolean removed = thrownScythe.tick();
        if (!wasCaught && thrownScythe.isCaught()) {
            setItemSlot(EquipmentSlot.MAINHAND, heldScythe(getPhase() == Phase.INFERNO));
            // No catch animation or flames during the death cinematic.
            if (currentMove != Move.DEATH) {
                anim("catch");
                level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 1.4, getZ(),
                        20, 0.4, 0.4, 0.4, 0.08);
            }
        }
        // Clearing the field lets a new throw start.
        if (removed) thrownScythe = null;
    }

    // ── Move: LAVA GEYSERS ──────────────────────────────────────────
    /** Six marked spots around the target (the first leads its movement) erupt one
     *  after another, launching and igniting whoever stands there. */
    private boolean tickLavaGeyser(ServerLevel level, LivingEntity target, int t) {
        // Six geysers. The first bursts 26 ticks in and each later one 4 ticks after the previous.
        int geysers = 6;
        int warn = 26;   // warning time before the first burst
        int stagger = 4;
        if (t == 0) {
            anim("raise");
            level.playSound(null, blockPosition(), SoundEvents.BLAZE_AMBIENT, SoundSource.HOSTILE, 1.5f, 0.5f);
            level.playSound(null, target.blockPosition(), SoundEvents.LAVA_AMBIENT,
                    SoundSource.HOSTILE, 2.0f, 0.6f);
            for (int i = 0; i < geysers; i++) {
                Vec3 p;
                if (i == 0) {
                    // Led at the target's velocity.
                    p = target.position().add(targetVelocity.scale(warn * 0.5));
                } else {
                    double a = random.nextDouble() * Math.PI * 2;
                    // The rest land 2.5–7.5 blocks from the target.
                    double r = 2.5 + random.nextDouble() * 5;
                    p = target.position().add(Math.cos(a) * r, 0, Math.sin(a) * r);
                }
                Vec3 ground = new Vec3(p.x, groundY(level, p.x, p.z, target.getY()), p.z);
                movePoints.add(ground);
                // Each sigil lasts until its own geyser bursts.
                vfx().sigil(Entity303Fx.Palette.ORANGE, ground.add(0, 0.02, 0),
                        new Vec3(0, 1, 0), 1.7f, warn + i * stagger);
            }
        }
        faceTowards(target);
        for (int i = 0; i < movePoints.size(); i++) {
            Vec3 p = movePoints.get(i);
            // Geyser i bursts at t 26 + 4i, so at 26, 30, …, 46.
            int at = warn + i * stagger;
            if (t < at && t % 3 == 0) { // surface bubbling through the warning
                level.sendParticles(ParticleTypes.LAVA, p.x, p.y + 0.1, p.z, 1, 0.6, 0, 0.6, 0);
                level.sendParticles(ParticleTypes.SMOKE, p.x, p.y + 0.1, p.z, 2, 0.6, 0.05, 0.6, 0.01);
            }
            if (t == at) {
                vfx().magmaEruption(p, (x, z) -> groundY(level, x, z, p.y));
                vfx().shockRing(Entity303Fx.Palette.ORANGE, p, 0.5f, 3.0f, 6);
                // Damage and launch are handled by MagmaGeyser on its first effect tick.
                effects.add(new MagmaGeyser(p));
            }
        }
        // The move ends at t 62, 16 ticks after the last burst.
        return t >= warn + geysers * stagger + 12;
    }

    // ── Move: SKULL BARRAGE ─────────────────────────────────────────
    /** Four volleys of homing wither skulls from three points around him; on odd
     *  volleys the top skull is a dangerous one with a bigger blast. */
    private boolean tickSkullBarrage(ServerLevel level, LivingEntity target, int t) {
        // Volleys at t 16, 28, 40 and 52, ending at t 70.
        int volleys = 4;
        int start = 16;
        int gap = 12;
        int end = start + volleys * gap + 6;
        if (t == 0) {
            anim("barrage");
            level.playSound(null, blockPosition(), SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 1.5f, 0.7f);
        }
        // Rises for the first 12 ticks.
        if (t < 12) {
            setDeltaMovement(getDeltaMovement().x, 0.12, getDeltaMovement().z); // rise a little
        }
        faceTowards(target);
        Vec3 base = position().add(0, 1.5, 0);
        // Two mouths 2.2 blocks to each side and 1.2 ahead, and one 2.2 blocks above the base
        // point. They are recomputed every tick as he turns.
        Vec3[] mouths = {
                base.add(forward().scale(1.2)).add(right().scale(-2.2)),
                base.add(forward().scale(1.2)).add(right().scale(2.2)),
                base.add(0, 2.2, 0)
        };
        // Each mouth's sigil shows from t 12 until the last volley is over.
        if (t == 12) {
            for (Vec3 mouth : mouths) {
                vfx().sigil(palette(), mouth, target.position().subtract(mouth), 0.9f, end - 12);
            }
        }
        // Fires only on volley ticks: 16 + 12k for k from 0 to 3.
        if (t >= start && (t - start) % gap == 0 && (t - start) / gap < volleys) {
            int volley = (t - start) / gap;
            for (int m = 0; m < mouths.length; m++) {
                HomingSkull skull = new HomingSkull(this, level, target);
                skull.launch(mouths[m], target.position().add(0, target.getBbHeight() * 0.5, 0)
                        .subtract(mouths[m]).normalize());
                skull.setDangerous(m == 2 && volley % 2 == 1); // the top skull on odd volleys
                level.addFreshEntity(skull);
                level.sendParticles(ParticleTypes.LARGE_SMOKE, mouths[m].x, mouths[m].y, mouths[m].z,
                        4, 0.1, 0.1, 0.1, 0.02);
            }
            level.playSound(null, blockPosition(), SoundEvents.WITHER_SHOOT,
                    SoundSource.HOSTILE, 1.2f, 0.8f + random.nextFloat() * 0.3f);
        }
        if (t == end - 1) stopTriggeredAnim("action", "barrage");
        return t >= end;
    }

    // ── Move: DELETE WORLD (INFERNO) ────────────────────────────────
    /**
     * Channels in place for {@link #DELETE_CHANNEL_TICKS} ticks with a progress meter.
     * Hits during the channel count toward an interrupt threshold that scales with
     * the number of boss-bar players; reaching it staggers him.  If the channel
     * completes, every non-creative living entity within {@link #DELETE_RANGE} blocks
     * is marked and, {@link #DELETE_KILL_DELAY} ticks later, deleted — other legend
     * bosses withstand it.
     */
    private boolean tickDeleteWorld(ServerLevel level, int t) {
        if (t == 0) {
            // The channel holds him over the spot where it began.
            moveAnchor = position();
            anim("delete_channel");
            interruptHits = 0;
            lastInterruptTick = -1;
            // At least one player is assumed, so the threshold never drops below 6.
            int players = Math.max(1, getBossBarPlayers().size());
            interruptNeeded = Math.min(15, 6 + (players - 1) * 3);
            level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.HOSTILE, 3.0f, 0.5f);
            for (ServerPlayer player : getBossBarPlayers()) {
                player.sendSystemMessage(Component.translatable(
                                "message.legendarybosses.entity_303.delete_world")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
                player.sendSystemMessage(Component.translatable(
                                "message.legendarybosses.entity_303.delete_world_hint", interruptNeeded)
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
            Vec3 ground = new Vec3(getX(), groundY(level, getX(), getZ(), getY()) + 0.03, getZ());
            vfx().sigil(palette(), ground, new Vec3(0, 1, 0), 7.0f, 106);
            vfx().sigil(Entity303Fx.Palette.MAGENTA, ground.add(0, 0.05, 0), new Vec3(0, 1, 0), 4.0f, 106);
            // The hologram lasts 108 ticks, long enough to cover the 100-tick channel.
            deleteHologram = vfx().hologram(position().add(0, 4.2, 0), deleteHologramText(0),
                    1.6f, 0xCC000000, 108);
        }
        // Hold a hover above the anchor for the whole move.
        Vec3 center = moveAnchor;
        // Vertical speed is 20% of the gap to a point 2.6 blocks above the ground, capped at ±0.2.
        // Horizontal speed is zeroed, so knockback cannot move him during the move.
        double hoverY = groundY(level, center.x, center.z, center.y) + 2.6;
        setDeltaMovement(0, Mth.clamp((hoverY - getY()) * 0.2, -0.2, 0.2), 0);
        fallDistance = 0;
        if (t < DELETE_CHANNEL_TICKS) {
            // Particles drawn in toward him from all around.
            for (int i = 0; i < 12; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                double r = 3 + random.nextDouble() * 10;
                double px = Math.cos(a) * r, pz = Math.sin(a) * r;
                level.sendParticles(ParticleTypes.ENCHANT, getX() + px, getY() + random.nextDouble() * 3,
                        getZ() + pz, 0, -px, 1.0, -pz, 1.0);
            }
            if (t % 6 == 0) {
                double a = random.nextDouble() * Math.PI * 2;
                double r = 4 + random.nextDouble() * 6;
                Vec3 p = new Vec3(center.x + Math.cos(a) * r, hoverY - 2.4, center.z + Math.sin(a) * r);
                vfx().glyph(p, random.nextBoolean() ? "1010" : "0110", palette().rgb(), 3.0, 1, 16);
            }
            if (t % 20 == 10) vfx().errorStorm(position(), 3, 4.0, palette());
            if (t % 10 == 0) {
                level.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(),
                        SoundSource.HOSTILE, 2.0f, 0.5f + t / 80f);
            }
            // The progress display refreshes every 5 ticks, and each counted hit also refreshes
            // it.
            if (t % 5 == 0) sendDeleteProgress(t);
            return false;
        }
        // The channel completed without being interrupted.
        if (t == DELETE_CHANNEL_TICKS) {
            stopTriggeredAnim("action", "delete_channel");
            anim("summon");
            level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.HOSTILE, 3.0f, 0.5f);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 3.0f, 0.6f);
            level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1, getZ(), 2, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, getX(), getY() + 0.5, getZ(),
                    3, 2.0, 0.5, 2.0, 0);
            Vec3 ground = new Vec3(getX(), hoverY - 2.6, getZ());
            vfx().sigil(palette(), ground.add(0, 0.06, 0), new Vec3(0, 1, 0), 10f, 14);
            vfx().starburst(palette(), ground, 12, 4.0, 9.0, 30,
                    (x, z) -> groundY(level, x, z, ground.y));
            vfx().shockRing(palette(), ground, 1.0f, 32f, 14);
            vfx().shockRing(Entity303Fx.Palette.MAGENTA, ground, 0.5f, 22f, 12);
            vfx().pixels(position(), 40, 6.0f, palette());
            glitchBurst(level, position(), 150);
            for (ServerPlayer player : getBossBarPlayers()) {
                player.sendSystemMessage(Component.translatable(
                                "message.legendarybosses.entity_303.delete_world_done")
                        .withStyle(ChatFormatting.DARK_RED));
            }
            deleteVictims.clear();
            Component title = Component.literal("DELETED")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
            Component subtitle = Component.literal("rm -rf ./world").withStyle(ChatFormatting.GRAY);
            // Marks every entity canHarm accepts within 48 blocks of his feet, measured in a
            // sphere.
            for (LivingEntity entity : inRange(DELETE_RANGE)) {
                // Players in creative or spectator mode are never marked.
                if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) continue;
                deleteVictims.add(entity);
                Vec3 feet = entity.position();
                vfx().scanline(palette(), feet, entity.getBbWidth() + 0.6f, entity.getBbHeight() + 0.4f);
                vfx().hologram(feet.add(0, entity.getBbHeight() + 0.7, 0),
                        Component.literal("DELETING...").withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                        0.9f, 0xCC000000, 14);
                vfx().pixels(feet, 8, 1.5f, palette());
                if (entity instanceof ServerPlayer serverPlayer) {
                    // Title timing: 0-tick fade-in, 30-tick hold, 10-tick fade-out.
                    serverPlayer.connection.send(new ClientboundSetTitlesAnimationPacket(0, 30, 10));
                    serverPlayer.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
                    serverPlayer.connection.send(new ClientboundSetTitleTextPacket(title));
                }
            }
        }
        // Kills land at t 110, ten ticks after the blast.
        if (t == DELETE_CHANNEL_TICKS + DELETE_KILL_DELAY) {
            for (LivingEntity entity : deleteVictims) {
                Vec3 at = entity.position();
                // Other legend bosses withstand the delete.
                if (entity instanceof AbstractLegendBoss boss && boss.isAlive() && entity.level() == level) {
                    boss.withstand(this);
                    vfx().glyph(at.add(0, entity.getBbHeight() + 0.6, 0), "PERMISSION DENIED",
                            0x55FF55, 1.5, 0, 30);
                    vfx().errorStorm(at.add(0, entity.getBbHeight() * 0.5, 0), 4, 1.5,
                            Entity303Fx.Palette.MAGENTA);
                    continue;
                }
                // Effects play only when ForcedDeath.kill reports the entity was killed.
                if (entity.level() == level && ForcedDeath.kill(entity, ForcedDeath.deleted(this))) {
                    vfx().pixels(at.add(0, 0.2, 0), 28, 3.0f, palette());
                    vfx().errorStorm(at, 4, 1.5, palette());
                    vfx().glyph(at.add(0, entity.getBbHeight() + 0.6, 0), "DELETED", 0xFF2222, 1.5, 0, 30);
                    level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 1, at.z, 1, 0, 0, 0, 0);
                    level.playSound(null, entity.blockPosition(), SoundEvents.ITEM_BREAK,
                            SoundSource.HOSTILE, 1.5f, 0.5f);
                    LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
                    if (bolt != null) {
                        bolt.moveTo(at.x, at.y, at.z);
                        bolt.setVisualOnly(true);
                        level.addFreshEntity(bolt);
                    }
                }
            }
            deleteVictims.clear();
        }
        // The move ends at t 118.
        return t >= DELETE_CHANNEL_TICKS + 18;
    }

    /** Action-bar progress and the hologram meter during the channel. */
    private void sendDeleteProgress(int t) {
        // At t 45 this gives 45%, drawn as 4 full cells and 6 empty cells.
        int pct = Math.min(100, t * 100 / DELETE_CHANNEL_TICKS);
        int filled = pct / 10;
        MutableComponent bar = Component.literal("[")
                .append(Component.literal("\u2588".repeat(filled)).withStyle(ChatFormatting.DARK_RED))
                .append(Component.literal("\u2591".repeat(10 - filled)).withStyle(ChatFormatting.DARK_GRAY))
                .append("] " + pct + "%");
        // The action bar shows the bar and the current and needed interrupt counts.
        Component line = Component.translatable("message.legendarybosses.entity_303.delete_progress",
                bar, interruptHits, interruptNeeded).withStyle(ChatFormatting.RED);
        for (ServerPlayer player : getBossBarPlayers()) {
            player.displayClientMessage(line, true);
        }
        // The hologram is updated only while its display entity is still alive.
        if (deleteHologram != null && deleteHologram.alive()) {
            deleteHologram.setText(deleteHologramText(pct));
        }
    }

    /** The channel's floating meter. */
    private Component deleteHologramText(int pct) {
        // Integer division fills one cell per full 10%.
        int filled = pct / 10;
        return Component.literal("DELETING WORLD\n")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD)
                .append(Component.literal("\u2588".repeat(filled)).withStyle(ChatFormatting.DARK_RED))
                .append(Component.literal("\u2591".repeat(10 - filled)).withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(" " + pct + "%\n").withStyle(ChatFormatting.WHITE))
                .append(Component.literal("INTERRUPT " + interruptHits + "/" + interruptNeeded)
                        .withStyle(ChatFormatting.GREEN));
    }

    /** One countable hit during the channel (at most one per tick, and only once
     *  invulnerability has mostly worn off).  At the threshold the channel crashes
     *  into a long stagger. */
    private void countInterruptHit() {
        // Skips a second hit in the same tick and any hit while invulnerableTime is above 10. This
        // runs before super.hurt, so the value is the one left by the previous hit.
        if (tickCount == lastInterruptTick || invulnerableTime > 10) return;
        lastInterruptTick = tickCount;
        interruptHits++;

        // The counter updates before this check; the effects and any stagger need a server level.
        if (!(level() instanceof ServerLevel level)) return;
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 1.2, getZ(),
                12, 0.4, 0.5, 0.4, 0.2);
        level.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(),
                SoundSource.HOSTILE, 1.5f, 1.8f);
        vfx().pixels(position(), 8, 2.0f, palette());
        // Refreshes the meter straight away so the new count shows.
        sendDeleteProgress(moveTick);
        // Reaching the threshold cancels the channel, so the blast and the kills never happen.
        if (interruptHits >= interruptNeeded) {
            for (ServerPlayer player : getBossBarPlayers()) {
                player.sendSystemMessage(Component.translatable(
                        "message.legendarybosses.entity_303.delete_interrupted")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
            }
            level.playSound(null, blockPosition(), SoundEvents.ITEM_BREAK, SoundSource.HOSTILE, 2.0f, 0.5f);
            if (deleteHologram != null) {
                deleteHologram.setText(Component.literal("PROCESS CRASHED")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
            }
            vfx().errorStorm(position(), 10, 3.0, Entity303Fx.Palette.MAGENTA);
            glitchBurst(level, position(), 80);
            startStagger(80); // a long break
        }
    }

    // ── Move: STAGGER ───────────────────────────────────────────────
    /** Shows an ERROR hologram and drops out of the air; he takes extra damage meanwhile. */
    private boolean tickStagger(ServerLevel level, int t) {
        if (t == 0) {
            // Gravity is turned on so he drops.
            anim("stagger");
            setNoGravity(false);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.0f, 1.8f);
            vfx().pixels(position(), 16, 2.5f, palette());
            // The ERROR hologram shows for the stagger's length, capped at 40 ticks.
            vfx().hologram(position().add(0, 2.6, 0),
                    Entity303Fx.colored("ERROR", 0xFF3030), 1.2f, 0xAA000000, Math.min(staggerTicks, 40));
        }
        // Gravity is forced on every tick so nothing switches hover back on mid-stagger.
        setNoGravity(false);
        if (t % 4 == 0) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 2.1, getZ(),
                    3, 0.3, 0.1, 0.3, 0.05);
            level.sendParticles(random.nextBoolean() ? glitchMagenta(1.0f) : glitchBlack(1.0f),
                    getX(), getY() + 1.0, getZ(), 2, 0.3, 0.6, 0.3, 0);
        }
        // Lasts staggerTicks ticks: 25 after exposed clones, 30 after a returned fireball, 80
        // after an interrupted delete.
        return t >= staggerTicks;
    }

    /** Interrupts the current move with a stagger (not during death or phase shift). */
    private void startStagger(int ticks) {
        // Death and phase shift are never interrupted.
        if (currentMove == Move.DEATH || currentMove == Move.PHASE_SHIFT) return;
        if (!(level() instanceof ServerLevel level)) return;
        // Finishes the running move properly, so its beams and phantoms are cleaned up.
        if (currentMove != null) finishMove(level);
        staggerTicks = ticks;
        // STAGGER is targetless, so it runs even if he has no target.
        startMove(Move.STAGGER, getTarget());
    }

    // ── Move: PHASE SHIFT ───────────────────────────────────────────
    private boolean tickPhaseShift(ServerLevel level, int t) {
        // Uses the current phase if pendingPhase is already cleared, which happens after
        // phaseBurst at t 36.
        Phase toPhase = pendingPhase != null ? pendingPhase : getPhase();
        Entity303Fx.Palette pal = toPhase == Phase.INFERNO
                ? Entity303Fx.Palette.ORANGE : Entity303Fx.Palette.MAGENTA;

        if (t == 0) {
            anim("transform");
            level.playSound(null, blockPosition(),
                    toPhase == Phase.INFERNO ? SoundEvents.BLAZE_AMBIENT : SoundEvents.WITHER_AMBIENT,
                    SoundSource.HOSTILE, 2.0f, 0.5f);
            // Both sigils last 40 ticks.
            Vec3 ground = groundBelow(level);
            vfx().sigil(pal, ground, new Vec3(0, 1, 0), 4.5f, 40);
            vfx().sigil(pal, ground.add(0, 0.05, 0), new Vec3(0, 1, 0), 2.5f, 40);
        }
        // Rises 0.06 blocks per tick for 20 ticks (1.2 blocks), then stays still.
        setDeltaMovement(t < 20 ? new Vec3(0, 0.06, 0) : Vec3.ZERO);
        fallDistance = 0;

        // Dissolve for 36 ticks, then burst into the new form and hold until tick 50.
        if (t >= 36) {
            // At t 36 the burst applies the new phase and clears pendingPhase.
            if (t == 36) {
                setInvisible(false);
                phaseBurst(level, toPhase);
            }
            // Holds in the new form until t 50.
            return t >= 50;
        }

        // Dissolution: particles stream in toward him.
        for (int i = 0; i < 10; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = 3 + random.nextDouble() * 4;
            double px = Math.cos(a) * r, pz = Math.sin(a) * r;
            ParticleOptions dust = toPhase == Phase.INFERNO ? ParticleTypes.FLAME
                    : (i % 2 == 0 ? glitchMagenta(1.4f) : ParticleTypes.REVERSE_PORTAL);
            level.sendParticles(dust, getX() + px, getY() + random.nextDouble() * 3,
                    getZ() + pz, 0, -px, 0.4, -pz, 0.12);
        }
        if (toPhase == Phase.VIRUS) {
            // Invisible 2 ticks out of every 6 during the VIRUS dissolve.
            setInvisible(t % 6 < 2); // flickers in and out
            if (t % 4 == 0) {
                level.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(),
                        SoundSource.HOSTILE, 1.5f, 0.5f + random.nextFloat());
            }
            if (t % 7 == 0) vfx().errorStorm(position(), 4, 3.0, pal);
        } else {
            if (t % 8 == 0) {
                level.playSound(null, blockPosition(), SoundEvents.FIRECHARGE_USE,
                        SoundSource.HOSTILE, 1.2f, 0.5f + t * 0.01f);
            }
            // The orb's size argument grows from 1.0 at t 0 to 2.2 at t 24.
            if (t % 6 == 0 && t <= 24) { // growing flame orb around him
                vfx().orb(pal, position().add(0, 1.2, 0), 1f + t * 0.05f, 3, 7);
            }
        }
        return false;
    }

    /** Switches to the new phase with a burst that hurts and knocks back everything within 8 blocks. */
    private void phaseBurst(ServerLevel level, Phase toPhase) {
        // pendingPhase is cleared here, but PHASE_SHIFT still blocks threshold checks until the
        // move finishes at t 50.
        pendingPhase = null;
        setPhase(toPhase);

        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(getX(), getY(), getZ());
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        Vec3 ground = groundBelow(level);
        vfx().starburst(palette(), ground, 9, 2.5, 5.5, 26,
                (x, z) -> groundY(level, x, z, ground.y));
        vfx().shockRing(palette(), ground, 0.8f, 14f, 10);
        vfx().pixels(position(), 30, 5.0f, palette());

        level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_GROWL,
                SoundSource.HOSTILE, 2.0f, toPhase == Phase.INFERNO ? 0.5f : 0.9f);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, getX(), getY() + 1, getZ(),
                1, 0, 0, 0, 0);
        if (toPhase == Phase.INFERNO) {
            level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 1, getZ(),
                    160, 1.5, 1.5, 1.5, 0.15);
            level.sendParticles(ParticleTypes.LAVA, getX(), getY() + 1, getZ(),
                    30, 1.5, 1.0, 1.5, 0);
        } else {
            glitchBurst(level, position(), 140);
            vfx().errorStorm(position(), 12, 4.0, palette());
        }
        // Searches a box 8 blocks out from his hitbox, not a sphere. Knockback applies even if the
        // 0.3× strike was rejected.
        for (LivingEntity e : victims(getBoundingBox().inflate(8))) {
            Vec3 away = horizontal(e.position().subtract(position()));
            strike(e, 0.3f);
            knock(e, away.lengthSqr() < 1.0e-4 ? forward() : away, 2.2, 0.6);
            if (toPhase == Phase.INFERNO) e.igniteForSeconds(5);
        }
        for (ServerPlayer player : getBossBarPlayers()) {
            player.sendSystemMessage(Component.translatable(toPhase == Phase.INFERNO
                    ? "message.legendarybosses.entity_303.phase_inferno"
                    : "message.legendarybosses.entity_303.phase_virus"));
        }
        // Each new form brings permanent buffs.
        if (toPhase == Phase.VIRUS) {
            // Endless Strength I, with particles and icon hidden.
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, Integer.MAX_VALUE, 0,
                    false, false));
            // The first fake chat line in VIRUS comes after 200 ticks instead of the initial 400.
            fakeMessageTimer = 200;
        } else if (toPhase == Phase.INFERNO) {
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, Integer.MAX_VALUE, 0,
                    false, false));
            addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, Integer.MAX_VALUE, 1,
                    false, false));
            // The 900-tick cooldown from the enum is replaced by 400 for the first cast.
            moveCooldowns.put(Move.DELETE_WORLD, 400); // first world-ender comes a while in
            // The scan wave starts at the burst spot.
            startDebug(level);
        }
    }

    // ── INFERNO debug mode ──────────────────────────────────────────

    /** entity id → tick of its last debug FX (throttles the effects per entity). */
    private final Map<Integer, Integer> debugFlash = new HashMap<>();

    /** Tick of the death cinematic at which the climax plays. */
    private static final int DEATH_CLIMAX_TICK = 90;

    /** Entering inferno: a scan wave sets everything it reaches to {@code HP = 20}. */
    private void startDebug(ServerLevel level) {
        // The scan is centred on the ground below him at this moment and does not follow him.
        Vec3 ground = groundBelow(level);
        effects.add(new DebugScan(ground));
        vfx().shockRing(palette(), ground, 1.0f, (float) DEBUG_RANGE, 40);
        vfx().shockRing(Entity303Fx.Palette.MAGENTA, ground, 0.5f, (float) DEBUG_RANGE * 0.9f, 40);
        vfx().sigil(palette(), ground.add(0, 0.04, 0), new Vec3(0, 1, 0), 5f, 40);
        vfx().hologram(position().add(0, 3.6, 0), Component.literal("DEBUG MODE\n")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                        .append(Component.literal("setHealth(20);  absorption = 0;")
                                .withStyle(ChatFormatting.WHITE)),
                1.2f, 0xCC000000, 70);
        vfx().errorStorm(position(), 8, 4.0, palette());
        level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.HOSTILE, 2.5f, 1.4f);
        level.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(),
                SoundSource.HOSTILE, 2.5f, 0.5f);
        for (ServerPlayer player : getBossBarPlayers()) {
            player.sendSystemMessage(Component.translatable("message.legendarybosses.entity_303.debug")
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /** {@link #DEBUG_RANGE} kept equal to {@link #DELETE_RANGE}. */
    private static final double DEBUG_RANGE = DELETE_RANGE;
    /** The health debug mode pins everything to. */
    private static final float DEBUG_HEALTH = 20f;

    /** Growth of the scan wave's radius in blocks per tick. */
    private static final double DEBUG_SCAN_SPEED = 1.2;

    /** The scan wave: the radius expands to {@link #DEBUG_RANGE} and every entity it
     *  reaches is debugged once. */
    private final class DebugScan extends Effect {
        /**
         * Fixed centre for the whole sweep.
         */
        private final Vec3 center;
        /**
         * Ids already debugged, so each entity is handled once however many ticks it stays inside
         * the radius.
         */
        private final Set<Integer> scanned = new HashSet<>();
        /**
         * Starts at 0 and grows each tick.
         */
        private double radius;

        DebugScan(Vec3 center) {
            this.center = center;
        }

        @Override
        boolean tick(ServerLevel level) {
            // Grows 1.2 blocks per tick up to 48, so the sweep takes 40 ticks.
            radius = Math.min(DEBUG_RANGE, radius + DEBUG_SCAN_SPEED);
            // Uses the current radius around the fixed centre, so entities are reached as the wave
            // passes them.
            for (LivingEntity entity : inRange(center, radius)) {
                if (scanned.add(entity.getId())) {
                    debugEntity(level, entity);
                }
            }
            // Returning true removes the effect, which is the signal that lets aiStep start
            // tickDebug.
            return radius >= DEBUG_RANGE;
        }
    }

    /** One entity hit by the scan wave: set to {@link #DEBUG_HEALTH} with absorption
     *  removed.  Legend bosses are denied instead. */
    private void debugEntity(ServerLevel level, LivingEntity entity) {
        // Legend bosses are never set to 20 HP.
        if (entity instanceof AbstractLegendBoss boss) {
            Vec3 at = entity.position();
            vfx().scanline(palette(), at, entity.getBbWidth() + 0.6f, entity.getBbHeight() + 0.4f);
            vfx().glyph(at.add(0, entity.getBbHeight() + 0.6, 0),
                    "ACCESS DENIED", 0x55FF55, 1.2, 0, 34);
            boss.withstand(this);
            return;
        }
        // Rounds the combined health and absorption up for display. For example, 6.5 HP with 4
        // absorption shows as 11.
        int before = Mth.ceil(entity.getHealth() + entity.getAbsorptionAmount());
        entity.setAbsorptionAmount(0f);
        // Health is set to 20 whether it was higher or lower, so an entity below 20 is healed up
        // to it. LivingEntity.setHealth clamps to max health, so a 10-max mob ends at 10.
        entity.setHealth(DEBUG_HEALTH);
        Vec3 at = entity.position();
        vfx().scanline(palette(), at, entity.getBbWidth() + 0.6f, entity.getBbHeight() + 0.4f);
        vfx().glyph(at.add(0, entity.getBbHeight() + 0.6, 0),
                "HP " + before + " \u2192 " + (int) DEBUG_HEALTH, Entity303Fx.Palette.ORANGE.rgb(),
                1.2, 0, 34);
        vfx().pixels(at, 6, 1.2f, palette());
        level.playSound(null, entity.blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(),
                SoundSource.HOSTILE, 1.4f, 0.7f);
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal("[DEBUG] HP = " + (int) DEBUG_HEALTH)
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
        }
        // Records the effects time, so tickDebug waits 10 ticks before showing more effects for
        // this entity.
        debugFlash.put(entity.getId(), tickCount);
    }

    /** After the scan: anything in range (bosses excepted) above {@link #DEBUG_HEALTH}
     *  or with absorption is pushed back down. */
    private void tickDebug(ServerLevel level) {
        // Rechecks everything canHarm accepts within 48 blocks of him every tick while in INFERNO
        // after the scan.
        for (LivingEntity entity : inRange(DEBUG_RANGE)) {
            // Legend bosses are skipped.
            if (entity instanceof AbstractLegendBoss) continue;
            // Already pinned: leave it.
            if (entity.getHealth() <= DEBUG_HEALTH && entity.getAbsorptionAmount() <= 0f) continue;

            // Absorption is cleared and health lowered to 20. Unlike the scan, this never raises
            // health.
            entity.setAbsorptionAmount(0f);
            if (entity.getHealth() > DEBUG_HEALTH) entity.setHealth(DEBUG_HEALTH);
            // Health is pinned every tick, but effects show at most once per 10 ticks per entity.
            Integer last = debugFlash.get(entity.getId());
            if (last != null && tickCount - last < 10) continue; // throttle the FX
            debugFlash.put(entity.getId(), tickCount);
            Vec3 at = entity.position();
            vfx().glyph(at.add(0, entity.getBbHeight() + 0.5, 0),
                    "HP = " + (int) DEBUG_HEALTH, Entity303Fx.Palette.ORANGE.rgb(),
                    0.8, 0, 20);
            vfx().pixels(at, 4, 1.0f, palette());
            level.playSound(null, entity.blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(),
                    SoundSource.HOSTILE, 1.0f, 1.6f);
            if (entity instanceof ServerPlayer player) {
                player.displayClientMessage(Component.literal("[DEBUG] HP = " + (int) DEBUG_HEALTH)
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
            }
        }
        // Prune stale FX entries.
        if (tickCount % 200 == 0) {
            // Every 200 ticks, entries older than 200 ticks are dropped.
            debugFlash.values().removeIf(t -> tickCount - t > 200);
        }
    }

    private List<LivingEntity> inRange(double radius) {
        return inRange(position(), radius);
    }

    /**
     * Entities inside the box are filtered to a true sphere by feet position. An entity whose feet
     * are 48.1 blocks away is dropped even if its body is inside.
     */
    private List<LivingEntity> inRange(Vec3 center, double radius) {
        double sq = radius * radius;
        List<LivingEntity> found = victims(new AABB(center, center).inflate(radius));
        found.removeIf(e -> e.position().distanceToSqr(center) > sq);
        return found;
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Phase transitions
    // ═══════════════════════════════════════════════════════════════════

    private void checkPhaseThresholds() {
        // No threshold checks during a transform, the death cinematic or while a phase change is
        // pending.
        if (currentMove == Move.PHASE_SHIFT || currentMove == Move.DEATH || pendingPhase != null) return;
        // At the base 2800 max health, VIRUS starts at 1848 HP or less and INFERNO at 924 or less.
        float healthFraction = getHealth() / getMaxHealth();
        Phase phase = getPhase();
        // The else-if moves one phase at a time. A hit taking him from BASE below 33% goes to
        // VIRUS first, and the INFERNO check runs after that transform finishes.
        if (phase == Phase.BASE && healthFraction <= VIRUS_HEALTH_FRACTION) {
            beginPhaseShift(Phase.VIRUS);
        } else if (phase == Phase.VIRUS && healthFraction <= INFERNO_HEALTH_FRACTION) {
            beginPhaseShift(Phase.INFERNO);
        }
    }

    private void beginPhaseShift(Phase next) {
        // Ends the running move properly before the transform takes the move slot.
        if (currentMove != null && level() instanceof ServerLevel level) finishMove(level);
        pendingPhase = next;
        // Uses the current target, which may be null; PHASE_SHIFT is targetless.
        startMove(Move.PHASE_SHIFT, getTarget());
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Entrance cinematic
    // ═══════════════════════════════════════════════════════════════════

    private void playEntrance(ServerLevel level) {
        // Visual-only bolt, no damage.
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(getX(), getY(), getZ());
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        anim("arrive");
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 1.0f, 0.7f);
        eyeFlash(level);
        glitchBurst(level, position(), 40);
        Vec3 ground = groundBelow(level);
        vfx().sigil(palette(), ground, new Vec3(0, 1, 0), 3.2f, 40);
        vfx().starburst(palette(), ground, 7, 2.0, 4.0, 30,
                (x, z) -> groundY(level, x, z, ground.y));
        vfx().shockRing(palette(), ground, 0.5f, 8.0f, 10);
        vfx().pixels(position(), 24, 3.0f, palette());

        // Calling card: a yellow "joined the game" line.
        net.minecraft.network.chat.Component calling =
                net.minecraft.network.chat.Component.translatable(
                                "multiplayer.player.joined", getDisplayName())
                        .withStyle(ChatFormatting.YELLOW);
        vfx().hologram(position().add(0, 3.0, 0), calling, 1.3f, 0x88000000, 60);
        // Players within 48 blocks of his hitbox get the join-message line in chat.
        for (ServerPlayer nearby : level.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(48))) {
            nearby.sendSystemMessage(calling);
        }
        // Shockwave: anything too close gets shoved away
        for (Entity entity : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(4), e -> e != this)) {
            Vec3 push = entity.position().subtract(position()).normalize().scale(1.2);
            entity.setDeltaMovement(push.x, 0.4, push.z);
            // Marks the change so the new velocity reaches the client.
            entity.hurtMarked = true;
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Clones
    // ═══════════════════════════════════════════════════════════════════

    /** Makes every living clone vanish and drops dead minions from the list. */
    private void popClones(ServerLevel level) {
        // Only living clones vanish; minis stay.
        for (Entity303MinionEntity minion : minions) {
            if (minion.isClone() && minion.isAlive()) {
                minion.vanish(level);
            }
        }
        // Also drops vanished and dead entries so the clone check in chooseMove sees the new
        // state.
        minions.removeIf(m -> !m.isAlive() || m.isRemoved());
    }

    /** A player hit the real boss while clones were up: the clones vanish, the player
     *  is told, and he staggers. */
    private void exposeClones(ServerLevel level, Player attacker) {
        // Does nothing unless a live clone is standing.
        if (minions.stream().noneMatch(m -> m.isClone() && m.isAlive())) return;
        popClones(level);
        level.playSound(null, blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE,
                SoundSource.HOSTILE, 1.5f, 0.5f);
        attacker.displayClientMessage(Component.translatable(
                        "message.legendarybosses.entity_303.exposed")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), true);
        // No stagger during forced states.
        if (currentMove == null || currentMove.weight > 0) startStagger(25);
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Fake chat messages
    // ═══════════════════════════════════════════════════════════════════

    /** Sends a random fake chat line to all boss-bar players: a fake "left the game",
     *  a fake death message, a whisper from him, or one of his own lines. */
    private void sendFakeMessage(LivingEntity target) {
        Component line;
        // Picks one of four kinds with equal odds, built from vanilla message keys so it looks
        // like real chat.
        switch (random.nextInt(4)) {
            case 0 -> line = Component.translatable("multiplayer.player.left",
                            target.getDisplayName())
                    .withStyle(ChatFormatting.YELLOW);
            case 1 -> line = Component.translatable("death.attack.mob",
                    target.getDisplayName(), getDisplayName());
            // Uses the vanilla incoming-whisper format with him as the sender.
            case 2 -> line = Component.translatable("commands.message.display.incoming",
                            getDisplayName(),
                            Component.translatable("message.legendarybosses.entity_303.whisper."
                                    + random.nextInt(TAUNT_LINE_COUNT)))
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            default -> line = Component.translatable(
                    "message.legendarybosses.entity_303.fake." + random.nextInt(FAKE_MESSAGE_COUNT));
        }
        // Every boss-bar player gets the same line.
        for (ServerPlayer player : getBossBarPlayers()) {
            player.sendSystemMessage(line);
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Death cinematic + kill credit
    // ═══════════════════════════════════════════════════════════════════

    /** Fake crash log posted to chat, one line at a time, during the death cinematic. */
    private static final String[] CRASH_LINES = {
            "java.lang.IllegalStateException: Entity303 is not responding",
            "    at net.minecraft.world.entity.Entity303.tick(Entity303.java:303)",
            "    at net.minecraft.server.level.ServerLevel.tickNonPassenger(ServerLevel.java:303)",
            "Caused by: java.lang.OutOfMemoryError: 303",
    };
    /** Set right before the real death, so {@link #die} lets it through. */
    private boolean finishingDeath;
    /**
     * Handle to the "not responding" hologram, so its text can change at t 55.
     */
    private DisplayFx.Handle deathDialog;
    /**
     * The blow that triggered the cinematic, used for credit when no player can be found.
     */
    private DamageSource deathSource;
    /**
     * Player credited with the kill: the player behind the blow, or else the last player who hurt
     * him.
     */
    private Player deathKiller;

    /** Lethal hits are saved at 1 HP and start the death cinematic, which ends in a
     *  real death credited to the killer.  Unstoppable sources and the final death
     *  go straight through. */
    @Override
    public void die(DamageSource source) {
        // He dies for real on the client, once finishDeath has set finishingDeath, or for any
        // source isUnstoppable accepts.
        if (!(level() instanceof ServerLevel level) || finishingDeath || isUnstoppable(source)) {
            super.die(source);
            return;
        }
        // Health goes back to 1 so he stays alive through the cinematic.
        setHealth(1f);
        // A second lethal blow during the cinematic only resets health again and keeps the first
        // credit.
        if (currentMove != Move.DEATH) {
            this.deathSource = source;
            // A direct player hit takes priority; otherwise the last player who hurt him gets
            // credit.
            this.deathKiller = source.getEntity() instanceof Player attacker
                    ? attacker : lastHurtByPlayer;
            beginDeathCinematic(level);
        }
    }

    /** Clears anything he had running, then starts the death cinematic. */
    private void beginDeathCinematic(ServerLevel level) {
        // The move slot is cleared without calling finishMove. clearFightLeftovers removes beams,
        // effects, minions and a thrown scythe.
        currentMove = null;
        pendingPhase = null;
        clearFightLeftovers(level);
        startMove(Move.DEATH, getTarget());
    }

    /** Rises, shakes and flickers under a "not responding" dialog while the crash log
     *  prints; at {@link #DEATH_CLIMAX_TICK} the climax kills him.  Never ends by itself. */
    private boolean tickDeathCinematic(ServerLevel level, int t) {
        if (t == 0) {
            // Fixes the spot he rises from and shakes around.
            moveAnchor = position();
            anim("death");
            setNoGravity(true);
            level.playSound(null, blockPosition(), SoundEvents.WITHER_DEATH,
                    SoundSource.HOSTILE, 2.0f, 1.4f);
            for (ServerPlayer player : getBossBarPlayers()) {
                player.sendSystemMessage(Component.translatable(
                                "message.legendarybosses.entity_303.death_line")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
            // The dialog lasts 94 ticks, slightly past the climax at t 90.
            deathDialog = vfx().hologram(position().add(0, 5.2, 0),
                    notRespondingText(false), 1.4f, 0xEE202020, 94);
        }
        // The dialog switches from "wait" to "closing".
        if (t == 55 && deathDialog != null) {
            deathDialog.setText(notRespondingText(true));
        }
        if (t % 12 == 6) {
            vfx().errorStorm(position(), 3, 3.0, palette());
        }
        if (t % 9 == 0) {
            vfx().pixels(position(), 6, 2.5f, palette());
        }
        // Collapse: shake mounting, floating up.
        Vec3 anchor = moveAnchor;
        // Rises 0.1 blocks per tick until he is 3 blocks up at t 30.
        double lift = Math.min(1.0, t / 30.0) * 3.0;
        // Shake grows from 0.05 to 0.23 blocks by t 90.
        double jitter = 0.05 + t * 0.002;
        // Places him directly each tick, not by velocity, so physics cannot move him off the
        // anchor.
        setPos(anchor.x + (random.nextDouble() - 0.5) * jitter,
                anchor.y + lift,
                anchor.z + (random.nextDouble() - 0.5) * jitter);
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0;
        // Flicker starts after tick 10 and speeds up.
        int flicker = Math.max(2, 10 - t / 10);
        setInvisible(t > 10 && t % flicker == 0);
        // More particles over time: 2 at first, 11 at t 90.
        level.sendParticles(random.nextBoolean() ? glitchMagenta(1.3f) : glitchBlack(1.3f),
                getX(), getY() + 1, getZ(), 2 + t / 10, 0.4, 0.8, 0.4, 0);
        if (t % 3 == 0) {
            level.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(),
                    SoundSource.HOSTILE, 1.5f, 0.5f + random.nextFloat() * 1.5f);
        }
        // Crash log into chat from tick 20, one line every 14 ticks.
        int lineIndex = (t - 20) / 14;
        if (t >= 20 && (t - 20) % 14 == 0 && lineIndex < CRASH_LINES.length) {
            Component line = Component.literal(CRASH_LINES[lineIndex]).withStyle(ChatFormatting.RED);
            for (ServerPlayer player : getBossBarPlayers()) {
                player.sendSystemMessage(line);
            }
        }
        // The climax at t 90 ends in finishDeath, which is what stops this move.
        if (t == DEATH_CLIMAX_TICK) {
            deathClimax(level);
        }
        return false;
    }

    /** The "not responding" dialog text. */
    private Component notRespondingText(boolean panicking) {
        // The first line names him. The second line says "wait" or "closing" depending on
        // panicking.
        MutableComponent text = Component.translatable(
                        "message.legendarybosses.entity_303.not_responding",
                        getDisplayName())
                .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD)
                .append(Component.literal("\n"));
        return panicking
                ? text.append(Component.translatable(
                        "message.legendarybosses.entity_303.not_responding_closing")
                        .withStyle(ChatFormatting.RED))
                : text.append(Component.translatable(
                        "message.legendarybosses.entity_303.not_responding_wait")
                        .withStyle(ChatFormatting.GRAY));
    }

    /** Final burst, farewell messages and the slayer advancement, then the real death. */
    private void deathClimax(ServerLevel level) {
        setInvisible(false);

        // The burst is placed on the ground below the anchor's height, not below his raised
        // position.
        Vec3 standAt = new Vec3(getX(), groundY(level, getX(), getZ(), moveAnchor.y), getZ());
        vfx().starburst(palette(), standAt, 12, 3.0, 7.0, 30,
                (x, z) -> groundY(level, x, z, standAt.y));
        vfx().shockRing(palette(), standAt, 1.0f, 24f, 14);
        vfx().pixels(position(), 60, 7.0f, palette());
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 3.0f, 0.6f);
        level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.HOSTILE, 3.0f, 0.5f);
        level.sendParticles(ParticleTypes.FLASH, getX(), getY() + 1, getZ(), 3, 0.5, 0.5, 0.5, 0);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, getX(), getY() + 1, getZ(),
                2, 1, 1, 1, 0);
        glitchBurst(level, position(), 250);
        Component finale = Component.translatable(
                        "multiplayer.player.left", getDisplayName())
                .withStyle(ChatFormatting.YELLOW);
        // If the advancement isn't loaded the lookup returns null, and no one is awarded.
        AdvancementHolder slayerTitle = level.getServer().getAdvancements().get(SLAYER_ADVANCEMENT);
        for (ServerPlayer player : getBossBarPlayers()) {
            player.sendSystemMessage(finale);
            player.sendSystemMessage(Component.translatable(
                            "message.legendarybosses.entity_303.defeated")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            if (slayerTitle != null) {
                // Awards the criterion named "slay_entity_303" to every boss-bar player, not only
                // the killer.
                player.getAdvancements().award(slayerTitle, "slay_entity_303");
            }
        }
        finishDeath(level);
    }

    /** Bypasses the lethal-hit save and dies for real, credited to the killer if any. */
    private void finishDeath(ServerLevel level) {
        // Hidden for his final death.
        setInvisible(true);
        setNoGravity(false);
        // Lets the die call below skip the lethal-hit save.
        finishingDeath = true;
        DamageSource credit;
        if (deathKiller != null) {
            // Restores the saved player as the killer with a fresh 100-tick credit window, so
            // death handling treats the kill as that player's.
            lastHurtByPlayer = deathKiller;
            lastHurtByPlayerTime = 100;
            credit = damageSources().playerAttack(deathKiller);
        } else {
            // With no player, the original source is used, or a generic one if that is missing
            // too.
            credit = deathSource != null ? deathSource : damageSources().generic();
        }
        setHealth(0f);
        // Health is already 0, and finishingDeath sends this call straight to the base die.
        die(credit);
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Timed world effects
    // ═══════════════════════════════════════════════════════════════════

    /** Base class for boss-owned timed world effects. */
    private abstract static class Effect {
        /**
         * Effect ticks already run, increased after each tick, so the first tick sees 0.
         */
        int age;

        /** Returns true when the effect has finished and should be removed. */
        abstract boolean tick(ServerLevel level);

        /**
         * Called once when the effect ends or is cleared; the default does nothing, and
         * PhantomScythe uses it to kill its blade.
         */
        void discard() {}
    }

    private void tickEffects(ServerLevel level) {
        // Skips building the snapshot when there are no effects.
        if (effects.isEmpty()) return;
        // Iterates over a copy, so removing finished effects, or adding new ones, does not break
        // the loop. New effects start on the next tick.
        List<Effect> snapshot = new ArrayList<>(effects);
        for (Effect effect : snapshot) {
            boolean done = effect.tick(level);
            // Age goes up after tick(), so a delay of N fires on the (N+1)th call.
            effect.age++;
            if (done) {
                effect.discard();
                // discard runs before removal, so display props are killed with their effect.
                effects.remove(effect);
            }
        }
    }

    /** A corrupted tile: after its warning time it hurts, slows and weakens anyone
     *  standing on it every 10 ticks, for its lifetime. */
    private final class CorruptTile extends Effect {
        private final BlockPos tile;
        private final int warn, life;

        CorruptTile(BlockPos tile, int warn, int life) {
            this.tile = tile;
            this.warn = warn;
            this.life = life;
        }

        @Override
        boolean tick(ServerLevel level) {
            // Checks for victims on the tile's top face.
            double ty = tile.getY() + 1.0;
            // Harmless during its warning time.
            if (age < warn) return false;
            if (age == warn) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, tile.getX() + 0.5,
                        ty + 0.2, tile.getZ() + 0.5, 3, 0.3, 0.1, 0.3, 0.05);
            }
            // Damages on every tenth age at or after the warning. A tile with warn 24 first hurts
            // at age 30, then 40, 50 and so on.
            if (age % 10 == 0) {
                for (LivingEntity entity : victims(new AABB(tile.getX(), ty - 0.1, tile.getZ(),
                        tile.getX() + 1, ty + 0.6, tile.getZ() + 1))) {
                    strike(entity, 0.25f); // ticks up if you linger
                    // Slowness II and Weakness I, each for 30 ticks.
                    entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1));
                    entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 0));
                    level.sendParticles(glitchMagenta(1.2f), entity.getX(),
                            entity.getY() + 0.3, entity.getZ(), 6, 0.3, 0.2, 0.3, 0);
                }
            }
            // The tile is removed once its age reaches warn + life.
            return age >= warn + life;
        }
    }

    /** A delayed spike hit: after its delay it strikes everything within its radius
     *  once and pops them upward. */
    private final class SpikeStrike extends Effect {
        private final Vec3 at;
        private final int delay;
        private final double radius;
        private final float multiplier;

        SpikeStrike(Vec3 at, int delay, double radius, float multiplier) {
            this.at = at;
            this.delay = delay;
            this.radius = radius;
            this.multiplier = multiplier;
        }

        @Override
        boolean tick(ServerLevel level) {
            // Fires once its delay has passed.
            if (age < delay) return false;
            level.playSound(null, BlockPos.containing(at), SoundEvents.POINTED_DRIPSTONE_LAND,
                    SoundSource.HOSTILE, 1.0f, 0.6f);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.BLACK_CONCRETE.defaultBlockState()),
                    at.x, at.y + 0.3, at.z, 8, 0.25, 0.2, 0.25, 0.1);
            // Box is radius wide, from 0.5 blocks below to 2.5 blocks above, then narrowed to a
            // horizontal circle.
            for (LivingEntity entity : victims(new AABB(at.x - radius, at.y - 0.5,
                    at.z - radius, at.x + radius, at.y + 2.5, at.z + radius))) {
                if (Math.hypot(entity.getX() - at.x, entity.getZ() - at.z) <= radius
                        && strike(entity, multiplier)) {
                    // Launches 0.9 upward and keeps 30% of the victim's sideways speed.
                    entity.setDeltaMovement(entity.getDeltaMovement().x * 0.3, 0.9,
                            entity.getDeltaMovement().z * 0.3);
                    entity.hurtMarked = true;
                }
            }
            // Always finished after one strike.
            return true;
        }
    }

    /** A phantom scythe: orbits above him, flies at the target when launched (hitting
     *  each entity on its path once), sticks where it hits a block or after 40 ticks,
     *  and detonates after a short fuse. */
    private final class PhantomScythe extends Effect {
        /**
         * ORBIT circles him, FLY travels in a straight line, and STUCK waits out the fuse before
         * detonating.
         */
        private static final int ORBIT = 0, FLY = 1, STUCK = 2;
        private static final int FUSE = 18; // ticks a planted blade smolders before detonation

        /**
         * Fixed origin of the blade display; every pose is an offset from this point.
         */
        private final Vec3 anchor;
        private final double baseAngle;
        private final DisplayFx.Handle blade;
        /**
         * Ids already struck in flight, so each entity is hit once per scythe.
         */
        private final Set<Integer> hit = new HashSet<>();
        private int mode = ORBIT;
        private Vec3 pos, vel = Vec3.ZERO;
        private float spin;
        private int flyAge, stuckAge;
        private boolean dissolved;

        PhantomScythe(Vec3 anchor, double baseAngle) {
            this.anchor = anchor;
            this.baseAngle = baseAngle;
            this.pos = anchor.add(0, 2.3, 0);
            // vfx() makes sure displayFx exists before the blade is created.
            vfx();
            // The blade lives until discard kills it.
            this.blade = displayFx.item(heldScythe(getPhase() == Phase.INFERNO),
                    anchor, DisplayFx.Pose.at(DisplayFx.vec(pos.subtract(anchor)),
                            new Quaternionf(), 0)).forever();
        }

        /**
         * Counts only scythes that are still orbiting and not dissolved.
         */
        boolean orbiting() { return mode == ORBIT && !dissolved; }

        /** Sends an orbiting scythe at the target, leading its movement. */
        void launch(LivingEntity target) {
            // Does nothing for scythes already flying or stuck.
            if (mode != ORBIT) return;
            Vec3 aim = target.position().add(0, target.getBbHeight() * 0.4, 0);
            // Flight time assumes 1.25 blocks per tick, the speed it is launched at. Lead is
            // horizontal only.
            double flight = aim.distanceTo(pos) / 1.25;
            aim = aim.add(targetVelocity.x * flight, 0, targetVelocity.z * flight);
            vel = aim.subtract(pos).normalize().scale(1.25);
            mode = FLY;
            level().playSound(null, BlockPos.containing(pos), SoundEvents.TRIDENT_THROW.value(),
                    SoundSource.HOSTILE, 1.2f, 0.7f);
        }

        void dissolve() { dissolved = true; }

        /** Flat spinning pose. */
        private void poseFlat(float yaw, float scale) {
            blade.moveNow(DisplayFx.Pose.at(DisplayFx.vec(pos.subtract(anchor)),
                    DisplayFx.flatSpin(yaw), scale), 1);
        }

        /** Blade along {@code flat}, rolled by {@code yaw} degrees. */
        private void pose(Vec3 flat, float yaw, float scale) {
            Quaternionf rot = DisplayFx.lookAlong(DisplayFx.vec(flat)).rotateZ((float) Math.toRadians(yaw));
            blade.moveNow(DisplayFx.Pose.at(DisplayFx.vec(pos.subtract(anchor)), rot, scale), 1);
        }

        @Override
        boolean tick(ServerLevel level) {
            // A dissolved scythe bursts into pixels and is removed on the same tick.
            if (dissolved) {
                vfx().pixels(pos.subtract(0, 0.9, 0), 10, 1.5f, palette());
                return true;
            }
            switch (mode) {
                case ORBIT -> {
                    // 0.1 radians per tick, about 63 ticks per lap.
                    double a = baseAngle + age * 0.10;
                    Vec3 around = new Vec3(Math.cos(a), 0, Math.sin(a));
                    // Circles his current position at 2.4 blocks out, bobbing around 2.4 blocks
                    // up.
                    pos = position().add(around.scale(2.4)).add(0, 2.4 + Math.sin(age * 0.25 + baseAngle) * 0.25, 0);
                    // Spins while growing in, with a trailing glimmer.
                    spin += 30f;
                    // Grows to full 1.4 scale over the first 5 ticks.
                    poseFlat(spin, Math.min(1f, age / 5f) * 1.4f);
                    if (age % 3 == 0) level.sendParticles(phaseDust(1f), pos.x, pos.y, pos.z,
                            1, 0.2, 0.2, 0.2, 0);
                    // Dissolves if it has orbited for more than 200 ticks without being launched.
                    if (age > 200) dissolved = true;
                }
                case FLY -> {
                    flyAge++;
                    Vec3 next = pos.add(vel);
                    // The clip checks blocks only; entities are checked separately below.
                    HitResult block = level.clip(new ClipContext(pos, next,
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, Entity303Entity.this));
                    // Sticks where it hits a block, or wherever it is after 40 ticks.
                    if (block.getType() != HitResult.Type.MISS || flyAge > 40) {
                        // Sticks at the block hit, or at its next position after 40 ticks.
                        pos = block.getType() != HitResult.Type.MISS ? block.getLocation() : next;
                        stick(level);
                        // Stays in the list as STUCK until the fuse fires.
                        return false;
                    }
                    Vec3 prev = pos;
                    pos = next;
                    spin += 55f;
                    poseFlat(spin, 1.4f);
                    level.sendParticles(phaseDust(1.2f), pos.x, pos.y, pos.z, 2, 0.15, 0.15, 0.15, 0);
                    // Searches the box swept since last tick, widened by 1.1 blocks, so fast
                    // flight does not skip over entities.
                    for (LivingEntity entity : victims(new AABB(prev, pos).inflate(1.1))) {
                        // The id is recorded even if hurt() rejects the hit, so that entity will
                        // not be tried again by this scythe.
                        if (hit.add(entity.getId()) && strike(entity, 0.55f)) {
                            knock(entity, vel, 0.5, 0.25);
                        }
                    }
                }
                default -> {
                    // STUCK: sparks while the fuse burns, then the blast.
                    stuckAge++;
                    if (stuckAge % 4 == 0) {
                        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                                pos.x, pos.y + 0.3, pos.z, 3, 0.3, 0.2, 0.3, 0.05);
                    }
                    // Detonates 18 ticks after sticking, then is removed.
                    if (stuckAge >= FUSE) {
                        detonate(level);
                        return true;
                    }
                }
            }
            return false;
        }

        /** Plants the blade near the floor, pointing along its flight. */
        private void stick(ServerLevel level) {
            mode = STUCK;
            Vec3 heading = new Vec3(vel.x, 0, vel.z);
            // Plants along its flight direction, or his facing if it was flying straight up or
            // down.
            Vec3 plantDir = heading.lengthSqr() < 1.0e-4 ? forward() : heading.normalize();
            // Keep the blade between 0.45 and 0.9 blocks above the floor under the impact.
            double floor = groundY(level, pos.x, pos.z, pos.y + 0.5);
            // Keeps the blade between 0.45 and 0.9 blocks above the floor. A hit 0.1 blocks up is
            // raised to 0.45, and a hit 3 blocks up is lowered to 0.9.
            pos = new Vec3(pos.x, Math.max(floor + 0.45, Math.min(pos.y, floor + 0.9)), pos.z);
            pose(plantDir, 200f, 1.4f); // edge-down into the ground
            Vec3 ground = new Vec3(pos.x, floor, pos.z);
            vfx().starburst(palette(), ground, 5, 1.2, 2.4, 26,
                    (x, z) -> groundY(level, x, z, floor));
            level.playSound(null, BlockPos.containing(pos), SoundEvents.TRIDENT_HIT_GROUND,
                    SoundSource.HOSTILE, 1.4f, 0.6f);
            level.playSound(null, BlockPos.containing(pos), SoundEvents.DEEPSLATE_BREAK,
                    SoundSource.HOSTILE, 1.0f, 0.6f);
        }

        /** The fuse fires: a ground blast hitting everything within 2.6 blocks. */
        private void detonate(ServerLevel level) {
            double floor = groundY(level, pos.x, pos.z, pos.y + 0.5);
            Vec3 ground = new Vec3(pos.x, floor, pos.z);
            vfx().shockRing(palette(), ground, 0.3f, 3.0f, 6);
            vfx().pixels(pos.subtract(0, 0.8, 0), 18, 3.0f, palette());
            level.sendParticles(ParticleTypes.EXPLOSION, pos.x, pos.y, pos.z, 1, 0, 0, 0, 0);
            level.playSound(null, BlockPos.containing(pos), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 1.0f, 1.3f);
            // 5.4 × 4 × 5.4 box, then a 2.6-block horizontal radius from the blast centre.
            for (LivingEntity entity : victims(AABB.ofSize(ground.add(0, 1, 0), 5.4, 4, 5.4))) {
                Vec3 away = horizontal(entity.position().subtract(ground));
                if (away.length() <= 2.6 && strike(entity, 0.8f)) {
                    // Knocks straight out from the blast, or along his facing for an entity at its
                    // centre.
                    knock(entity, away.lengthSqr() < 1.0e-4 ? forward() : away, 0.8, 0.6);
                }
            }
        }

        @Override
        void discard() {
            // Kills the display blade when the effect ends or the fight is cleared.
            blade.kill();
        }
    }

    /** Magma geyser: a burst of lava and flame that launches targets within 1.8 blocks
     *  and ignites them. */
    private final class MagmaGeyser extends Effect {
        private final Vec3 at;

        MagmaGeyser(Vec3 at) { this.at = at; }

        @Override
        boolean tick(ServerLevel level) {
            // All damage happens on the first tick; later ticks only show flames.
            if (age == 0) {
                level.playSound(null, BlockPos.containing(at), SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.HOSTILE, 1.2f, 0.6f);
                level.playSound(null, BlockPos.containing(at), SoundEvents.LAVA_POP,
                        SoundSource.HOSTILE, 2.0f, 0.6f);
                level.sendParticles(ParticleTypes.LAVA, at.x, at.y + 0.5, at.z, 20, 0.6, 0.4, 0.6, 0);
                level.sendParticles(ParticleTypes.FLAME, at.x, at.y + 1.5, at.z, 60, 0.5, 1.5, 0.5, 0.08);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.MAGMA_BLOCK.defaultBlockState()),
                        at.x, at.y + 0.5, at.z, 30, 0.6, 0.3, 0.6, 0.2);
                // 3.6 × 5 × 3.6 box above the spot, then a 1.8-block horizontal radius.
                for (LivingEntity entity : victims(AABB.ofSize(at.add(0, 2, 0), 3.6, 5, 3.6))) {
                    if (Math.hypot(entity.getX() - at.x, entity.getZ() - at.z) <= 1.8
                            && strike(entity, 1.0f)) {
                        // Launches 1.15 upward and keeps 30% of the victim's sideways speed.
                        entity.setDeltaMovement(entity.getDeltaMovement().x * 0.3, 1.15,
                                entity.getDeltaMovement().z * 0.3);
                        entity.hurtMarked = true;
                        entity.igniteForSeconds(5);
                    }
                }
            }
            // Flames show every other tick until age 18.
            if (age <= 18 && age % 2 == 0) {
                level.sendParticles(ParticleTypes.FLAME, at.x, at.y + 3, at.z, 4, 0.5, 0.3, 0.5, 0.03);
            }
            // The effect lasts 28 ticks.
            return age >= 27;
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Clears his props, effects, minions and scythe before the base removal, for every removal
        // reason.
        if (level() instanceof ServerLevel serverLevel) clearFightLeftovers(serverLevel);
        super.remove(reason);
    }

    /** Wipes every display prop and effect 303 owns, vanishes his minions and
     *  recovers a thrown scythe. */
    private void clearFightLeftovers(ServerLevel level) {
        // Everything spawned through DisplayFx goes together, including holograms.
        if (displayFx != null) displayFx.clear();
        // Only the references are dropped; displayFx.clear() above removes the props themselves.
        laser = null;
        beamHalo = null;
        beamCore = null;
        deleteHologram = null;
        // discard is called on every effect before the list is cleared, so phantom blades are
        // killed.
        for (Effect effect : effects) {
            effect.discard();
        }
        effects.clear();
        // Living minions vanish and the list is emptied.
        for (Entity303MinionEntity minion : minions) {
            if (minion.isAlive()) {
                minion.vanish(level);
            }
        }
        minions.clear();
        // A scythe still out is removed and he holds his phase scythe again.
        if (thrownScythe != null) {
            thrownScythe.discard();
            thrownScythe = null;
            setItemSlot(EquipmentSlot.MAINHAND, heldScythe(getPhase() == Phase.INFERNO));
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Projectiles
    // ═══════════════════════════════════════════════════════════════════

    /** 303's fireball: a small, terrain-safe explosion on impact. */
    private static final class Entity303Fireball extends LargeFireball {
        /**
         * The boss that fired it, used to measure the distance of a returned shot.
         */
        private final Entity303Entity boss;

        Entity303Fireball(Entity303Entity boss, Level level) {
            // Uses the vanilla fireball entity type.
            super(EntityType.FIREBALL, level);
            this.boss = boss;
            // He is the owner at launch. onHit treats a Player owner as proof the shot was sent
            // back.
            setOwner(boss);
        }

        void launch(Vec3 start, Vec3 direction) {
            // Starts facing the same way as the boss.
            moveTo(start.x, start.y, start.z, boss.getYRot(), boss.getXRot());
            setDeltaMovement(direction.scale(0.5)); // slow start, then accelerates
            // Adds speed each tick along its heading.
            this.accelerationPower = 0.1;
        }

        @Override
        protected void onHit(HitResult result) {
            // The explosion and the reward are server-only.
            if (level().isClientSide) return;
            // Entity hits apply their normal hit damage before the explosion.
            if (result.getType() == HitResult.Type.ENTITY) {
                onHitEntity((EntityHitResult) result);
            }
            // Explosion without fire or block damage.
            level().explode(this, getX(), getY(), getZ(), 1.6f, false,
                    Level.ExplosionInteraction.NONE);
            // Deflected by a player and exploding near the boss: reward the deflector.
            if (getOwner() instanceof Player deflector && boss.isAlive()
                    && boss.distanceToSqr(this) < 20.25) { // within 4.5 blocks
                // A deflected fireball that explodes within 4.5 blocks of him triggers
                // onFireballReturned.
                boss.onFireballReturned(deflector);
            }
            // Always removed after one hit.
            discard();
        }

        /**
         * Not saved, so a fireball in flight is dropped on unload.
         */
        @Override public boolean shouldBeSaved() { return false; }
    }

    /** Wither skull that steers toward the target (at most 7° per tick) for its first
     *  30 ticks of flight, then flies straight. */
    private static final class HomingSkull extends WitherSkull {
        /**
         * Homing lasts 30 ticks, after which the skull flies straight.
         */
        private static final int HOMING_TICKS = 30;
        /**
         * At most 7° of turn per tick while homing.
         */
        private static final double MAX_TURN = Math.toRadians(7);
        /**
         * Fixed at launch; homing stops if this entity dies.
         */
        private final LivingEntity target;

        HomingSkull(Entity303Entity boss, Level level, LivingEntity target) {
            super(EntityType.WITHER_SKULL, level);
            this.target = target;
            setOwner(boss);
        }

        void launch(Vec3 start, Vec3 direction) {
            moveTo(start.x, start.y, start.z, 0, 0);
            // Starts at 0.9 blocks per tick along the given direction.
            setDeltaMovement(direction.scale(0.9));
            setPower(direction);
        }

        private void setPower(Vec3 power) {
            this.accelerationPower = 0.09;
        }

        @Override
        public void tick() {
            super.tick();
            // Homing is server-only and only in the first 30 ticks.
            if (level().isClientSide || tickCount > HOMING_TICKS) return;
            if (target == null || !target.isAlive()) return;
            Vec3 vel = getDeltaMovement();
            // A skull that has nearly stopped is not steered.
            if (vel.lengthSqr() < 1.0e-4) return;
            Vec3 current = vel.normalize();
            Vec3 desired = target.position().add(0, target.getBbHeight() * 0.5, 0)
                    .subtract(position()).normalize();
            // Same capped turn as the data beam. For example, 20° off the target becomes 13° off
            // after one tick.
            double angle = Math.acos(Mth.clamp(current.dot(desired), -1, 1));
            Vec3 steered;
            if (angle <= MAX_TURN) {
                steered = desired;
            } else {
                steered = current.scale(Math.sin(angle - MAX_TURN))
                        .add(desired.scale(Math.sin(MAX_TURN))).normalize();
            }
            // Keeps the skull's current speed and changes only its direction.
            setDeltaMovement(steered.scale(vel.length()));
            setPower(steered);
        }

        @Override
        protected void onHit(HitResult result) {
            if (level().isClientSide) return;
            if (result.getType() == HitResult.Type.ENTITY) {
                onHitEntity((EntityHitResult) result);
            }
            // A dangerous skull has a bigger blast.
            level().explode(this, getX(), getY(), getZ(),
                    isDangerous() ? 1.8f : 1.2f, false, Level.ExplosionInteraction.NONE);
            // Always removed after one hit.
            discard();
        }

        /**
         * Not saved, so a skull in flight is dropped on unload.
         */
        @Override public boolean shouldBeSaved() { return false; }
    }

    /** A returned fireball: 2% of max health as unguarded player damage, plus a stagger. */
    private void onFireballReturned(Player deflector) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        // 2% of max health, so 56 at the base 2800. Passed to hurtUnguarded as a player attack by
        // the deflector.
        hurtUnguarded(damageSources().playerAttack(deflector), getMaxHealth() * 0.02f);
        deflector.displayClientMessage(Component.translatable(
                        "message.legendarybosses.entity_303.fireball_returned")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), true);
        serverLevel.playSound(null, blockPosition(), SoundEvents.GHAST_HURT,
                SoundSource.HOSTILE, 1.5f, 0.6f);
        // No stagger during death or phase shift; a running delete channel is interrupted.
        if (currentMove == null || currentMove.weight > 0) {
            startStagger(30);
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Geometry / world helpers
    // ═══════════════════════════════════════════════════════════════════

    private static Vec3 facing(double yawDegrees) {
        // Yaw 0 gives +Z and yaw 90 gives −X, the same convention the entity's rotation uses.
        double yawRad = Math.toRadians(yawDegrees);
        return new Vec3(-Math.sin(yawRad), 0, Math.cos(yawRad));
    }

    private Vec3 forward() {
        return facing(getYRot());
    }

    /**
     * Forward turned a quarter turn to his right; at yaw 0 it gives −X.
     */
    private Vec3 right() {
        Vec3 dir = forward();
        return new Vec3(-dir.z, 0, dir.x);
    }

    /**
     * Drops the vertical part so distances and pushes stay flat.
     */
    private static Vec3 horizontal(Vec3 vector) {
        return new Vec3(vector.x, 0, vector.z);
    }

    private void faceTowards(LivingEntity target) {
        // Sets yaw directly and also aims the look control for head pitch.
        facePoint(target.position());
        getLookControl().setLookAt(target, 30, 30);
    }

    private void facePoint(Vec3 point) {
        // Inverse of facing(): the yaw that makes forward() point at the given point.
        float yaw = (float) (Math.toDegrees(Math.atan2(point.z - getZ(), point.x - getX())) - 90);
        setYRot(yaw);
        // Sets body and head yaw too, so the model turns at once rather than easing round.
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    private void lungeAt(LivingEntity target, double range) {
        Vec3 to = target.position().add(0, 0.3, 0).subtract(position());
        double dist = to.length();
        // No lunge within 2.2 blocks.
        if (dist < 2.2) return;
        // Speed is half the gap beyond 1.8 blocks, capped at range. At 3 blocks that is 0.6; at 5
        // blocks it would be 1.6, capped to 0.9.
        setDeltaMovement(to.normalize().scale(Math.min(range, (dist - 1.8) * 0.5)));
        // Flags the velocity change so it reaches clients.
        this.hasImpulse = true;
    }

    /** Smoothed per-tick velocity of the target, used to lead shots.  Jumps of more
     *  than 2 blocks in a tick (teleports) count as standing still. */
    private void trackTargetVelocity(LivingEntity target) {
        Vec3 now = target.position();
        if (lastTargetPos != null) {
            Vec3 frame = now.subtract(lastTargetPos);
            if (frame.lengthSqr() > 4.0) frame = Vec3.ZERO; // >2b/tick = teleported
            // Blends 60% of the old estimate with 40% of this tick's step.
            targetVelocity = targetVelocity.scale(0.6).add(frame.scale(0.4));
        }
        lastTargetPos = now;
    }

    /** LivingEntities in area, excluding 303 and his own minions. */
    private List<LivingEntity> victims(AABB box) {
        // Every area search for damage uses this filter.
        return level().getEntitiesOfClass(LivingEntity.class, box,
                this::canHarm);
    }

    /** Anything alive and not a spectator, except 303 himself, other 303s and his minions. */
    private boolean canHarm(LivingEntity e) {
        // Excludes him, other bosses of this type and all his minions, alive or not.
        return e != this && e.isAlive() && !e.isSpectator()
                && !(e instanceof Entity303Entity)
                && !(e instanceof Entity303MinionEntity);
    }

    private boolean strike(LivingEntity target, float damageMultiplier) {
        // Damage is the attack attribute times the multiplier, so 0.25× gives 4.5 at base 18.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * damageMultiplier;
        // Returns whether hurt() accepted the hit; callers use this to decide on knockback and
        // fire.
        return target.hurt(damageSources().mobAttack(this), damage);
    }

    private void knock(LivingEntity target, Vec3 away, double horizontal, double vertical) {
        Vec3 shove = horizontal(away);
        // Replaces the target's velocity rather than adding to it. A near-zero direction gives no
        // horizontal push but keeps the vertical value.
        shove = shove.lengthSqr() < 1.0e-4 ? Vec3.ZERO : shove.normalize().scale(horizontal);
        target.setDeltaMovement(shove.x, vertical, shove.z);
        // Marks the change so the new velocity reaches the client.
        target.hurtMarked = true;
    }

    /** Scythe cleave: everything within {@code range} inside {@code halfAngleDeg}
     *  of facing takes a strike plus knockback. */
    private void coneStrike(double range, double halfAngleDeg, float damageMultiplier,
                            double knockback, double lift) {
        Vec3 forward = forward();
        // A 75° half angle gives cos ≈ 0.26, so anything more than 75° off his facing is skipped.
        double cosLimit = Math.cos(Math.toRadians(halfAngleDeg));
        // Searches up to 2.5 blocks above and below his hitbox.
        for (LivingEntity target : victims(getBoundingBox().inflate(range, 2.5, range))) {
            Vec3 to = horizontal(target.position().subtract(position()));
            double dist = to.length();
            // Reach includes half the target's width.
            if (dist > range + target.getBbWidth() * 0.5) continue;
            // Anything within 0.8 blocks is hit from any direction.
            if (dist > 0.8 && to.normalize().dot(forward) < cosLimit) continue;
            if (!strike(target, damageMultiplier)) continue;
            // Knocks straight out from him, or along his facing for an entity at his centre.
            knock(target, dist > 1.0e-3 ? to : forward, knockback, lift);
        }
    }

    /** Scythe hook: cone strike that also pulls victims further than 1.5 blocks
     *  toward him. */
    private void hookStrike(ServerLevel level, double range, double halfAngleDeg,
                            float damageMultiplier) {
        Vec3 forward = forward();
        double cosLimit = Math.cos(Math.toRadians(halfAngleDeg));
        for (LivingEntity target : victims(getBoundingBox().inflate(range, 2.5, range))) {
            Vec3 to = horizontal(target.position().subtract(position()));
            double dist = to.length();
            if (dist > range + target.getBbWidth() * 0.5) continue;
            if (dist > 0.8 && to.normalize().dot(forward) < cosLimit) continue;
            if (!strike(target, damageMultiplier)) continue;
            // Entities within 1.5 blocks are not pulled.
            if (dist > 1.5) {
                // Pull speed is 0.3 × distance, capped at 1.1. At 3 blocks that is 0.9; at 5
                // blocks it is capped at 1.1.
                Vec3 pull = to.normalize().scale(-Math.min(1.1, dist * 0.3));
                target.setDeltaMovement(pull.x, 0.35, pull.z);
                target.hurtMarked = true;
                level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + 1,
                        target.getZ(), 15, 0.3, 0.4, 0.3, 0.2);
            }
        }
    }

    // ── Particle primitives ─────────────────────────────────────────

    private void drawRing(ServerLevel level, Vec3 center, double radius,
                          ParticleOptions particle, int points) {
        // Points are evenly spaced around the circle, 0.15 blocks above center.
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2 * i / points;
            level.sendParticles(particle, center.x + Math.cos(a) * radius,
                    center.y + 0.15, center.z + Math.sin(a) * radius, 1, 0, 0, 0, 0);
        }
    }

    private void drawLine(ServerLevel level, Vec3 from, Vec3 to, ParticleOptions particle,
                          double step, double maxLength) {
        Vec3 delta = to.subtract(from);
        // Capped at maxLength, with one particle every step blocks including the start point.
        double length = Math.min(delta.length(), maxLength);
        if (length < 1.0e-3) return;
        Vec3 dir = delta.normalize();
        for (double d = 0; d <= length; d += step) {
            Vec3 p = from.add(dir.scale(d));
            level.sendParticles(particle, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }

    // ── Glitch / teleport helpers ───────────────────────────────────

    /** Instant glitch teleport with pixel-burst FX at both ends.  Tries the
     *  destination and small vertical offsets; returns false if all were blocked. */
    private boolean glitchTo(ServerLevel level, Vec3 dest) {
        Vec3 origin = position();
        // Tries the given height first, then 1 up, 1 down and 2 up.
        for (int yOffset : new int[]{0, 1, -1, 2}) {
            Vec3 candidate = dest.add(0, yOffset, 0);
            // Checks his own hitbox at the candidate spot against blocks and entities.
            if (level.noCollision(this, getDimensions(getPose()).makeBoundingBox(candidate))) {
                teleportTo(candidate.x, candidate.y, candidate.z);
                getNavigation().stop();
                // Stops all motion so he does not carry momentum from before the teleport.
                setDeltaMovement(Vec3.ZERO);
                glitchBurst(level, origin, 25);
                glitchBurst(level, candidate, 15);
                // Dissolve at the old spot, re-form at the new one.
                vfx().pixels(origin, 18, 3.0f, palette());
                vfx().pixels(candidate, 10, 1.5f, palette());
                vfx().scanline(palette(), candidate, 1.3f, 2.2f);
                level.playSound(null, origin.x, origin.y, origin.z,
                        SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.8f, 0.5f);
                level.playSound(null, candidate.x, candidate.y, candidate.z,
                        SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.HOSTILE,
                        1.2f, 0.5f + random.nextFloat() * 0.5f);
                return true;
            }
        }
        // Returns false with no movement and no effects when every height is blocked.
        return false;
    }

    private void glitchBurst(ServerLevel level, Vec3 at, int amount) {
        // Sends amount magenta, amount/2 black and amount/3 sparks: 150 gives 150, 75 and 50.
        level.sendParticles(glitchMagenta(1.4f), at.x, at.y + 1, at.z, amount, 0.35, 0.8, 0.35, 0);
        level.sendParticles(glitchBlack(1.4f), at.x, at.y + 1, at.z, amount / 2, 0.35, 0.8, 0.35, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 1, at.z,
                amount / 3, 0.35, 0.8, 0.35, 0.1);
    }

    private void eyeFlash(ServerLevel level) {
        // Flash point is just in front of his eyes.
        Vec3 eyes = getEyePosition().add(forward().scale(0.3));
        level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                new Vector3f(1.0f, 0.0f, 0.0f), 1.0f), eyes.x, eyes.y, eyes.z,
                10, 0.15, 0.05, 0.15, 0);
        level.sendParticles(ParticleTypes.FLASH, eyes.x, eyes.y, eyes.z, 1, 0, 0, 0, 0);
    }

    /** Ground height near (x,z): scans down from 3 blocks above {@code nearY} for the
     *  first solid block with open space above it; falls back to {@code nearY}. */
    private double groundY(ServerLevel level, double x, double z, double nearY) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans 11 levels, from 3 above floor(nearY) down to 7 below it.
        int start = Mth.floor(nearY) + 3;
        boolean lastSolid = false;
        for (int y = start; y >= start - 10; y--) {
            pos.set(Mth.floor(x), y, Mth.floor(z));
            boolean solid = !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
            // Returns the top of the first solid block below a non-solid one. The start level
            // counts as open above, so a solid block there also qualifies. For example, nearY 64.3
            // with blocks 67–65 open and 64 solid returns 65.
            if (solid && !lastSolid) return y + 1;
            lastSolid = solid;
        }
        // Returns nearY itself when nothing solid is found in the scan.
        return nearY;
    }

    // ── FX helpers for minions/projectiles ──────────────────────────
    public void drawMinionSlash(Vec3 at, Vec3 dir) {
        // Does nothing on the client; slashes use the current phase palette.
        if (level() instanceof ServerLevel) {
            vfx().slash(palette(), at, dir, 2.4, 90, -90, 10, 0.6f, 3);
        }
    }

    // ── Display FX ──────────────────────────────────────────────────

    /** Lazily creates the display-entity FX helpers for this level; everything is
     *  wiped in {@link #clearFightLeftovers}. */
    private Entity303Fx vfx() {
        // Created on first use on the server; the cast fails on a client level.
        if (vfx == null) {
            displayFx = new DisplayFx((ServerLevel) level());
            vfx = new Entity303Fx(displayFx, random);
        }
        return vfx;
    }

    /**
     * Created together with displayFx by vfx().
     */
    private Entity303Fx vfx;

    /**
     * Colours match the phases: red, then magenta, then orange.
     */
    private Entity303Fx.Palette palette() {
        return switch (getPhase()) {
            case BASE -> Entity303Fx.Palette.RED;
            case VIRUS -> Entity303Fx.Palette.MAGENTA;
            case INFERNO -> Entity303Fx.Palette.ORANGE;
        };
    }

    /** The ground under his feet — where rings and sigils land. */
    private Vec3 groundBelow(ServerLevel level) {
        // Raised 0.02 blocks above the surface found by groundY.
        return new Vec3(getX(), groundY(level, getX(), getZ(), getY()) + 0.02, getZ());
    }

    private DustParticleOptions phaseDust(float scale) {
        // Dust tint follows the phase.
        return new DustParticleOptions(switch (getPhase()) {
            case BASE -> new org.joml.Vector3f(0.85f, 0.05f, 0.05f);
            case VIRUS -> new org.joml.Vector3f(0.9f, 0.1f, 0.85f);
            case INFERNO -> new org.joml.Vector3f(1.0f, 0.45f, 0.05f);
        }, scale);
    }

    private static DustParticleOptions glitchMagenta(float scale) {
        return new DustParticleOptions(new org.joml.Vector3f(0.95f, 0.1f, 0.85f), scale);
    }

    private static DustParticleOptions glitchBlack(float scale) {
        return new DustParticleOptions(new org.joml.Vector3f(0.02f, 0.02f, 0.02f), scale);
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Damage handling
    // ═══════════════════════════════════════════════════════════════════

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Immune to himself and his own minions
        Entity attacker = source.getEntity();
        // A minion's hit or his own reflected damage never hurts him.
        if (attacker == this || attacker instanceof Entity303MinionEntity) return false;
        boolean unstoppable = isUnstoppable(source);
        // Death cinematic and phase shift only take unstoppable damage.
        if ((currentMove == Move.DEATH || currentMove == Move.PHASE_SHIFT) && !unstoppable) return false;
        // Counts as channelling only during the first 100 ticks of DELETE_WORLD, not the blast and
        // kill tail.
        boolean channeling = currentMove == Move.DELETE_WORLD && moveTick < DELETE_CHANNEL_TICKS;
        // The guard never blocks during the delete channel.
        if (!channeling && guardBlocks(source)) return false;
        // During the channel, any living attacker's hit counts toward the interrupt; a player's
        // hit outside it exposes clones instead.
        if (channeling && attacker instanceof LivingEntity && !unstoppable) {
            countInterruptHit(); // ticks the interrupt meter
        } else if (attacker instanceof Player player && !unstoppable
                && level() instanceof ServerLevel serverLevel) {
            exposeClones(serverLevel, player);
        }
        // Halves damage for the whole DELETE_WORLD move and adds half while staggered. A 20-damage
        // hit becomes 10 during the delete and 30 during a stagger.
        if (currentMove == Move.DELETE_WORLD) amount *= 0.5f; // channel resistance
        else if (currentMove == Move.STAGGER) amount *= 1.5f;
        return super.hurt(source, amount);
    }

    /** Guard clank with 303 flavour: crit sparks + a violet pixel pop. */
    @Override
    protected void playGuardFx(ServerLevel level, Vec3 at, boolean full) {
        // Every guard clank shows sparks; the full version adds flame and a sweep sound.
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 8, 0.2, 0.2, 0.2, 0.3);
        level.sendParticles(glitchMagenta(0.9f), at.x, at.y, at.z, 3, 0.15, 0.15, 0.15, 0);
        if (full) {
            level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 3, 0.1, 0.1, 0.1, 0.03);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.HOSTILE, 0.8f, 1.3f + random.nextFloat() * 0.3f);
        }
    }

    /** His fireballs can be returned at him. */
    @Override
    protected boolean isReturnedShot(Entity direct) {
        // Only his own fireballs count as returned shots.
        return direct instanceof Entity303Fireball;
    }

    /** Moves that throw players around by design. */
    @Override
    protected boolean isDisplacingPlayers() {
        // Players thrown by these two moves are not counted as flying.
        return currentMove == Move.LAVA_GEYSER || currentMove == Move.REAP_COMBO;
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Flight surveillance + Grounded denial
    // ═══════════════════════════════════════════════════════════════════

    private void tickFlightWatch(ServerPlayer target) {
        // Not airborne while in water or lava, on a ladder, riding, or under slow falling or
        // levitation.
        boolean airborne = !target.onGround()
                && !target.isInWater() && !target.isInLava()
                && !target.onClimbable()
                && target.getVehicle() == null
                && !target.hasEffect(MobEffects.SLOW_FALLING)
                && !target.hasEffect(MobEffects.LEVITATION);

        // Airborne without falling means flying.  Moves that throw players around
        // don't count.
        if (airborne && !isDisplacingPlayers() && target.fallDistance <= 0.05f) {
            flightSuspicionTicks++;
        } else {
            flightSuspicionTicks = 0;
        }
        // Thirty ticks in a row (1.5 seconds) trigger a punishment, at most once per 200 ticks.
        if (flightSuspicionTicks >= FLIGHT_SUSPICION_THRESHOLD
                && flightAbilityCooldown <= 0) {
            flightSuspicionTicks = 0;
            flightAbilityCooldown = FLIGHT_ABILITY_COOLDOWN;
            punishFlight(target);
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Avaritia-gear response
    // ═══════════════════════════════════════════════════════════════════

    private void tickGearWatch(ServerPlayer target) {
        // Checked every tick once the cooldown is over.
        if (gearAbilityCooldown > 0) return;
        if (!AvaritiaCompat.isWieldingInfinityGear(target)) return;
        // The 220-tick cooldown starts with each punishment, so a player who keeps the gear is hit
        // again every 220 ticks.
        gearAbilityCooldown = GEAR_ABILITY_COOLDOWN;
        punishInfinityGear(target);
    }

    /** Lightning, a damaging slam back down, flight switched off, and Grounded for
     *  the rest of the fight plus a short weakness. */
    private void punishFlight(ServerPlayer target) {
        if (!(level() instanceof ServerLevel level)) return;
        anim("cast");

        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(target.getX(), target.getY(), target.getZ());
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        target.sendSystemMessage(Component.translatable(
                "message.legendarybosses.entity_303.no_fly." + random.nextInt(3)));

        // Turns off ability flight and sends the change to the client.
        if (target.getAbilities().flying) {
            target.getAbilities().flying = false;
            target.onUpdateAbilities();
        }
        // 0.4× damage, so 7.2 at base attack.
        strike(target, 0.4f);
        // Shoves down at 1.4 blocks per tick, keeping 30% of sideways speed.
        target.setDeltaMovement(target.getDeltaMovement().x * 0.3, -1.4,
                target.getDeltaMovement().z * 0.3);
        target.hurtMarked = true;
        // Fall distance restarts from zero, so only the fall after the shove counts.
        target.fallDistance = 0f;
        target.addEffect(new MobEffectInstance(ModEffects.GROUNDED, GROUNDED_DURATION, 0));
        // Weakness II for 100 ticks.
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1));
    }

    /** Gear denial: a glitch burst, a message, and Bound for 8 seconds. */
    private void punishInfinityGear(ServerPlayer target) {
        if (!(level() instanceof ServerLevel level)) return;
        anim("cast");
        level.playSound(null, target.blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.HOSTILE, 1.5f, 0.5f);
        level.sendParticles(glitchMagenta(1.4f), target.getX(), target.getY() + 1,
                target.getZ(), 30, 0.4, 0.6, 0.4, 0);

        target.sendSystemMessage(Component.translatable(
                "message.legendarybosses.entity_303.gear." + random.nextInt(3)));
        // Bound lasts 160 ticks.
        target.addEffect(new MobEffectInstance(ModEffects.BOUND, BOUND_DURATION, 0));
    }

    @Override
    protected void onFightEndedFor(ServerPlayer player) {
        // Removes both denial effects when the fight ends for that player, since Grounded was
        // given with no real end.
        player.removeEffect(ModEffects.GROUNDED);
        player.removeEffect(ModEffects.BOUND);
    }

}
