package com.jalberen.legendarybosses.entity;

import com.jalberen.legendarybosses.entity.boss.BlackBoneEntity;

import java.util.UUID;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A guard summoned to serve Black Bone, either as an <b>archer</b> (bow) or a
 * <b>warrior</b> (stone sword).
 *
 * <p>The guard is bound to the Bone that summoned it: if that Bone is gone,
 * dead, or more than 96 blocks away, the guard crumbles. Guards loaded from
 * disk discard themselves on their first tick.
 */
public class BlackboneGuardEntity extends WitherSkeleton {
	/**
	 * At 20 ticks per second this is a check once a second. A guard can outlive its Bone by up to
	 * 19 ticks.
	 */
	private static final int MASTER_CHECK_INTERVAL = 20;

	/** The Bone that commands this guard. */
	@Nullable
	private UUID master;
	/** Set when the guard was loaded from saved data. */
	private boolean fromDisk;
	private int charging;
	private boolean archer;

	public BlackboneGuardEntity(EntityType<? extends BlackboneGuardEntity> type, Level level) {
		super(type, level);
		this.xpReward = 0;
	}

	public static AttributeSupplier.Builder createAttributes() {
		return WitherSkeleton.createAttributes()
				.add(Attributes.MAX_HEALTH, 40.0D)
				.add(Attributes.ATTACK_DAMAGE, 6.0D)
				.add(Attributes.ARMOR, 6.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.27D)
				.add(Attributes.FOLLOW_RANGE, 40.0D);
	}

	/** Binds this guard to {@code master} and equips it as an archer or warrior. */
	public void serve(BlackBoneEntity master, boolean archer) {
		this.master = master.getUUID();
		this.archer = archer;
		// Persistence stops natural despawning. The guard stays until death, the master check or
		// loading from disk removes it.
		setPersistenceRequired();
		setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(archer ? Items.BOW : Items.STONE_SWORD));
		// A zero chance on every slot keeps the bow or sword from dropping.
		for (EquipmentSlot slot : EquipmentSlot.values())
			setDropChance(slot, 0.0f);
	}

	/**
	 * For the given number of ticks, the guard moves at speed 1.7 toward a living target.
	 */
	public void charge(LivingEntity target, int ticks) {
		setTarget(target);
		charging = ticks;
	}

	public boolean isArcher() {
		return archer;
	}

	/** Fires one arrow at the target — used by both ranged attacks and volleys. */
	private void loose(LivingEntity target, float inaccuracy) {
		AbstractArrow arrow = ProjectileUtil.getMobArrow(this, new ItemStack(Items.ARROW), 1.0f, getMainHandItem());
		if (arrow instanceof Arrow a) {
			// Arrows inflict wither on whatever they hit.
			a.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 0));
		}
		// The fixed 3.0 replaces whatever base damage getMobArrow gave the arrow.
		arrow.setBaseDamage(3.0D);
		double dx = target.getX() - getX();
		double dz = target.getZ() - getZ();
		// Aims at a third of the target's height, plus 0.2 per block of horizontal distance to
		// allow for arrow drop. At 10 blocks the aim rises 2 blocks.
		double dy = target.getY(0.3333D) - arrow.getY() + Math.sqrt(dx * dx + dz * dz) * 0.2D;
		arrow.shoot(dx, dy, dz, 1.6f, inaccuracy);
		playSound(SoundEvents.SKELETON_SHOOT, 1.0f, 0.7f + getRandom().nextFloat() * 0.2f);
		level().addFreshEntity(arrow);
	}

	@Override
	public void performRangedAttack(LivingEntity target, float power) {
		// Single shots use inaccuracy 6. Volleys spread wider at 9.
		loose(target, 6.0f);
	}

	/** An archer with line of sight looses three arrows at the target. */
	public void volley(LivingEntity target) {
		// Warriors, dead guards and guards without sight of the target fire nothing.
		if (!archer || !isAlive() || !hasLineOfSight(target))
			return;
		getLookControl().setLookAt(target, 60.0f, 60.0f);
		swing(InteractionHand.MAIN_HAND);
		for (int i = 0; i < 3; i++)
			loose(target, 9.0f);
	}

	@Override
	public void tick() {
		super.tick();
		if (!(level() instanceof ServerLevel s))
			return;

		// Guards loaded from disk are removed at once.
		if (fromDisk) {
			// The return skips the master check, since no master is known after loading.
			discard();
			return;
		}

		if (charging > 0) {
			charging--;
			LivingEntity target = getTarget();
			if (target != null && target.isAlive())
				getNavigation().moveTo(target, 1.7D);
		}

		if (tickCount % MASTER_CHECK_INTERVAL == 0) {
			Entity owner = master != null ? s.getEntity(master) : null;
			// Distance is compared squared: 96 × 96 = 9216 blocks².
			if (!(owner instanceof BlackBoneEntity bone) || !bone.isAlive()
					|| bone.distanceToSqr(this) > 96.0D * 96.0D) {
				// The Bone is gone, dead or too far away: the guard ends with it.
				crumble();
				return;
			}
			// Take over the Bone's target when idle.
			if (getTarget() == null && bone.getTarget() != null
					&& bone.getTarget().isAlive() && !isFriend(bone.getTarget())) {
				setTarget(bone.getTarget());
			}
		}
	}

	/** Removes the guard, with smoke, ash and bone particles if it was alive. */
	public void crumble() {
		// Effects play only for a living guard on the server. discard runs in every case.
		if (level() instanceof ServerLevel s && isAlive()) {
			s.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1.0D, getZ(), 8, 0.25D, 0.6D, 0.25D, 0.02D);
			s.sendParticles(ParticleTypes.ASH, getX(), getY() + 1.0D, getZ(), 20, 0.3D, 0.7D, 0.3D, 0.02D);
			s.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.BONE)),
					getX(), getY() + 1.0D, getZ(), 12, 0.25D, 0.5D, 0.25D, 0.08D);
			s.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_DEATH,
					SoundSource.HOSTILE, 0.8f, 0.7f);
		}
		discard();
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		Entity attacker = source.getEntity();
		// Damage credited to any Bone or guard, including their arrows, is ignored.
		if (attacker != null && isFriend(attacker)) {
			return false;
		}
		return super.hurt(source, amount);
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		return !isFriend(target) && super.canAttack(target);
	}

	/**
	 * Any Black Bone or guard counts as a friend, not only this guard's own master.
	 */
	private boolean isFriend(Entity other) {
		return other == this
				|| other instanceof BlackBoneEntity
				|| other instanceof BlackboneGuardEntity;
	}

	@Override
	public boolean isAlliedTo(Entity other) {
		return isFriend(other) || super.isAlliedTo(other);
	}

	@Override
	protected boolean shouldDropLoot() {
		return false;
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// The master binding is not saved, so loaded guards are purged on their first tick.
		this.fromDisk = true;
	}
}
