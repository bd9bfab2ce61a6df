package com.jalberen.legendarybosses.entity.boss;

import com.jalberen.legendarybosses.config.BossScaling;
import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.event.BlackBoneCrater;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Shared base for the legend bosses: a named boss bar, config-driven
 * scaling, the shot guard, the crater arena, the victory scene and
 * despawn protection.
 */
public abstract class AbstractLegendBoss extends Monster {

    /** Radius (blocks) of the flight lock around the boss. */
    private static final double FLIGHT_LOCK_RADIUS = 64.0;

    /** Synced showcase hold flag. */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> DATA_SHOWCASE_HELD =
            net.minecraft.network.syncher.SynchedEntityData.defineId(
                    AbstractLegendBoss.class,
                    net.minecraft.network.syncher.EntityDataSerializers.BOOLEAN);

    /** Synced guard-pose flag. */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> DATA_GUARDING =
            net.minecraft.network.syncher.SynchedEntityData.defineId(
                    AbstractLegendBoss.class,
                    net.minecraft.network.syncher.EntityDataSerializers.BOOLEAN);

    /** Head turn rate (degrees per tick) while guarding. */
    private static final float GUARD_TURN_SPEED = 40f;

    /** Ticks the guard pose holds after a blocked hit. */
    private static final int GUARD_HOLD_TICKS = 16;

    /** Ticks between guard-deflect effects, so spam doesn't wallpaper the arena. */
    private static final int GUARD_FX_INTERVAL = 3;

    /** Extra reach (blocks) past the player's interaction range still treated as melee. */
    private static final double RANGED_REACH_MARGIN = 2.5;

    private final ServerBossEvent bossEvent;
    /**
     * Ticks until the next special ability; counts down only while the boss has a target.
     */
    private int abilityCooldown;
    /** True once config scaling has been applied. */
    private boolean configScaled;
    /** Damage multiplier from config scaling. */
    private float damageScale = 1f;
    /**
     * Health multiplier from config scaling; never below 1.
     */
    private float healthScale = 1f;
    /** Ticks left of the guard pose after a blocked shot. */
    private int guardTicks;
    /** Cooldown ticks until the next guard-deflect effect. */
    private int guardFxCooldown;
    /**
     * True during the boss' own controlled hits ({@link #hurtUnguarded}), which
     * pass the shot guard.
     */
    private boolean scriptedHit;
    /**
     * Velocity captured when a shot was blocked; restored at the start of the
     * next tick so the blocked hit causes no knockback.
     */
    @Nullable
    private net.minecraft.world.phys.Vec3 preBlockMotion;
    /** Yaw the shield faces (toward the shot); NaN = just face the target. */
    private float guardYaw = Float.NaN;
    /** Ticks left of the withstand window (see {@link #withstand}). */
    private int withstandTicks;

    /** Center of the crater arena the legend is held to; null = no crater. */
    @Nullable
    private net.minecraft.world.phys.Vec3 craterCenter;
    /** True while a crater restriction is currently applied. */
    private boolean craterRestricted;
    /** Consecutive ticks spent more than {@link #CRATER_STRAY} past the edge. */
    private int craterStrayTicks;
    /** Ticks left of the crater re-entry leap. */
    private int craterLeapTicks;
    /** Victory sequence tick; -1 = not in a victory sequence. */
    private int victoryTick = -1;
    /** Which line variant this victory uses. */
    private int victoryVariant;
    /** The player being addressed during the victory scene. */
    @Nullable
    private java.util.UUID victoryVictim;
    /** Players who died to this legend — never re-targeted during the victory scene. */
    private final Set<UUID> fallen = new HashSet<>();
    /**
     * Point the legend faces during the victory scene: the victim's eyes at the moment of death.
     */
    private net.minecraft.world.phys.Vec3 victoryFocus = net.minecraft.world.phys.Vec3.ZERO;
    /** Departure bookkeeping (see the Departure styles): origin + walk-off goal. */
    private net.minecraft.world.phys.Vec3 departOrigin = net.minecraft.world.phys.Vec3.ZERO;
    /**
     * Walk-off goal for WALK_AWAY, set at departure tick 0.
     */
    private net.minecraft.world.phys.Vec3 departTarget = net.minecraft.world.phys.Vec3.ZERO;
    /** Distance (blocks) from the crater center to its edge. */
    private static final double CRATER_EDGE = 46.5;
    /** Distance band (blocks) inside the edge where the pull-back ramps in. */
    private static final double CRATER_SOFT = 3.0;
    /** How far past the edge counts as wandering off. */
    private static final double CRATER_STRAY = 3.0;
    /** Wandering off this many ticks → leaping back. */
    private static final int CRATER_STRAY_TICKS = 40;
    /** Any further than this past the edge → leaping back. */
    private static final double CRATER_FAR = 10.0;
    /** Leaping back can override a running move after this many ticks. */
    private static final int CRATER_FORCE_TICKS = 120;
    /** Ticks the withstand guard pose lasts. */
    private static final int WITHSTAND_TICKS = 30;
    /** Max length (blocks) of the spark line toward the caster. */
    private static final double WITHSTAND_SURGE_LENGTH = 14.0;
    /** Horizontal radius (blocks) around the boss within which players count as fighters. */
    private static final double FIGHT_RADIUS = 64.0;
    /** Victory line pool size — see `message.legendarybosses.*.*.N`. */
    private static final int VICTORY_LINE_VARIANTS = 3;
    /** Length (ticks) of the gloat scene sent to the victim. */
    private static final int GLOAT_SCENE_TICKS = 70;
    /** Victory-scene beats (ticks): victory anim + line, farewell line, then depart. */
    private static final int VICTORY_FIRST_LINE_TICK = 20, VICTORY_SECOND_LINE_TICK = 70;
    /**
     * Scene tick at which departure starts; before it the scene can still be cancelled.
     */
    private static final int VICTORY_DEPART_TICK = 110;
    /** Duration of every {@link Departure} sequence. */
    protected static final int DEPART_TICKS = 60;
    /** The legend is gone this many ticks into the victory. */
    private static final int VICTORY_VANISH_TICK = VICTORY_DEPART_TICK + DEPART_TICKS;
    /** Length (ticks) of the full victory scene sent to the victim. */
    private static final int VICTORY_SCENE_TICKS = 210;

    protected AbstractLegendBoss(EntityType<? extends AbstractLegendBoss> type, Level level) {
        super(type, level);
        this.xpReward = 100;
        this.bossEvent = new ServerBossEvent(this.getDisplayName(),
                BossEvent.BossBarColor.RED,
                BossEvent.BossBarOverlay.NOTCHED_10);
        // This runs before subclass constructors, so getAbilityInterval must not depend on
        // subclass instance fields.
        this.abilityCooldown = getAbilityInterval();
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_SHOWCASE_HELD, false);
        builder.define(DATA_GUARDING, false);
    }

    /** Recolors this boss' bar. */
    protected void setBossBarColor(BossEvent.BossBarColor color) {
        this.bossEvent.setColor(color);
    }

    /** Poise shown on the boss bar; negative = none. */
    public float barPoise() { return -1f; }

    /** Phase shown on the boss bar; 0 by default. */
    public int barPhase() { return 0; }

    /** Renames this boss' bar. */
    protected void setBossBarName(Component name) {
        this.bossEvent.setName(name);
    }

    public static AttributeSupplier.Builder createBaseAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 200.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.ARMOR, 6.0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.0D, true));
        this.goalSelector.addGoal(2, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 12.0f));

        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** Config section that drives this boss' scaling. */
    protected abstract LBConfig.Boss bossConfig();

    public float getDamageScale() { return damageScale; }

    public float getHealthScale() { return healthScale; }

    public void setHealthScale(float scale) {
        // Scales below 1 are raised to 1, so this can never weaken the boss.
        this.healthScale = Math.max(1f, scale);
    }

    @Override
    public void tick() {
        // Scaling runs once, on the first server tick. The flag is saved, so a reloaded boss is
        // not scaled a second time.
        if (!this.configScaled && !this.level().isClientSide) {
            this.configScaled = true;
            this.damageScale = BossScaling.apply(this, bossConfig());
        }
        // Once the victory scene reaches its vanish tick, the legend is removed, and the rest of
        // the tick, super.tick included, is skipped.
        if (this.victoryTick >= VICTORY_VANISH_TICK && this.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            depart(sl);
            return;
        }
        // The velocity saved before a blocked hit is restored before super.tick moves the entity.
        // This undoes the knockback that hurt applied.
        if (this.preBlockMotion != null) {
            // Blocked a shot last tick: no knockback this tick.
            this.setDeltaMovement(this.preBlockMotion);
            this.preBlockMotion = null;
        }
        if (!this.level().isClientSide && !this.dead
                && (this.getHealth() <= 0f || Float.isNaN(this.getHealth()))) {
            // Health reached zero without a death — finish it here.
            dieFromZeroedHealth();
        }
        super.tick();
    }

    /**
     * Runs the death for health that reached zero (or NaN) without dying,
     * credited to the last attacking player when there is one. Unstoppable,
     * sourceless damage is swapped for a generic source.
     */
    private void dieFromZeroedHealth() {
        net.minecraft.world.damagesource.DamageSource source;
        if (this.lastHurtByPlayer != null) {
            source = this.damageSources().playerAttack(this.lastHurtByPlayer);
        } else if (this.getLastDamageSource() != null) {
            source = this.getLastDamageSource();
        } else {
            source = this.damageSources().generic();
        }
        // Damage that bypasses invulnerability and has no attacker is never passed on to die; a
        // generic source takes its place.
        if (isUnstoppable(source)) source = this.damageSources().generic();
        // NaN health is set to 0 first, so the death path works with a real number.
        if (Float.isNaN(this.getHealth())) this.setHealth(0f);
        // Resets the death timer so the death runs from its first frame.
        this.deathTime = 0;
        this.die(source);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("ConfigScaled", this.configScaled);
        tag.putFloat("ConfigDamageScale", this.damageScale);
        tag.putFloat("ConfigHealthScale", this.healthScale);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.configScaled = tag.getBoolean("ConfigScaled");
        // Older saves without these keys fall back to no scaling. The health scale is floored at
        // 1, the same as in setHealthScale.
        this.damageScale = tag.contains("ConfigDamageScale") ? tag.getFloat("ConfigDamageScale") : 1f;
        this.healthScale = tag.contains("ConfigHealthScale") ? Math.max(1f, tag.getFloat("ConfigHealthScale")) : 1f;
    }

    /** How often (in ticks) this boss performs its special ability. */
    protected abstract int getAbilityInterval();

    /** What the boss does on its signature ability tick. */
    protected abstract void performSpecialAbility();

    /* --- Showcase / boss-director contract -----------------------------------
     * No-op defaults; bosses with a showcase moveset override these.
     */

    /** Holds or releases the boss for a directed sequence; no-op by default. */
    public void directorHold(boolean on) { }

    /** Runs a named move now; no-op by default. */
    public void directorMove(String name) { }

    /** Showcase-castable moves. */
    public java.util.List<ShowcaseMove> showcaseMoves() { return java.util.List.of(); }

    /** Current fight phase; gates phase-restricted moves. */
    public int showcasePhase() { return 0; }
    /** Number of fight phases. */
    public int showcasePhaseCount() { return 1; }
    /** Health fraction that triggers the next phase (0 = none). */
    protected float showcaseNextPhaseHealth() { return 0f; }
    /** True while a move is running. */
    protected boolean isPerformingMove() { return false; }

    /** True while a named move is running or the boss is showcase-locked. */
    public boolean isMidMove() { return isPerformingMove() || showcaseLocked(); }
    /** True while the boss is locked by a showcase. */
    public boolean showcaseLocked() { return false; }

    /** True while the boss is held for a showcase (boss-director) sequence. */
    public boolean isShowcaseHeld() { return this.entityData.get(DATA_SHOWCASE_HELD); }

    /** Holds or releases the boss for a showcase sequence and tells the director hook. */
    public void setShowcaseHeld(boolean held) {
        this.entityData.set(DATA_SHOWCASE_HELD, held);
        directorHold(held);
    }

    /** Casts the named move if the current phase allows it, targeting {@code target}
     *  when the boss has no live target; false if unknown, phase-gated or locked. */
    public boolean showcaseCast(String moveId, net.minecraft.server.level.ServerPlayer target) {
        if (showcaseLocked()) return false;
        for (ShowcaseMove m : showcaseMoves()) {
            if (m.id().equals(moveId)) {
                if (m.minPhase() > showcasePhase()) return false;
                LivingEntity t = getTarget();
                // An existing live target other than the caller is kept.
                if (t == null || !t.isAlive() || t == target) setTarget(target);
                directorMove(moveId);
                return true;
            }
        }
        return false;
    }

    /** Drops health to just below the next phase's threshold (never below 1 HP). */
    public boolean showcaseNextPhase(net.minecraft.server.level.ServerPlayer target) {
        float threshold = showcaseNextPhaseHealth();
        if (threshold <= 0f || showcaseLocked()) return false;
        // Creative and spectator players are never made the target. If one already is, the target
        // is cleared.
        if (!target.isCreative() && !target.isSpectator()) {
            setTarget(target);
        } else if (getTarget() == target) {
            setTarget(null);
        }
        // Health drops to one point below the threshold but never below 1, and never rises. With
        // max 200 and threshold 0.5, health becomes at most 99.
        setHealth(Math.max(1f, Math.min(getHealth(), getMaxHealth() * threshold - 1f)));
        return true;
    }

    /** Kills the boss as if slain by {@code target}. */
    public boolean showcaseDefeat(net.minecraft.server.level.ServerPlayer target) {
        if (showcaseLocked()) return false;
        setTarget(target);
        // Credit is set before die, so the kill counts as the player's.
        setLastHurtByPlayer(target);
        die(this.damageSources().playerAttack(target));
        return true;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Drop creative/spectator targets unless a scripted move is holding them.
        if (!this.level().isClientSide && this.getTarget() instanceof net.minecraft.world.entity.player.Player p
                && (p.isCreative() || p.isSpectator()) && !isPerformingMove()) {
            // Targets in creative or spectator mode are dropped every tick, except while a move is
            // running.
            this.setTarget(null);
        }
        // Count down the guard, FX and withstand timers.
        if (!this.level().isClientSide) {
            if (this.guardTicks > 0) { this.guardTicks--; }
            if (guardFxCooldown > 0) { guardFxCooldown--; }
            if (this.withstandTicks > 0) { this.withstandTicks--; }
            // The guard pose yields to running moves and showcase locks; the
            // withstand pose yields only to showcase locks.
            this.entityData.set(DATA_GUARDING, !this.showcaseLocked()
                    && (this.withstandTicks > 0 || (this.guardTicks > 0 && !this.isPerformingMove())));
        }
        if (this.level() instanceof net.minecraft.server.level.ServerLevel sl) tickVictory(sl);
        if (!this.level().isClientSide && this.getTarget() != null) {
            // The countdown pauses while the boss has no target and resumes where it stopped.
            // After firing, it restarts at the full interval.
            this.abilityCooldown--;
            if (this.abilityCooldown <= 0) {
                this.abilityCooldown = getAbilityInterval();
                performSpecialAbility();
            }
        }
    }

    @Override
    public void customServerAiStep() {
        super.customServerAiStep();
        // The bar shows health as a fraction of max health, from 0 to 1.
        this.bossEvent.setProgress(this.getHealth() / this.getMaxHealth());
        lockFightersFlight();
        holdToCrater();
    }

    /**
     * Keeps the legend inside the crater arena: every 10 ticks the arena
     * around it is looked up and its home restriction set; a legend that
     * strays too far past the edge leaps back in.
     */
    private void holdToCrater() {
        // The arena is looked up only every 10 ticks. Between lookups the last center stays in
        // force.
        if (this.tickCount % 10 == 0) {
            // No arena while riding, during the victory scene or a death cinematic.
            craterCenter = this.isPassenger() || this.victoryTick >= 0
            || inDeathCinematic()
                    ? null : BlackBoneCrater.arenaAround(this.serverLevel(), this.position());
            if (craterCenter != null) {
                // The home radius of 42 sits inside the 46.5 edge, so pathing aims short of the
                // edge that movement is clipped to.
                restrictTo(net.minecraft.core.BlockPos.containing(craterCenter), 42);
                craterRestricted = true;
            } else if (craterRestricted) {
                clearRestriction();
                craterRestricted = false;
            }
        }
        // Without an arena the counters reset, so an old stray cannot trigger a leap when a new
        // arena is found.
        if (craterCenter == null) {
            craterStrayTicks = 0;
            craterLeapTicks = 0;
            return;
        }
        // The rest of the check is skipped while a leap is in the air, so it cannot retrigger
        // mid-flight.
        if (craterLeapTicks > 0) { craterLeapTicks--; this.fallDistance = 0f; return; } // mid-leap: no fall damage
        double dx = this.getX() - craterCenter.x, dz = this.getZ() - craterCenter.z;
        double r = Math.sqrt(dx * dx + dz * dz);
        double past = r - CRATER_EDGE;
        // The stray counter keeps running during scripted poses. A legend released far out can
        // therefore leap on the very next tick.
        craterStrayTicks = past > CRATER_STRAY ? craterStrayTicks + 1 : 0;
        if (this.showcaseLocked() || isShowcaseHeld()) return; // scripted pose: leave them be
        // Leap back when far past the edge or stray too long; a running move is
        // only overridden after CRATER_FORCE_TICKS.
        boolean due = past > CRATER_FAR || craterStrayTicks >= CRATER_STRAY_TICKS;
        // Being past CRATER_FAR alone never interrupts a running move. Only a stray lasting
        // CRATER_FORCE_TICKS (120) does.
        if (due && (!this.isPerformingMove() || craterStrayTicks >= CRATER_FORCE_TICKS)) {
            // r is above 46.5 whenever a leap is due, so dividing by it here is always defined.
            leapIntoCrater(dx / r, dz / r, r);
        }
    }

    /**
     * Leaps back toward the crater center: vertical speed grows with the
     * distance, airtime is simulated with gravity and drag, and horizontal
     * speed is sized so the leap lands 8 blocks inside the edge (capped).
     */
    private void leapIntoCrater(double nx, double nz, double r) {
        // Distance still to travel so the leap ends 8 blocks inside the edge. At r = 52 that is 52
        // − 38.5 = 13.5 blocks.
        double dist = r - (CRATER_EDGE - 8.0);
        double drop = craterCenter.y - this.getY();
        double vy;
        int air; // simulated ticks until the fall reaches the landing height
        if (!this.isNoGravity()) {
            // Further strays jump higher, from 0.6 up to 1.2. At dist 13.5, vy = 0.6 + 0.2025 ≈
            // 0.80.
            vy = net.minecraft.util.Mth.clamp(0.6 + dist * 0.015, 0.6, 1.2);
            double y = 0, v = vy; air = 0;
            // Steps vertical motion the way a falling mob does (gravity 0.08, then ×0.98) until it
            // is falling and back within 0.5 of the crater height. It gives up after 80 ticks, so
            // a landing far below still gets a finite airtime.
            while (air < 80) { y += v; v = (v - 0.08) * 0.98; air++; if (v < 0 && y <= drop + 0.5) break; }
        } else {
            // Without gravity the legend drifts toward the center height, at most 0.5 per tick
            // either way, and the airtime is taken as a flat 20 ticks.
            vy = net.minecraft.util.Mth.clamp(drop * 0.06, -0.5, 0.5);
            air = 20;
        }
        // friction-series approximation of total horizontal displacement
        double reach = (1.0 - Math.pow(0.91, air)) / 0.09;
        // Horizontal drag keeps 0.91 of the speed each tick, so over `air` ticks a start speed s
        // covers s·(1 − 0.91^air)/0.09 blocks. For example, air = 20 gives a reach of about 9.43,
        // and a dist of 13.5 then needs a speed of about 1.43. The speed is capped at 3.5 however
        // far the legend has strayed.
        double speed = Math.min(dist / reach, 3.5);
        this.getNavigation().stop();
        // The normal (nx, nz) points outward, so its negation sends the leap toward the center.
        this.setDeltaMovement(-nx * speed, vy, -nz * speed);
        this.hasImpulse = true;
        this.fallDistance = 0f;
        // The 10 ticks past the simulated airtime let it land before the edge checks resume. Until
        // then it also takes no fall damage.
        craterLeapTicks = air + 10;
        craterStrayTicks = 0;
        net.minecraft.server.level.ServerLevel sl = this.serverLevel();
        net.minecraft.world.level.block.state.BlockState under = sl.getBlockState(this.getOnPos());
        if (!under.isAir()) sl.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                net.minecraft.core.particles.ParticleTypes.BLOCK, under),
                this.getX(), this.getY() + 0.1, this.getZ(),
                30, 0.6, 0.1, 0.6, 0.2);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                this.getX(), this.getY() + 0.2, this.getZ(), 10, 0.5, 0.1, 0.5, 0.03);
        sl.playSound(null, this.getX(), this.getY(), this.getZ(),
                net.minecraft.sounds.SoundEvents.GOAT_LONG_JUMP, net.minecraft.sounds.SoundSource.HOSTILE, 1.5f, 0.6f);
    }

    /** Self-driven movement near the crater edge is clipped so the legend can't walk out. */
    @Override
    public void move(net.minecraft.world.entity.MoverType type, net.minecraft.world.phys.Vec3 delta) {
        if (type == net.minecraft.world.entity.MoverType.SELF && craterCenter != null
                && !this.level().isClientSide) {
            delta = clipToCrater(delta);
        }
        super.move(type, delta);
    }

    private net.minecraft.world.phys.Vec3 clipToCrater(net.minecraft.world.phys.Vec3 delta) {
        double rx = this.getX() - craterCenter.x, rz = this.getZ() - craterCenter.z;
        double r = Math.sqrt(rx * rx + rz * rz);
        // Inside 43.5 blocks nothing is clipped. The tiny-radius test avoids dividing by zero at
        // the exact center.
        if (r < CRATER_EDGE - CRATER_SOFT || r < 1.0e-4) return delta; // well inside
        double nx = rx / r, nz = rz / r;
        double out = delta.x * nx + delta.z * nz;
        // Only the outward part of a step is clipped, so the legend can always turn back in or
        // walk along the edge.
        if (out <= 0) return delta; // inward or tangent: walk freely
        // Ramp the pull-back in across the last CRATER_SOFT blocks before the edge.
        double keep = net.minecraft.util.Mth.clamp((CRATER_EDGE - r) / CRATER_SOFT, 0, 1);
        // The outward step keeps only a share that falls to zero at the edge, and it can never
        // cross the edge. At r = 45 with an outward step of 0.5, keep = 0.5 and half the step is
        // cut. At r = 46.4, only the 0.1 gap to the edge is left, so about 0.48 is cut.
        double cut = out - Math.min(out * keep, Math.max(0, CRATER_EDGE - r));
        net.minecraft.world.phys.Vec3 m = this.getDeltaMovement();
        double outMotion = m.x * nx + m.z * nz;
        // The stored velocity loses the same share of its outward part. Without this, momentum
        // would push the legend straight back against the clip on the next tick.
        if (outMotion > 0) this.setDeltaMovement(
                m.x - nx * outMotion * (1 - keep), m.y, m.z - nz * outMotion * (1 - keep));
        return new net.minecraft.world.phys.Vec3(delta.x - nx * cut, delta.y, delta.z - nz * cut);
    }

    /**
     * While the boss has a live target and the flight lock is enabled, locks
     * flight for the target and every survival player within
     * {@link #FIGHT_RADIUS}.
     */
    private void lockFightersFlight() {
        LivingEntity target = this.getTarget();
        if (target == null || !target.isAlive()
                || !com.jalberen.legendarybosses.config.LBConfig.FLIGHT_LOCK.get()) {
            return;
        }
        boolean displacing = isDisplacingPlayers();
        for (net.minecraft.server.level.ServerPlayer p : this.serverLevel().players()) {
            // Creative, spectator and dead players are never locked, and this includes the target.
            if (!p.isAlive() || p.isCreative() || p.isSpectator()) continue;
            double dx = p.getX() - this.getX(), dz = p.getZ() - this.getZ();
            // The current target is locked at any distance. Others are locked only within 64
            // blocks horizontally, ignoring height.
            if (p != target && dx * dx + dz * dz > FIGHT_RADIUS * FIGHT_RADIUS) continue;
            com.jalberen.legendarybosses.event.FlightLockHandler.lockFlight(p, displacing);
        }
    }

    /** True for bosses whose attacks fling players; passed on to the flight lock. */
    protected boolean isDisplacingPlayers() {
        return false;
    }

    /** Whether ranged hits are blocked; by default from phase 1 on. */
    protected boolean guardsAgainstShots() {
        return this.showcasePhase() >= 1;
    }

    /** True when {@code direct} is a shot the guard lets through. Override per boss. */
    protected boolean isReturnedShot(net.minecraft.world.entity.Entity direct) { return false; }

    /** Damages this boss past the shot guard. */
    protected boolean hurtUnguarded(net.minecraft.world.damagesource.DamageSource source, float amount) {
        this.scriptedHit = true;
        try { return this.hurt(source, amount); }
        finally { this.scriptedHit = false; }
    }

    /** Invulnerability-bypassing damage with no attacking entity. */
    protected static boolean isUnstoppable(net.minecraft.world.damagesource.DamageSource source) {
        return source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)
                && source.getEntity() == null;
    }

    /**
     * Blocks ranged hits while the guard is active: raises the guard pose,
     * cancels the knockback and plays the block effects. Returns true if the
     * hit was blocked.
     */
    protected boolean guardBlocks(net.minecraft.world.damagesource.DamageSource source) {
        // Hits sent through hurtUnguarded, and every hit before the guard phase, are never
        // blocked.
        if (this.scriptedHit || !guardsAgainstShots()) return false;
        net.minecraft.world.entity.Entity shot = incomingShot(source);
        if (!isRangedHit(source, shot)) return false;
        if (this.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            this.guardTicks = GUARD_HOLD_TICKS;
            // Only the first block in a tick saves the velocity. Further shots in the same tick
            // would otherwise save velocity that already has knockback in it.
            if (this.preBlockMotion == null) this.preBlockMotion = this.getDeltaMovement();
            net.minecraft.world.phys.Vec3 at = guardPoint(source, shot);
            // The block sound only once per FX interval; sparks on every shot.
            boolean extras = this.guardFxCooldown <= 0;
            if (extras) this.guardFxCooldown = GUARD_FX_INTERVAL;
            playGuardFx(sl, at, extras);
        }
        // The hit counts as blocked even off the server level. Only the pose timers and effects
        // need a ServerLevel.
        return true;
    }

    @Override
    protected float tickHeadTurn(float bodyYRot, float headYRot) {
        if (!this.isGuarding()) return super.tickHeadTurn(bodyYRot, headYRot);
        // While guarding, turn the head toward the blocked shot and keep the
        // body in line with it.
        if (!this.level().isClientSide && !Float.isNaN(guardYaw)) {
            // Only the server turns the head toward the shot. While the yaw is NaN, the head keeps
            // whatever rotation it already had.
            this.setYHeadRot(Mth.approachDegrees(this.getYHeadRot(), guardYaw, GUARD_TURN_SPEED));
        }
        // The body is forced in line with the head, so the shield side faces the same way.
        this.yBodyRot = this.getYHeadRot();
        return headYRot;
    }

    /**
     * Turns body and head toward {@code target} by at most {@code maxDegrees}
     * and aims the look control at it. Returns the remaining yaw error in
     * degrees.
     */
    protected float turnToward(net.minecraft.world.entity.Entity target, float maxDegrees) {
        double dx = target.getX() - this.getX(), dz = target.getZ() - this.getZ();
        // A target less than 0.01 blocks away horizontally has no direction, so nothing turns.
        if (dx * dx + dz * dz < 1.0e-4) return 0f;
        // atan2 measures from +X; subtracting 90 gives Minecraft yaw. A target straight along +Z
        // gives 90 − 90 = 0. A target along −X gives 180 − 90 = 90.
        float want = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float yaw = net.minecraft.util.Mth.approachDegrees(this.getYRot(), want, maxDegrees);
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
        if (target instanceof LivingEntity le) {
            this.getLookControl().setLookAt(le, 30f, 30f);
        }
        return Math.abs(net.minecraft.util.Mth.wrapDegrees(want - yaw));
    }

    /** Flat lunge toward {@code target} at {@code speed} with a small upward hop. */
    protected void lungeToward(net.minecraft.world.entity.Entity target, double speed) {
        net.minecraft.world.phys.Vec3 to = target.position().subtract(this.position());
        net.minecraft.world.phys.Vec3 flat = new net.minecraft.world.phys.Vec3(to.x, 0, to.z);
        if (flat.lengthSqr() < 1.0e-4) return;
        flat = flat.normalize().scale(speed);
        this.setDeltaMovement(flat.x, 0.1, flat.z);
        this.hasImpulse = true;
    }

    /**
     * Where the shield meets the hit: the shot's path (or the shooter's line
     * of sight) clipped against the slightly inflated hull, pulled back along
     * the shot line. Also sets {@link #guardYaw} toward the shot.
     */
    private net.minecraft.world.phys.Vec3 guardPoint(net.minecraft.world.damagesource.DamageSource source,
                                                     @Nullable net.minecraft.world.entity.Entity shot) {
        net.minecraft.world.entity.Entity attacker = source.getEntity();
        net.minecraft.world.phys.Vec3 chest = this.position().add(0, this.getBbHeight() * 0.6, 0);
        net.minecraft.world.phys.Vec3 from = null, dir = null;
        if (shot != null && shot.getDeltaMovement().lengthSqr() > 1e-4) {
            from = shot.position();
            dir = shot.getDeltaMovement().normalize();
        } else if (shot == null && attacker instanceof LivingEntity le) {
            from = le.getEyePosition();
            dir = le.getLookAngle();
        }
        net.minecraft.world.phys.AABB box = this.getBoundingBox().inflate(0.15);
        net.minecraft.world.phys.Vec3 hit = null;
        if (dir != null) {
            // The clip runs from 8 blocks behind the shot to 64 ahead. A shot already inside the
            // inflated hull still yields an entry point.
            hit = box.clip(from.subtract(dir.scale(8.0)), from.add(dir.scale(64.0))).orElse(null);
        }
        // This is reached when there is no moving shot and no living attacker, or when the shot
        // line misses the hull.
        if (hit == null) {
            // No usable shot line: aim from where the damage came from.
            net.minecraft.world.phys.Vec3 origin = from != null ? from : source.getSourcePosition();
            if (origin == null || origin.distanceToSqr(chest) < 1e-4) {
                // No source position: raise the guard to the front.
                return chest.add(this.getLookAngle().scale(this.getBbWidth() * 0.5 + 0.6));
            }
            dir = chest.subtract(origin).normalize();
            hit = box.clip(chest.subtract(dir.scale(16.0)), chest).orElse(chest);
        }
        // The yaw is taken from −dir, so the shield faces back toward where the shot came from.
        // The constant converts radians to degrees, and −90 shifts to Minecraft yaw, where 0 faces
        // +Z.
        guardYaw = (float) (Mth.atan2(-dir.z, -dir.x) * 57.2957763671875) - 90f;
        // The point is pulled 0.6 back toward the shooter, so the sparks appear in front of the
        // hull.
        return hit.subtract(dir.scale(0.6));
    }

    protected void playGuardFx(net.minecraft.server.level.ServerLevel sl, net.minecraft.world.phys.Vec3 at, boolean extras) {
        // Sparks on every block; the block sound only when extras are due.
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
                at.x, at.y, at.z, 8, 0.15, 0.15, 0.15, 0.3);
        if (extras) sl.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.SHIELD_BLOCK,
                net.minecraft.sounds.SoundSource.HOSTILE, 1f, 0.9f + this.random.nextFloat() * 0.3f);
    }

    /**
     * The shot behind a hit: the direct entity if it is not the attacker or is
     * a projectile, otherwise a live projectile of the attacker that overlaps
     * the hull or is about to hit it.
     */
    @Nullable
    private net.minecraft.world.entity.Entity incomingShot(net.minecraft.world.damagesource.DamageSource source) {
        net.minecraft.world.entity.Entity direct = source.getDirectEntity();
        net.minecraft.world.entity.Entity attacker = source.getEntity();
        // An entity that hurts on someone else's behalf, or any projectile, is itself the shot.
        if (direct != null && (direct != attacker || direct instanceof net.minecraft.world.entity.projectile.Projectile)) return direct;
        if (attacker == null) return null;
        // Here the damage names the shooter as the direct entity, so the shot is searched for
        // among the shooter's live projectiles within about 8 blocks. A projectile counts if it is
        // inside the 0.3-inflated hull or its next tick of motion crosses it.
        net.minecraft.world.phys.AABB box = this.getBoundingBox().inflate(0.3);
        for (net.minecraft.world.entity.projectile.Projectile proj : this.level().getEntitiesOfClass(
                net.minecraft.world.entity.projectile.Projectile.class, box.inflate(8.0),
                e -> e.isAlive() && e.getOwner() == attacker)) {
            net.minecraft.world.phys.Vec3 p = proj.position();
            if (box.contains(p) || box.clip(p, p.add(proj.getDeltaMovement())).isPresent()) return proj;
        }
        return null;
    }

    /**
     * True when the incoming blow comes from beyond melee: a projectile, a
     * non-living shot, an explosion with an attacker, or a player hitting from
     * outside reach.
     */
    private boolean isRangedHit(net.minecraft.world.damagesource.DamageSource source,
                                @Nullable net.minecraft.world.entity.Entity shot) {
        net.minecraft.world.entity.Entity attacker = source.getEntity();
        // Shots the boss accepts back are never blocked, whatever their type.
        if (shot != null && isReturnedShot(shot)) return false;
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_PROJECTILE)
                || shot instanceof net.minecraft.world.entity.projectile.Projectile) return true;
        // Non-living shot entities count as ranged.
        if (shot != null && !(shot instanceof LivingEntity)) return true;
        if (attacker != null && source.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)) return true;
        // A player with no shot counts as ranged only if the eye is beyond reach. With an
        // interaction range of 3, that means outside the hull grown by 5.5 blocks. Thorns is never
        // treated as ranged.
        return shot == null && attacker instanceof net.minecraft.world.entity.player.Player p
                && !source.is(net.minecraft.world.damagesource.DamageTypes.THORNS)
                && !this.getBoundingBox().inflate(p.entityInteractionRange() + RANGED_REACH_MARGIN)
                        .contains(p.getEyePosition());
    }

    /** True while the guard pose is shown. */
    public boolean isGuarding() {
        return this.entityData.get(DATA_GUARDING);
    }

    /**
     * Withstands a caster's attack: holds the guard pose for
     * {@link #WITHSTAND_TICKS}, turns toward the caster, plays a shield burst
     * and a spark line toward the caster, and tells the fight.
     */
    public void withstand(LivingEntity caster) {
        if (!(this.level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        this.withstandTicks = WITHSTAND_TICKS;
        net.minecraft.world.phys.Vec3 mid = this.position().add(0, this.getBbHeight() * 0.55, 0);
        net.minecraft.world.phys.Vec3 toCaster = caster.getEyePosition().subtract(mid);
        if (toCaster.horizontalDistanceSqr() > 1e-4) {
            // This is the same yaw math as guardPoint, but with a vector pointing toward the
            // caster, so there is no negation.
            this.guardYaw = (float) (Mth.atan2(toCaster.z, toCaster.x) * 57.2957763671875) - 90f;
        }
        double radius = Math.max(this.getBbWidth(), this.getBbHeight()) * 0.7 + 0.4;
        {
            // There are 80 points, with heights spread evenly from just under +1 to just over −1
            // and each turned by the golden angle (about 2.4 rad). This covers the shield sphere
            // without clustering at the poles.
            int n = 80; // fibonacci lattice sphere — evenly spread points
            double golden = Math.PI * (3.0 - Math.sqrt(5.0));
            for (int i = 0; i < n; i++) {
                double y = 1.0 - (2.0 * (i + 0.5)) / n;
                double rr = Math.sqrt(1.0 - y * y);
                double a = golden * i;
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                        mid.x + Math.cos(a) * rr * radius, mid.y + y * radius, mid.z + Math.sin(a) * rr * radius,
                        1, 0, 0, 0, 0);
            }
        }
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH, mid.x, mid.y, mid.z, 1, 0, 0, 0, 0);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING,
                mid.x, mid.y, mid.z, 60, 0.3, 0.5, 0.3, 0.6);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.ENCHANTED_HIT,
                mid.x, mid.y, mid.z, 30, radius * 0.5, radius * 0.5, radius * 0.5, 0.4);
        // Spark line toward the caster, from the shield outward.
        double travel = Math.min(toCaster.length(), WITHSTAND_SURGE_LENGTH);
        if (travel > 0.5) {
            net.minecraft.world.phys.Vec3 dir = toCaster.normalize();
            // The sparks start at the shield radius. If the caster is closer than the shield, the
            // loop draws nothing.
            for (double d = radius; d < travel; d += 0.5) {
                net.minecraft.world.phys.Vec3 p = mid.add(dir.scale(d));
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                        p.x, p.y, p.z, 2, 0.08, 0.08, 0.08, 0.02);
            }
        }
        sl.playSound(null, this.blockPosition(),
                net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT, net.minecraft.sounds.SoundSource.HOSTILE, 2.5f, 0.6f);
        sl.playSound(null, this.blockPosition(),
                net.minecraft.sounds.SoundEvents.SHIELD_BLOCK, net.minecraft.sounds.SoundSource.HOSTILE, 2.0f, 0.6f);
        sl.playSound(null, this.blockPosition(),
                net.minecraft.sounds.SoundEvents.ANVIL_LAND, net.minecraft.sounds.SoundSource.HOSTILE, 0.6f, 1.6f);
        // Tell this boss' bar players, plus the caster's when the caster is a legend too.
        net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component.translatable(
                "message.legendarybosses.withstand", this.getDisplayName(), caster.getDisplayName())
                .withStyle(net.minecraft.ChatFormatting.GOLD);
        java.util.Set<net.minecraft.server.level.ServerPlayer> told = new java.util.HashSet<>(this.getBossBarPlayers());
        // The set sends the message only once to a player who is on both bars.
        if (caster instanceof AbstractLegendBoss other) told.addAll(other.getBossBarPlayers());
        for (net.minecraft.server.level.ServerPlayer p : told) p.sendSystemMessage(msg);
    }

    /* --- End-of-fight victory scene -------------------------------------------
     * When a player dies to a legend it gloats; when no fighters are left it
     * holds still, speaks its victory and farewell lines, then departs.
     */

    /** How the legend leaves after winning; each style runs {@link #DEPART_TICKS}. */
    protected enum Departure {
        /** Walks away, then dissolves in place. */
        WALK_AWAY,
        /** Teleport hops around the victim. */
        BLINK,
        /** Sinks into the ground, particles circling the spot. */
        SINK,
        /** Rises into the sky over a particle column. */
        ASCEND
    }

    /** The signature exit. Default walks off — override per character. */
    protected Departure departureStyle() { return Departure.WALK_AWAY; }

    /** Particle poured off the departing body. */
    protected net.minecraft.core.particles.ParticleOptions departureParticle() {
        return net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE;
    }

    protected void tickDeparture(net.minecraft.server.level.ServerLevel sl, int t) {
        net.minecraft.core.particles.ParticleOptions p = departureParticle();
        double h = this.getBbHeight(), w = this.getBbWidth();
        // f runs from 0 up to 59/60, because the last departure tick is 59.
        float f = t / (float) DEPART_TICKS;
        if (t == 0) {
            this.departOrigin = this.position();
            playAnim(departureAnim());
            sl.playSound(null, this.blockPosition(), net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE,
                    net.minecraft.sounds.SoundSource.HOSTILE, 1.5f, 0.6f);
        }
        switch (departureStyle()) {
            case WALK_AWAY -> {
                if (t == 0) {
                    net.minecraft.world.phys.Vec3 back = this.departOrigin.subtract(this.victoryFocus)
                            .multiply(1, 0, 1);
                    // If the legend stands on the focus, it walks opposite to where it faces.
                    if (back.lengthSqr() < 1e-4) back = this.getLookAngle().multiply(-1, 0, -1);
                    // The walk-off goal is 14 blocks straight away from the victory focus, on the
                    // horizontal plane.
                    this.departTarget = this.departOrigin.add(back.normalize().scale(14));
                }
                // The path is renewed every 5 ticks for the first 40. After that the legend stops
                // and dissolves.
                if (t < 40 && t % 5 == 0)
                    this.getNavigation().moveTo(this.departTarget.x, this.departTarget.y, this.departTarget.z, 0.55);
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        this.getX(), this.getY() + 0.1, this.getZ(), 1 + t / 15, w, 0.05, w, 0.01);
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                        this.getX(), this.getY() + h * 0.4, this.getZ(), 1 + t / 12, w * 0.6, h * 0.3, w * 0.6, 0.01);
                if (t >= 40) {
                    this.getNavigation().stop();
                    // The particle band climbs one body height per 20 ticks, reaching about 0.95
                    // of the height at t = 59.
                    double top = this.getY() + (t - 40) / 20.0 * h;
                    sl.sendParticles(p, this.getX(), top, this.getZ(), 14, w * 0.4, 0.12, w * 0.4, 0.02);
                    if (t % 4 == 0) sl.playSound(null, this.blockPosition(), net.minecraft.sounds.SoundEvents.SAND_BREAK,
                            net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 0.5f);
                }
            }
            case BLINK -> {
                sl.sendParticles(p, this.getX(), this.getY() + h * 0.5, this.getZ(),
                        3, w * 0.5, h * 0.4, w * 0.5, 0.02);
                // Hops happen at t = 15, 30 and 45. Each lands 4 to 8 blocks from the focus at the
                // height the departure started from.
                if (t > 0 && t % 15 == 0) {
                    sl.sendParticles(p, this.getX(), this.getY() + h * 0.5, this.getZ(),
                            30, w * 0.4, h * 0.4, w * 0.4, 0.08);
                    double a = this.random.nextDouble() * Math.PI * 2, r = 4 + this.random.nextDouble() * 4;
                    this.randomTeleport(this.victoryFocus.x + Math.cos(a) * r,
                            this.departOrigin.y, this.victoryFocus.z + Math.sin(a) * r, true);
                    this.getLookControl().setLookAt(this.victoryFocus.x, this.victoryFocus.y, this.victoryFocus.z);
                    sl.playSound(null, this.blockPosition(), net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT,
                            net.minecraft.sounds.SoundSource.HOSTILE, 1.5f, 0.6f + t / 60f);
                }
            }
            case SINK -> {
                // Physics is off so the body can sink through the ground.
                this.noPhysics = true;
                this.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                // Smoothstep: at t = 30 the body has sunk half of h + 0.6, and by t = 59 almost
                // all of it.
                float k = f * f * (3 - 2 * f); // smoothstep — slow start, steady descent
                this.setPos(this.departOrigin.x, this.departOrigin.y - (h + 0.6) * k, this.departOrigin.z);
                double r = w * 0.8 + 0.6;
                for (int i = 0; i < 6; i++) {
                    double a = t * 0.3 + i * Math.PI / 3;
                    sl.sendParticles(p, this.departOrigin.x + Math.cos(a) * r, this.departOrigin.y + 0.1,
                            this.departOrigin.z + Math.sin(a) * r, 1, 0, 0.02, 0, 0);
                }
                net.minecraft.world.level.block.state.BlockState under =
                        sl.getBlockState(net.minecraft.core.BlockPos.containing(this.departOrigin).below());
                if (!under.isAir()) sl.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.BLOCK, under),
                        this.departOrigin.x, this.departOrigin.y + 0.1, this.departOrigin.z,
                        6, w * 0.5, 0.05, w * 0.5, 0.1);
                if (t % 8 == 0) sl.playSound(null, net.minecraft.core.BlockPos.containing(this.departOrigin),
                        net.minecraft.sounds.SoundEvents.ROOTED_DIRT_BREAK, net.minecraft.sounds.SoundSource.HOSTILE, 1.2f, 0.6f);
            }
            case ASCEND -> {
                this.setNoGravity(true);
                this.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                // Quadratic lift: 5 blocks at t = 30, about 19.4 blocks at t = 59.
                double lift = 20.0 * f * f; // quadratic — accelerates on the way up
                this.setPos(this.departOrigin.x, this.departOrigin.y + lift, this.departOrigin.z);
                // The column is redrawn every tick, from the start point up to the current height.
                for (double y = this.departOrigin.y; y < this.getY(); y += 0.8)
                    sl.sendParticles(p, this.departOrigin.x, y, this.departOrigin.z, 1, 0.08, 0.1, 0.08, 0);
                sl.sendParticles(p, this.getX(), this.getY() + h * 0.5, this.getZ(), 4, w * 0.5, h * 0.4, w * 0.5, 0.03);
                if (t % 10 == 0) sl.playSound(null, this.blockPosition(), net.minecraft.sounds.SoundEvents.BEACON_AMBIENT,
                        net.minecraft.sounds.SoundSource.HOSTILE, 2f, 1.2f + f);
            }
        }
    }

    /** Flash and particle burst at the vanish moment. */
    protected void playVanishFx(net.minecraft.server.level.ServerLevel sl) {
        double h = this.getBbHeight();
        // A sinking legend is underground by now, so the burst plays at its starting point.
        net.minecraft.world.phys.Vec3 at = this.departureStyle() == Departure.SINK
                ? this.departOrigin.add(0, 0.3, 0) : this.position().add(0, h * 0.5, 0);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        sl.sendParticles(this.departureParticle(), at.x, at.y, at.z, 80, 0.4, h * 0.4, 0.4, 0.15);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                at.x, at.y, at.z, 30, 0.3, h * 0.3, 0.3, 0.05);
        sl.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT,
                net.minecraft.sounds.SoundSource.HOSTILE, 2f, 0.5f);
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        this.bossEvent.addPlayer(player);
        // Tells the client which entity this bar belongs to.
        com.jalberen.legendarybosses.network.ModNetwork.sendTo(player,
                new com.jalberen.legendarybosses.network.BossBarLinkPacket(this.bossEvent.getId(), this.getId()));
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        // Fighters get their flight back as soon as the boss dies.
        for (net.minecraft.server.level.ServerPlayer p : this.bossEvent.getPlayers()) {
            // Flight is released and the end-of-fight hook runs before super.die. removeAllPlayers
            // comes after, once the loop over bar players is done.
            onFightEndedFor(p);
            com.jalberen.legendarybosses.event.FlightLockHandler.release(p);
        }
        super.die(source);
        this.bossEvent.removeAllPlayers();
    }

    /** Called for each bar player when the fight ends; no-op by default. */
    protected void onFightEndedFor(ServerPlayer player) { }

    /** Legends never despawn. */
    @Override
    public void checkDespawn() {
        // Keeping the idle timer at zero and skipping super means the despawn check never removes
        // a legend.
        this.noActionTime = 0;
    }

    /** True while a death cinematic is playing. */
    protected boolean inDeathCinematic() { return false; }

    /**
     * True while the legend is fighting this player: the player is its target,
     * or is on its boss bar within {@link #FIGHT_RADIUS}.
     */
    public boolean isFighting(ServerPlayer player) {
        if (this.getTarget() == player) return true;
        double reach = AbstractLegendBoss.FIGHT_RADIUS;
        double dx = player.getX() - this.getX(), dz = player.getZ() - this.getZ();
        // Off-target players must be both within 64 blocks horizontally and on this bar.
        return dx * dx + dz * dz <= reach * reach && bossEvent.getPlayers().contains(player);
    }

    public void onPlayerSlain(ServerPlayer slain) {
        if (this.victoryTick >= 0 || this.isDeadOrDying() || inDeathCinematic()
                || !com.jalberen.legendarybosses.config.LBConfig.DEFEAT_SCENE.get()) return;
        // Never stage a scene while fighting another boss.
        if (this.getTarget() instanceof AbstractLegendBoss) return;
        // The victim is recorded before the scene check. If the scene is later cancelled, the
        // fallen list stays as it is.
        this.fallen.add(slain.getUUID());
        int variant = this.random.nextInt(VICTORY_LINE_VARIANTS);
        // With fighters left this is only a gloat; the victory scene and
        // departure start once no one is left to fight.
        if (com.jalberen.legendarybosses.config.LBConfig.LEGEND_LEAVES_AFTER_WIN.get()
                && !hasFightersLeft(java.util.Set.of(slain.getUUID()))) {
            this.victoryTick = 0;
            this.victoryVariant = variant;
            this.victoryVictim = slain.getUUID();
            this.victoryFocus = slain.getEyePosition();
            this.setTarget(null);
            this.getNavigation().stop();
            this.directorHold(true); // hold still for the scene
            // A scene packet with no line starts the full victory scene on the victim's client.
            com.jalberen.legendarybosses.network.ModNetwork.sendTo(slain,
                    new com.jalberen.legendarybosses.network.DefeatScenePacket(
                            this.getId(), VICTORY_SCENE_TICKS, null));
            return;
        }
        // With fighters left, or when the legend is set not to leave, a player's death only brings
        // a gloat.
        Component line = victoryLine("gloat", variant, slain.getDisplayName());
        tellFight(line, slain);
        com.jalberen.legendarybosses.network.ModNetwork.sendTo(slain,
                new com.jalberen.legendarybosses.network.DefeatScenePacket(
                        this.getId(), GLOAT_SCENE_TICKS, line));
    }

    /** Fallen players are not targeted during the victory scene. */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Fallen players are blocked as targets only while the victory scene runs. At other times
        // they can be targeted again.
        if (this.victoryTick >= 0 && target instanceof net.minecraft.world.entity.player.Player p
                && this.fallen.contains(p.getUUID())) return;
        super.setTarget(target);
    }

    /** Where the legend looks during the victory scene. */
    protected net.minecraft.world.phys.Vec3 victoryFocus() { return this.victoryFocus; }

    /** True once the departure sequence is running. */
    protected boolean isDeparting() { return this.victoryTick >= VICTORY_DEPART_TICK; }

    /**
     * Advances the victory scene. Before the departure it is cancelled when
     * the boss gets a target, is hit by someone new, or fighters remain; a
     * dying legend always cancels it.
     */
    private void tickVictory(net.minecraft.server.level.ServerLevel sl) {
        if (this.victoryTick < 0) return;
        LivingEntity retaliator = this.getLastHurtByMob();
        // A new fight means a hit within the last tick from someone alive who is not among the
        // fallen.
        boolean newFight = retaliator != null && retaliator.isAlive()
                && this.getLastHurtByMobTimestamp() >= this.tickCount - 1
                && !this.fallen.contains(retaliator.getUUID());
        // Death ends the scene at any time. Targets, new attackers or remaining fighters end it
        // only before departure begins.
        if (this.isDeadOrDying() || inDeathCinematic() || (this.victoryTick < VICTORY_DEPART_TICK
                && (this.getTarget() != null || newFight || hasFightersLeft(this.fallen)))) {
            this.victoryTick = -1; // back into the fight
            this.victoryVictim = null;
            // The hold is put back to match the showcase flag instead of simply being released.
            this.directorHold(this.isShowcaseHeld());
            return;
        }
        // Post-increment, so the first scene tick is t = 0. The lines come at 20 and 70, departure
        // at 110, and tick() removes the legend at 170.
        int t = this.victoryTick++;
        if (t < VICTORY_DEPART_TICK) {
            // Hold position and keep addressing the fallen.
            this.getNavigation().stop();
            this.getLookControl().setLookAt(this.victoryFocus.x, this.victoryFocus.y, this.victoryFocus.z);
        }
        if (t == VICTORY_FIRST_LINE_TICK) {
            playAnim(victoryAnim());
            speakVictory(sl, "victory");
        } else if (t == VICTORY_SECOND_LINE_TICK) {
            speakVictory(sl, "farewell");
        }
        if (t < VICTORY_DEPART_TICK) return;
        // Departure ticks therefore run from t = 0 to 59, because at victoryTick 170 tick()
        // departs before aiStep runs.
        tickDeparture(sl, t - VICTORY_DEPART_TICK);
    }

    /** Removes the legend after its departure: effects, last line, fight cleanup. */
    private void depart(net.minecraft.server.level.ServerLevel sl) {
        playVanishFx(sl);
        // The last line goes out before the bar is cleared, so the bar players still receive it.
        tellFight(Component.translatable("message.legendarybosses.victory.departed", this.getDisplayName())
                .withStyle(ChatFormatting.DARK_GRAY), victoryVictim(sl));
        for (net.minecraft.server.level.ServerPlayer p : this.bossEvent.getPlayers()) {
            onFightEndedFor(p);
            com.jalberen.legendarybosses.event.FlightLockHandler.release(p);
        }
        this.bossEvent.removeAllPlayers();
        this.victoryTick = -1;
        // discard removes the legend without a death, so no drops and no death handling.
        this.discard();
    }

    /** The addressed victim if still online; null otherwise. */
    @Nullable
    private net.minecraft.server.level.ServerPlayer victoryVictim(net.minecraft.server.level.ServerLevel sl) {
        return this.victoryVictim == null ? null : sl.getServer().getPlayerList().getPlayer(this.victoryVictim);
    }

    /** Sends a victory line to the fight's participants and the victim. */
    private void speakVictory(net.minecraft.server.level.ServerLevel sl, String key) {
        net.minecraft.server.level.ServerPlayer victim = victoryVictim(sl);
        // If the victim is offline, "?" fills the name slot.
        Component line = victoryLine(key, this.victoryVariant,
                victim != null ? victim.getDisplayName() : Component.literal("?"));
        tellFight(line, victim);
        // A zero-length scene packet only delivers the line to a victim already in a scene.
        if (victim != null)
            com.jalberen.legendarybosses.network.ModNetwork.sendTo(victim,
                    new com.jalberen.legendarybosses.network.DefeatScenePacket(
                            this.getId(), 0, line));
    }

    private Component victoryLine(String key, int variant, Component victim) {
        String boss = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(this.getType()).getPath();
        // Keys take the form message.legendarybosses.<entity id path>.<key>.<variant>, with
        // variant from 0 to 2.
        return Component.translatable("message.legendarybosses." + boss + "." + key + "." + variant, victim)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
    }

    /** Sends a line to every bar player plus (optionally) one extra recipient. */
    private void tellFight(Component line, @Nullable net.minecraft.server.level.ServerPlayer extra) {
        // A set, so an extra recipient already on the bar gets the line once.
        java.util.Set<net.minecraft.server.level.ServerPlayer> told = new java.util.HashSet<>(this.bossEvent.getPlayers());
        if (extra != null) told.add(extra);
        for (net.minecraft.server.level.ServerPlayer p : told)
            p.sendSystemMessage(line);
    }

    private boolean hasFightersLeft(java.util.Set<java.util.UUID> ignoring) {
        for (net.minecraft.server.level.ServerPlayer p : this.serverLevel().players()) {
            // Distance is horizontal only, so players far above or below within 64 blocks still
            // count.
            if (ignoring.contains(p.getUUID()) || !p.isAlive() || p.isCreative() || p.isSpectator()) continue;
            double dx = p.getX() - this.getX(), dz = p.getZ() - this.getZ();
            if (dx * dx + dz * dz <= FIGHT_RADIUS * FIGHT_RADIUS) return true;
        }
        return false;
    }

    /** Fire an animation controller state; no-op for non-GeckoLib rigs. */
    private void playAnim(@Nullable String anim) {
        // Triggers on the "action" controller. Legends that are not GeoEntity ignore this.
        if (anim != null && this instanceof GeoEntity ge) ge.triggerAnim("action", anim);
    }

    /** Animation triggered with the victory line; null = none. */
    @Nullable
    protected String victoryAnim() { return null; }

    /** Animation triggered at departure start; null = none. */
    @Nullable
    protected String departureAnim() { return null; }

    /**
     * Harmful effects are refused before the normal checks. Neutral and beneficial ones still
     * apply.
     */
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Bosses ignore harmful effects.
        return effect.getEffect().value().getCategory() != MobEffectCategory.HARMFUL
                && super.canBeAffected(effect);
    }

    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        // No default equipment.
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                        @Nullable SpawnGroupData spawnData) {
        // Makes isPersistenceRequired() true so no despawn path can fire.
        this.setPersistenceRequired();
        return super.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }

    /** The level as a ServerLevel; server side only. */
    protected net.minecraft.server.level.ServerLevel serverLevel() {
        return (net.minecraft.server.level.ServerLevel) this.level();
    }

    /** Everyone currently subscribed to this boss' bar. */
    protected java.util.Collection<net.minecraft.server.level.ServerPlayer> getBossBarPlayers() {
        return bossEvent.getPlayers();
    }

    /** Players taking part in the fight: the boss bar's players. */
    public java.util.Collection<net.minecraft.server.level.ServerPlayer> fightPlayers() {
        return getBossBarPlayers();
    }



}
