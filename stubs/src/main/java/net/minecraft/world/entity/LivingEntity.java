// Stand-in for Minecraft's living entity: health, attributes, effects, equipment, damage and death chain.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/**
 * Stands in for a living entity, keeping health, attributes, effects and equipment in plain
 * fields. baseTick counts down the hurt and memory timers, ticks effects and runs the death timer.
 * tick reapplies changed equipment modifiers, advances item use and calls aiStep, which moves the
 * entity through travel and move. Damage goes from hurt through actuallyHurt to die and
 * dropAllDeathLoot, posting NeoForge events along the way.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final CombatTracker combatTracker = new CombatTracker(this);
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, List<Map.Entry<Holder<Attribute>, AttributeModifier>>> appliedEquipmentModifiers =
            new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    protected boolean jumping;
    protected boolean dead;
    protected int noActionTime;
    protected float lastHurt;
    @Nullable
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    @Nullable
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    @Nullable
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private float speed;
    @Nullable
    private List<ItemEntity> capturedDrops;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE)
                .add(Attributes.GRAVITY)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.JUMP_STRENGTH);
    }

    /**
     * Defines nothing, so health lives in a plain field; Minecraft keeps health and other living
     * state in synched entity data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    // ------------------------------------------------------------------ attributes
    public AttributeMap getAttributes() { return attributes; }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    // ------------------------------------------------------------------ health
    public float getHealth() { return health; }

    public void setHealth(float value) {
        float max = getMaxHealth();
        this.health = value < 0.0F ? 0.0F : (value > max ? max : value);
    }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    @Override
    public void revive() {
        super.revive();
        dead = false;
        deathTime = 0;
        setHealth(getMaxHealth());
        setPose(Pose.STANDING);
    }

    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    /** Living things can be hit by projectiles and picked by the crosshair. */
    @Override
    public boolean isPickable() { return !isRemoved(); }

    public float getAbsorptionAmount() { return absorptionAmount; }

    public void setAbsorptionAmount(float amount) {
        this.absorptionAmount = Float.isNaN(amount) ? 0.0F : Math.max(0.0F, amount);
    }

    public int getArmorValue() { return Mth.floor(getAttributeValue(Attributes.ARMOR)); }

    public void heal(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return;
        amount = event.getAmount();
        if (amount <= 0) return;
        float h = getHealth();
        if (h > 0.0F) setHealth(h + amount);
    }

    // ------------------------------------------------------------------ tick
    @Override
    public void baseTick() {
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
        // No air supply, drowning or in-wall suffocation is handled here, unlike Minecraft's
        // baseTick.
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying() && !isRemoved()) tickDeath();
        if (lastHurtByPlayerTime > 0) lastHurtByPlayerTime--;
        else lastHurtByPlayer = null;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) setLastHurtByMob(null);
        if (lastHurtMob != null && !lastHurtMob.isAlive()) lastHurtMob = null;
        combatTracker.recheckStatus();
        tickEffects();
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        detectEquipmentUpdates();
        updatingUsingItem();
        aiStep();
        // A swing always lasts 6 ticks; in Minecraft, Haste and Mining Fatigue change that length.
        if (swinging && ++swingTime >= 6) {
            swingTime = 0;
            swinging = false;
        }
        if (!isRemoved()) tickHeadTurn(getYRot(), 0.0F);
    }

    /**
     * Sets the body yaw straight to bodyYRot, ignores headYRot and returns 0; Minecraft turns the
     * body gradually and keeps the head within a limited angle of it.
     */
    protected float tickHeadTurn(float bodyYRot, float headYRot) {
        this.yBodyRot = bodyYRot;
        return 0.0F;
    }

    public void aiStep() {
        if (isImmobile()) {
            jumping = false;
            xxa = 0;
            zza = 0;
        } else if (!level().isClientSide) {
            serverAiStep();
        }
        // jumping is never acted on and no nearby entities are pushed, unlike Minecraft's aiStep.
        if (!isPassenger()) travel(new Vec3(xxa, yya, zza));
    }

    @Override
    protected void onBelowWorld() { hurt(damageSources().fellOutOfWorld(), 4.0F); }

    protected boolean isImmobile() { return isDeadOrDying(); }

    protected void serverAiStep() {}

    /**
     * Living entities stand on blocks, the only collision: a downward move stops on the top of the
     * first block that blocks motion. The way down counts as falling; on the ground is onGround.
     */
    @Override
    public void move(MoverType type, Vec3 delta) {
        // Only downward motion collides, and only against the one block column at the target x and
        // z; sideways and upward moves pass through blocks, unlike Minecraft. Falling by 1.0 from
        // y 64.5 scans rows 64 and 63; with row 64 open and a solid block at 63, delta.y becomes
        // -0.5, so the feet land at 64.
        if (!noPhysics && delta.y < 0) {
            int x = Mth.floor(getX() + delta.x), z = Mth.floor(getZ() + delta.z);
            for (int by = Mth.floor(getY() - 1.0E-7); by >= Mth.floor(getY() + delta.y); by--) {
                if (level().getBlockState(new BlockPos(x, by, z)).blocksMotion()) {
                    delta = new Vec3(delta.x, by + 1 - getY(), delta.z);
                    setDeltaMovement(getDeltaMovement().x, 0, getDeltaMovement().z);
                    break;
                }
            }
            fallDistance -= (float) delta.y;
        }
        super.move(type, delta);
        checkGround();
    }

    /** On the ground: the feet rest on the top of a block that blocks motion. */
    protected void checkGround() {
        onGround = !noPhysics && getY() == Math.floor(getY())
                && level().getBlockState(BlockPos.containing(getX(), getY() - 1, getZ())).blocksMotion();
        // Landing only clears fallDistance; Minecraft deals fall damage for that distance when the
        // entity lands.
        if (onGround) fallDistance = 0;
    }

    /**
     * Movement: the delta movement is added to the position (stopping on the ground, see move), then
     * damped; off the ground gravity pulls (not for no-gravity entities or flying players).
     */
    public void travel(Vec3 input) {
        // The input vector is ignored, so xxa, yya and zza never move the entity, unlike
        // Minecraft's travel.
        Vec3 delta = getDeltaMovement();
        if (delta.lengthSqr() > 0) move(MoverType.SELF, delta);
        else checkGround();
        delta = getDeltaMovement();
        boolean falls = !onGround && !noPhysics && !isNoGravity()
                && !(this instanceof net.minecraft.world.entity.player.Player p && p.getAbilities().flying);
        // Horizontal damping is 0.546 in the air too and ignores the block below; Minecraft uses
        // 0.91 in the air and the block's friction times 0.91 on the ground.
        double keep = noPhysics || isNoGravity() ? 0.91 : 0.546;
        Vec3 damped = new Vec3(delta.x * keep, (delta.y - (falls ? 0.08 : 0)) * 0.98, delta.z * keep);
        if (damped.lengthSqr() < 1.0E-8) damped = Vec3.ZERO;
        setDeltaMovement(damped);
    }

    @Override
    public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
        if (reason.shouldDestroy()) {
            for (MobEffectInstance e : activeEffects.values()) e.getEffect().value().onMobRemoved(this, e.getAmplifier(), reason);
        }
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED);
    }

    protected void doPush(Entity other) { other.push(this); }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    public boolean onClimbable() { return false; }

    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float rot) { this.yHeadRot = rot; }

    @Override
    public void setYBodyRot(float rot) { this.yBodyRot = rot; }

    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }

    // ------------------------------------------------------------------ damage chain
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        // Shield blocking reduces nothing here and no hurt sound plays, unlike Minecraft's hurt.
        DamageContainer container = new DamageContainer(source, amount);
        LivingIncomingDamageEvent incoming = new LivingIncomingDamageEvent(this, container);
        NeoForge.EVENT_BUS.post(incoming);
        if (incoming.isCanceled()) return false;
        amount = Math.max(0.0F, container.getNewDamage());
        noActionTime = 0;
        boolean fullHit = true;
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (amount <= lastHurt) return false;
            container.setReduction(DamageContainer.Reduction.INVULNERABILITY, lastHurt);
            actuallyHurt(source, amount - lastHurt, container);
            lastHurt = amount;
            fullHit = false;
        } else {
            lastHurt = amount;
            invulnerableTime = container.getPostAttackInvulnerabilityTicks();
            actuallyHurt(source, amount, container);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker != null) {
            if (attacker instanceof LivingEntity living && attacker != this) setLastHurtByMob(living);
            if (attacker instanceof Player player) {
                lastHurtByPlayerTime = 100;
                lastHurtByPlayer = player;
            }
        }
        if (fullHit) {
            markHurt();
            Entity direct = source.getDirectEntity();
            if (direct != null && direct != this && !source.is(DamageTypeTags.IS_EXPLOSION)
                    && !source.is(DamageTypeTags.NO_KNOCKBACK)) {
                double dx = direct.getX() - getX();
                double dz = direct.getZ() - getZ();
                if (dx * dx + dz * dz < 1.0E-4) {
                    dx = (Math.random() - Math.random()) * 0.01;
                    dz = (Math.random() - Math.random()) * 0.01;
                }
                knockback(0.4, dx, dz);
            }
        }
        if (isDeadOrDying()) {
            if (!checkTotemDeathProtection(source)) die(source);
        }
        lastDamageSource = source;
        lastDamageStamp = level().getGameTime();
        return true;
    }

    /**
     * Always false; in Minecraft, a Totem of Undying held in either hand saves the entity.
     */
    protected boolean checkTotemDeathProtection(DamageSource source) { return false; }

    /** Armor, Resistance and absorption take their share, then the Pre/Post damage events frame the health loss. */
    protected void actuallyHurt(DamageSource source, float amount, DamageContainer container) {
        if (isInvulnerableTo(source)) return;
        float afterArmor = getDamageAfterArmorAbsorb(source, amount);
        container.setReduction(DamageContainer.Reduction.ARMOR, amount - afterArmor);
        float afterEffects = getDamageAfterMagicAbsorb(source, afterArmor);
        container.setReduction(DamageContainer.Reduction.MOB_EFFECTS, afterArmor - afterEffects);
        float absorbed = Math.min(afterEffects, getAbsorptionAmount());
        if (absorbed > 0) {
            setAbsorptionAmount(getAbsorptionAmount() - absorbed);
            container.setReduction(DamageContainer.Reduction.ABSORPTION, absorbed);
        }
        container.setNewDamage(afterEffects - absorbed);
        LivingDamageEvent.Pre pre = new LivingDamageEvent.Pre(this, container);
        NeoForge.EVENT_BUS.post(pre);
        float damage = container.getNewDamage();
        if (damage > 0.0F) {
            combatTracker.recordDamage(source, damage);
            setHealth(getHealth() - damage);
            for (MobEffectInstance e : new ArrayList<>(activeEffects.values())) {
                e.getEffect().value().onMobHurt(this, e.getAmplifier(), source, damage);
            }
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    /**
     * Armor takes no durability loss here; Minecraft wears armor items down at this step.
     */
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)) return amount;
        return CombatRules.getDamageAfterAbsorb(this, amount, source, getArmorValue(),
                (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
    }

    /**
     * Only Resistance reduces damage here; Minecraft also applies enchantment protection at this
     * step.
     */
    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            float factor = 25 - (resistance.getAmplifier() + 1) * 5;
            amount = Math.max(amount * factor / 25.0F, 0.0F);
        }
        return amount;
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        LivingDeathEvent event = new LivingDeathEvent(this, source);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return;
        dead = true;
        Entity killer = source.getEntity();
        if (killer instanceof LivingEntity living && killer != this) living.setLastHurtMob(this);
        if (level() instanceof ServerLevel serverLevel) dropAllDeathLoot(serverLevel, source);
        setPose(Pose.DYING);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        capturedDrops = new ArrayList<>();
        boolean recentlyHit = lastHurtByPlayerTime > 0;
        // No loot table is rolled and no experience drops, unlike Minecraft; only items spawned by
        // dropCustomDeathLoot and dropEquipment, both empty in this class, are collected.
        if (shouldDropLoot()) dropCustomDeathLoot(level, source, recentlyHit);
        dropEquipment();
        List<ItemEntity> drops = capturedDrops;
        capturedDrops = null;
        LivingDropsEvent event = new LivingDropsEvent(this, source, drops, recentlyHit);
        NeoForge.EVENT_BUS.post(event);
        if (!event.isCanceled()) {
            for (ItemEntity item : drops) level.addFreshEntity(item);
        }
    }

    protected boolean shouldDropLoot() { return true; }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {}

    protected void dropEquipment() {}

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level().isClientSide) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        if (capturedDrops != null) capturedDrops.add(item);
        else level().addFreshEntity(item);
        return item;
    }

    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return;
        strength = event.getStrength() * (1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        x = event.getRatioX();
        z = event.getRatioZ();
        if (strength <= 0.0) return;
        hasImpulse = true;
        Vec3 d = getDeltaMovement();
        Vec3 k = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(d.x / 2.0 - k.x, onGround() ? Math.min(0.4, d.y / 2.0 + strength) : d.y, d.z / 2.0 - k.z);
    }

    public boolean doHurtTarget(Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hit = target.hurt(damageSources().mobAttack(this), damage);
        if (hit) setLastHurtMob(target);
        return hit;
    }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player p && (p.isCreative() || p.isSpectator())) && target.canBeSeenAsEnemy();
    }

    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }

    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && isAlive(); }

    public boolean isAffectedByPotions() { return !isDeadOrDying(); }

    public CombatTracker getCombatTracker() { return combatTracker; }

    @Nullable
    public DamageSource getLastDamageSource() {
        if (level().getGameTime() - lastDamageStamp > 40L) lastDamageSource = null;
        return lastDamageSource;
    }

    @Nullable
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public void setLastHurtByPlayer(@Nullable Player player) {
        this.lastHurtByPlayer = player;
        this.lastHurtByPlayerTime = player != null ? 100 : 0;
    }

    @Nullable
    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) lastHurtMob = living;
        else lastHurtMob = null;
        lastHurtMobTimestamp = tickCount;
    }

    // ------------------------------------------------------------------ effects

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect.value()); }

    public java.util.Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect.value()); }

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        if (!canBeAffected(effect, source)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect().value());
        if (old == null) {
            activeEffects.put(effect.getEffect().value(), effect);
            onEffectAdded(effect, source);
            return true;
        }
        if (old.update(effect)) {
            onEffectUpdated(old, true, source);
            return true;
        }
        return false;
    }

    public void forceAddEffect(MobEffectInstance effect, @Nullable Entity source) {
        MobEffectInstance old = activeEffects.put(effect.getEffect().value(), effect);
        if (old == null) onEffectAdded(effect, source);
        else onEffectUpdated(effect, true, source);
    }

    private boolean canBeAffected(MobEffectInstance effect, @Nullable Entity source) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, effect, source);
        NeoForge.EVENT_BUS.post(event);
        return switch (event.getResult()) {
            case APPLY -> true;
            case DO_NOT_APPLY -> false;
            default -> canBeAffected(effect);
        };
    }

    public boolean canBeAffected(MobEffectInstance effect) { return isAffectedByPotions(); }

    @Nullable
    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) { return activeEffects.remove(effect.value()); }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = removeEffectNoUpdate(effect);
        if (removed != null) {
            onEffectRemoved(removed);
            return true;
        }
        return false;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        for (MobEffectInstance e : new ArrayList<>(activeEffects.values())) removeEffect(e.getEffect());
        return true;
    }

    protected void onEffectAdded(MobEffectInstance effect, @Nullable Entity source) {
        if (!level().isClientSide) {
            effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
            effect.getEffect().value().onEffectAdded(this, effect.getAmplifier());
            effect.onEffectStarted(this);
        }
    }

    protected void onEffectUpdated(MobEffectInstance effect, boolean reapply, @Nullable Entity source) {
        if (reapply && !level().isClientSide) {
            MobEffect e = effect.getEffect().value();
            e.removeAttributeModifiers(attributes);
            e.addAttributeModifiers(attributes, effect.getAmplifier());
        }
    }

    protected void onEffectRemoved(MobEffectInstance effect) {
        if (!level().isClientSide) effect.getEffect().value().removeAttributeModifiers(attributes);
    }

    /** Each active effect ticks (its applyEffectTick when it asks) and counts down; expired ones go. */
    protected void tickEffects() {
        for (MobEffect key : new ArrayList<>(activeEffects.keySet())) {
            MobEffectInstance inst = activeEffects.get(key);
            if (inst == null) continue;
            if (!inst.tick(this, () -> {})) {
                if (activeEffects.get(key) == inst) {
                    activeEffects.remove(key);
                    onEffectRemoved(inst);
                }
            }
        }
    }

    // ------------------------------------------------------------------ equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public Iterable<ItemStack> getArmorSlots() {
        List<ItemStack> list = new ArrayList<>();
        for (EquipmentSlot s : EquipmentSlot.values()) if (s.isArmor()) list.add(getItemBySlot(s));
        return list;
    }

    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    /**
     * Null here; Minecraft's living entity gives its generic hurt sound, and gives its generic
     * death sound from getDeathSound below.
     */
    @Nullable
    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) { return null; }

    @Nullable
    protected net.minecraft.sounds.SoundEvent getDeathSound() { return null; }

    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    /** Swaps the attribute modifiers of equipment that changed since the last tick. */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot);
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            if (ItemStack.matches(now, before)) continue;
            List<Map.Entry<Holder<Attribute>, AttributeModifier>> old = appliedEquipmentModifiers.remove(slot);
            if (old != null) {
                for (Map.Entry<Holder<Attribute>, AttributeModifier> e : old) {
                    AttributeInstance inst = attributes.getInstance(e.getKey());
                    if (inst != null) inst.removeModifier(e.getValue().id());
                }
            }
            if (!now.isEmpty()) {
                List<Map.Entry<Holder<Attribute>, AttributeModifier>> added = new ArrayList<>();
                now.getAttributeModifiers().forEach(slot, (attr, mod) -> {
                    AttributeInstance inst = attributes.getInstance(attr);
                    if (inst != null) {
                        inst.removeModifier(mod.id());
                        inst.addTransientModifier(mod);
                        added.add(Map.entry(attr, mod));
                    }
                });
                appliedEquipmentModifiers.put(slot, added);
            }
            lastEquipment.put(slot, now.copy());
        }
    }

    public void swing(InteractionHand hand) { swing(hand, false); }

    /**
     * updateSelf is ignored and no swing animation is sent to clients, unlike Minecraft.
     */
    public void swing(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingTime = 0;
        swingingArm = hand;
    }

    // ------------------------------------------------------------------ using items
    public boolean isUsingItem() { return !useItem.isEmpty(); }

    public ItemStack getUseItem() { return useItem; }

    public InteractionHand getUsedItemHand() { return usedHand; }

    public int getUseItemRemainingTicks() { return useItemRemaining; }

    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        useItemRemaining = stack.getUseDuration(this);
    }

    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        // Needs the very same stack object in hand; Minecraft keeps using while the hand holds the
        // same item, even in a new stack.
        if (getItemInHand(usedHand) != useItem) {
            stopUsingItem();
            return;
        }
        useItem.onUseTick(level(), this, useItemRemaining);
        if (--useItemRemaining <= 0 && !level().isClientSide) {
            ItemStack result = useItem.finishUsingItem(level(), this);
            if (result != useItem) setItemInHand(usedHand, result);
            stopUsingItem();
        }
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, getUseItemRemainingTicks());
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public boolean isBlocking() {
        return isUsingItem() && useItem.getUseAnimation() == net.minecraft.world.item.UseAnim.BLOCK
                && useItem.getUseDuration(this) - useItemRemaining >= 5;
    }

    // ------------------------------------------------------------------ sight
    /** Eye to eye within 128 blocks, with no block that stops movement in between. */
    @Override
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        double dist = from.distanceTo(to);
        if (dist > 128.0) return false;
        // Samples points a quarter block apart and tests the block cell each one falls in, rather
        // than Minecraft's exact raycast against block shapes; eyes 10 blocks apart give 40 steps
        // and 39 sampled points.
        int steps = (int) Math.ceil(dist * 4.0);
        net.minecraft.core.BlockPos last = null;
        for (int i = 1; i < steps; i++) {
            net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(from.lerp(to, (double) i / steps));
            if (pos.equals(last)) continue;
            last = pos;
            if (level().getBlockState(pos).blocksMotion()) return false;
        }
        return true;
    }

    // ------------------------------------------------------------------ save
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        tag.put("attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance e : activeEffects.values()) list.add(e.save());
            tag.put("active_effects", list);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("attributes")) attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        if (tag.contains("active_effects")) {
            ListTag list = tag.getList("active_effects", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance e = MobEffectInstance.load(list.getCompound(i));
                if (e != null) activeEffects.put(e.getEffect().value(), e);
            }
        }
        if (tag.contains("AbsorptionAmount")) absorptionAmount = tag.getFloat("AbsorptionAmount");
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
