package com.jalberen.legendarybosses.entity;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.boss.NaeusEntity;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * A skeleton servant of Naeus. Reuses the vanilla skeleton's AI; a
 * {@link Role} tag decides its weapon, attributes and goals, and the master
 * is tracked through a plain UUID.
 * </p>
 * <p>
 * Behaviour diverges by role: archers' arrows hit harder, swordsmen may apply
 * Soul Burn, the banner bearer only watches and glows, and followers bound to
 * a player wither what they hit and defend their owner.
 * </p>
 *
 * <p>
 * Followers carry a limited lifespan. When the life runs out, or the owner is
 * lost, dead or too far away, they crumble: soul particles, falling bones and
 * no drops. Boss minions crumble once their master is gone or too far away,
 * and servants loaded from disk are removed at once.
 * </p>
 */
public class DreadSkeletonEntity extends Skeleton {

    public enum Role { ARCHER, SWORDSMAN, BANNER, FOLLOWER }

    /** Followers last one minute before their oath lapses. */
    private static final int FOLLOWER_LIFE = 1200;
    /** How often to check the tether back to the summoner mid-fight. */
    private static final int MASTER_CHECK_INTERVAL = 20;

    /**
     * Stays ARCHER until serve or follow assigns a role.
     */
    private Role role = Role.ARCHER;
    @Nullable private UUID master;
    /** Ticks of life left. Only meaningful for {@link Role#FOLLOWER}. */
    private int life = -1;
    private boolean fromDisk;

    public DreadSkeletonEntity(EntityType<? extends DreadSkeletonEntity> type, Level world) {
        super(type, world);
        // No experience is dropped.
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Skeleton.createAttributes()
                .add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 40.0);
    }

    /**
     * Configures and drafts this skeleton as one of Naeus's servants.
     *
     * @param naeus the summoner — its UUID becomes the master.
     * @param role  ARCHER / SWORDSMAN / BANNER.
     */
    public void serve(NaeusEntity naeus, Role role) {
        this.role = role;
        this.master = naeus.getUUID();
        equip(role);
        // Persistence stops natural despawning, so removal comes only through crumble() or
        // discard().
        setPersistenceRequired();
        if (role == Role.BANNER) {
            // Not a fighter: stands still and watches players.
            goalSelector.removeAllGoals(goal -> true);
            // With no target goals, the banner bearer never picks a target.
            targetSelector.removeAllGoals(goal -> true);
            goalSelector.addGoal(1, new LookAtPlayerGoal(this, net.minecraft.world.entity.player.Player.class, 16.0f));
            // Max health is set before setHealth, because health is clamped to the current
            // maximum.
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(40.0);
            setHealth(40.0f);
            // A glow marks the banner bearer so players can prioritise it.
            setGlowingTag(true);
        } else {
            // Fighting servants use the configured stats.
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(LBConfig.NAEUS_MINION_HEALTH.get());
            setHealth(LBConfig.NAEUS_MINION_HEALTH.get().floatValue());
            getAttribute(Attributes.ARMOR).setBaseValue(LBConfig.NAEUS_MINION_ARMOR.get());
            getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(LBConfig.NAEUS_MINION_TOUGHNESS.get());
            getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(LBConfig.NAEUS_MINION_KNOCKBACK_RESIST.get());
            if (role == Role.SWORDSMAN) {
                // The front line gets its own damage and speed.
                getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(LBConfig.NAEUS_SWORDSMAN_DAMAGE.get());
                getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(LBConfig.NAEUS_SWORDSMAN_SPEED.get());
            }
        }
    }

    // === Attack behaviour by role ============================================

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        if (hit && role == Role.FOLLOWER && target instanceof LivingEntity living) {
            // 80 ticks is 4 seconds of Wither at amplifier 0, the lowest level.
            living.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 0), this);
        }
        if (hit && role == Role.SWORDSMAN && target instanceof net.minecraft.world.entity.player.Player player
                && LBConfig.NAEUS_SWORDSMAN_SOUL_BURN.get()) {
            com.jalberen.legendarybosses.event.SoulBurn.add(player);
        }
        return hit;
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        super.performRangedAttack(target, pullProgress);
        if (role != Role.ARCHER) {
            return;
        }
        // Archers' arrows hit harder: raise the damage of the arrow just fired.
        for (var arrow : level().getEntitiesOfClass(net.minecraft.world.entity.projectile.AbstractArrow.class,
                getBoundingBox().inflate(2.0), a -> a.getOwner() == this && a.tickCount == 0)) {
            arrow.setBaseDamage(arrow.getBaseDamage() + LBConfig.NAEUS_ARCHER_ARROW_BONUS.get());
        }
    }

    // === Follower mode =======================================================

    /**
     * Turns this skeleton into a Follower bound to {@code owner} for
     * {@link #FOLLOWER_LIFE} ticks. Replaces its goals with melee attack,
     * following the owner and defending it.
     */
    public void follow(net.minecraft.world.entity.player.Player owner) {
        this.role = Role.FOLLOWER;
        this.master = owner.getUUID();
        this.life = FOLLOWER_LIFE;
        equip(Role.FOLLOWER);
        setPersistenceRequired();
        // This also drops the weapon goal that equip() just set through reassessWeaponGoal, so
        // only the goals added below remain.
        goalSelector.removeAllGoals(goal -> true);
        targetSelector.removeAllGoals(goal -> true);
        // The last argument makes it keep chasing a target it cannot see.
        goalSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.MeleeAttackGoal(this, 1.2, true));
        // Priority 2 yields to melee. The goal's own canUse also requires no target.
        goalSelector.addGoal(2, new FollowOwnerGoal());
        goalSelector.addGoal(3, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, net.minecraft.world.entity.player.Player.class, 8.0f));
        targetSelector.addGoal(1, new DefendOwnerGoal());
    }

    private void equip(Role role) {
        setItemSlot(EquipmentSlot.MAINHAND, role == Role.BANNER ? ItemStack.EMPTY : new ItemStack(
                role == Role.ARCHER ? Items.BOW : role == Role.SWORDSMAN ? Items.IRON_SWORD : Items.STONE_SWORD));
        if (role == Role.BANNER) {
            setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.PURPLE_BANNER));
        }
        if (role == Role.SWORDSMAN) {
            // Swordsmen carry a shield.
            setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        }
        // Swordsmen and archers wear chainmail when the config allows it.
        if ((role == Role.SWORDSMAN || role == Role.ARCHER) && LBConfig.NAEUS_MINION_CHAINMAIL.get()) {
            setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
        }
        // Naeus's armies cannot be stripped for loot.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // A drop chance of zero on every slot means no equipment drops. shouldDropLoot
            // returning false stops the loot table too.
            setDropChance(slot, 0.0f);
        }
        // The vanilla skeleton picks its bow or melee goal from the main hand, so this must follow
        // setting the main hand.
        reassessWeaponGoal();
    }

    public Role role() { return role; }

    @Nullable
    public UUID master() { return master; }

    /** Whether this skeleton is a Follower working for {@code player}. */
    public boolean isFollowerOf(Player player) {
        return role == Role.FOLLOWER && player.getUUID().equals(master);
    }

    /** Never burns in daylight. */
    @Override
    protected boolean isSunBurnTick() {
        return false;
    }

    // === Tether ==============================================================

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        if (fromDisk) {
            // Servants loaded from disk are removed at once.
            discard();
            return;
        }
        // Every 6 ticks is about three wisps per second.
        if (tickCount % 6 == 0) {
            // A faint soul-fire wisp at eye level.
            server.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                    getX(), getEyeY() - 0.1, getZ(), 1, 0.15, 0.1, 0.15, 0.0);
        }
        if (role == Role.FOLLOWER) {
            // Tick the life; crumble when the oath is spent, the owner is
            // lost or dead, or the owner is more than 64 blocks away.
            net.minecraft.world.entity.player.Player owner = owner();
            // The decrement comes before the test, so a Follower starting at 1200 crumbles on its
            // 1200th server tick. getPlayerByUUID searches only this level, so an owner who logs
            // out or changes dimension counts as lost. 64 * 64 = 4096 is compared with the squared
            // distance.
            if (--life <= 0 || owner == null || !owner.isAlive()
                    || owner.distanceToSqr(this) > 64 * 64) {
                crumble();
            }
            return;
        }
        if (tickCount % MASTER_CHECK_INTERVAL == 0) {
            // getEntity finds only entities loaded in this ServerLevel, so a Naeus in another
            // dimension or an unloaded chunk counts as gone. Checked every 20 ticks, so a lost
            // minion can last up to a second. 96 * 96 = 9216.
            net.minecraft.world.entity.Entity summoner = master != null ? server.getEntity(master) : null;
            // Gone if the summoner is absent, dead, or more than 96 blocks away.
            if (!(summoner instanceof NaeusEntity n) || !n.isAlive()
                    || n.distanceToSqr(this) > 96.0 * 96.0) {
                crumble();
            }
        }
    }

    /** Collapses into bones and soul particles, then is removed. */
    public void crumble() {
        // The isAlive guard keeps effects from playing twice for a skeleton already removed.
        // discard still runs either way.
        if (level() instanceof ServerLevel server && isAlive()) {
            server.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1, getZ(), 8, 0.25, 0.5, 0.25, 0.02);
            server.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, getX(), getY() + 0.8, getZ(), 10, 0.25, 0.6, 0.25, 0.02);
            // Falling bones as item particles.
            server.sendParticles(
                    new net.minecraft.core.particles.ItemParticleOption(
                            net.minecraft.core.particles.ParticleTypes.ITEM,
                            new ItemStack(Items.BONE)),
                    getX(), getY() + 1, getZ(), 12, 0.25, 0.5, 0.25, 0.08);
            server.playSound(null, blockPosition(), SoundEvents.SKELETON_DEATH, SoundSource.HOSTILE, 0.8f, 0.6f);
        }
        discard();
    }

    /**
     * Damage from allies is ignored entirely, and allies are never valid
     * targets.
     */
    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        net.minecraft.world.entity.Entity attacker = source.getEntity();
        // getEntity is the shooter for projectiles, so stray arrows from allies never damage Naeus
        // or fellow servants.
        if (attacker != null && isFriend(attacker)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        return !isFriend(target) && super.canAttack(target);
    }

    private boolean isFriend(net.minecraft.world.entity.Entity other) {
        if (other == this) {
            return true;
        }
        if (role == Role.FOLLOWER) {
            // A Follower's allies are its owner and Followers bound to the same player. A null
            // master matches no one.
            return other.getUUID().equals(master)
                    || (other instanceof DreadSkeletonEntity d
                        && d.role == Role.FOLLOWER && master != null && master.equals(d.master));
        }
        // Boss servants ally with any Naeus and any non-Follower servant. Followers and boss
        // servants are therefore never allies and can fight each other.
        return other instanceof NaeusEntity
                || (other instanceof DreadSkeletonEntity d && d.role != Role.FOLLOWER);
    }

    @Override
    public boolean isAlliedTo(net.minecraft.world.entity.Entity other) {
        // Vanilla targeting also checks alliances, so isFriend applies beyond canAttack.
        return isFriend(other) || super.isAlliedTo(other);
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    // === Persistence =========================================================

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("DreadRole", role.name());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Reading saved data marks the entity, and the next server tick discards it, so a servant
        // never outlives a reload. Only the role is written, never the master or the remaining
        // life.
        fromDisk = true;
    }

    @Nullable
    private net.minecraft.world.entity.player.Player owner() {
        return master != null ? level().getPlayerByUUID(master) : null;
    }

    /**
     * Walks toward the owner when it is more than 4 blocks away and no target
     * is set; teleports to it when more than 24 blocks away.
     */
    private final class FollowOwnerGoal extends net.minecraft.world.entity.ai.goal.Goal {
        FollowOwnerGoal() {
            setFlags(java.util.EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            net.minecraft.world.entity.player.Player owner = owner();
            // Goal's default canContinueToUse repeats canUse, so following stops within 4 blocks
            // (16 squared) or once a target is set.
            return owner != null && getTarget() == null
                    && distanceToSqr(owner) > 4 * 4;
        }

        @Override
        public void tick() {
            net.minecraft.world.entity.player.Player owner = owner();
            if (owner == null) {
                return;
            }
            // A servant that strays too far is teleported back.
            if (distanceToSqr(owner) > 24 * 24) {
                teleportTo(owner.getX(), owner.getY(), owner.getZ());
                // Stopping after the teleport keeps the old path from being resumed.
                getNavigation().stop();
            } else {
                getNavigation().moveTo(owner, 1.25);
            }
        }
    }

    /**
     * Targets whatever just hurt the owner, or what the owner just hurt;
     * otherwise the nearest hostile mob.
     */
    private final class DefendOwnerGoal extends net.minecraft.world.entity.ai.goal.target.TargetGoal {
        /**
         * This carries the choice from canUse to start.
         */
        private LivingEntity candidate;

        DefendOwnerGoal() {
            super(DreadSkeletonEntity.this, false);
            setFlags(java.util.EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            net.minecraft.world.entity.player.Player owner = owner();
            if (owner == null) {
                return false;
            }
            LivingEntity attacker = owner.getLastHurtByMob();
            LivingEntity attacking = owner.getLastHurtMob();
            // The owner's attacker within the last 200 ticks (10 seconds) is preferred over
            // whatever the owner last hit.
            candidate = attacker != null && owner.tickCount - owner.getLastHurtByMobTimestamp() < 200
                    ? attacker
                    : attacking != null && owner.tickCount - owner.getLastHurtMobTimestamp() < 200
                        ? attacking : null;
            if (candidate == null) {
                // Nothing involves the owner: pick the nearest hostile mob
                // within 12 blocks.
                candidate = level().getNearestEntity(
                        level().getEntitiesOfClass(LivingEntity.class,
                                getBoundingBox().inflate(12.0),
                                e -> e instanceof net.minecraft.world.entity.monster.Enemy
                                        && !(e instanceof DreadSkeletonEntity)),
                        net.minecraft.world.entity.ai.targeting.TargetingConditions.forCombat(),
                        DreadSkeletonEntity.this, getX(), getY(), getZ());
            }
            // Players are never chosen, even ones that hurt the owner.
            return candidate != null && candidate.isAlive() && !isFriend(candidate)
                    && !(candidate instanceof net.minecraft.world.entity.player.Player);
        }

        @Override
        public void start() {
            // The target is set before super.start.
            mob.setTarget(candidate);
            super.start();
        }
    }
}
