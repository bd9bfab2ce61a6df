package com.jalberen.legendarybosses.item;

import com.jalberen.legendarybosses.entity.DreadSkeletonEntity;
import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.joml.Vector3f;

/**
 * Dread Blade.
 *
 * <ul>
 *   <li><b>Parry</b> — hold RMB and the sword enters a parry stance. Within the
 *       first {@value #PARRY_WINDOW} ticks, a projectile or a close melee hit is
 *       negated (or reduced, from a Legend boss); melee attackers take a riposte.</li>
 *   <li><b>Raise the fallen</b> — an enemy slain with the blade has a
 *       {@value #RAISE_CHANCE} chance to rise as a dread skeleton following you
 *       (capped at {@value #MAX_FOLLOWERS} followers).</li>
 * </ul>
 */
public class DreadBladeItem extends SwordItem {
	/** Ticks of stance in which a hit is parried (0.5s). */
	public static final int PARRY_WINDOW = 10;
	/** Full stance length before it drops on its own (0.7s total). */
	private static final int STANCE_TICKS = 14;
	/** Re-draw cooldown after releasing the stance. */
	private static final int STANCE_COOLDOWN = 16;
	/** Re-draw cooldown after a successful parry. */
	private static final int PARRY_COOLDOWN = 30;

	/** In-window hits from a Legend boss are cut to this share instead of negated. */
	private static final float LEGEND_PARRY_TAKEN = 0.4f;

	/** Chance a slain enemy rises as the blade's servant. */
	public static final float RAISE_CHANCE = 0.25f;

	/** Purple glint for the stance itself. */
	private static final DustParticleOptions STANCE_GLINT =
			new DustParticleOptions(new Vector3f(0.7f, 0.42f, 1.0f), 0.9f);

	/** Bound servants allowed at once. */
	public static final int MAX_FOLLOWERS = 4;

	public static final Tier TIER = new Tier() {
		@Override
		public int getUses() {
			return 6500;
		}

		@Override
		public float getSpeed() {
			return 9.0F;
		}

		@Override
		public float getAttackDamageBonus() {
			return 4.0F;
		}

		@Override
		public TagKey<Block> getIncorrectBlocksForDrops() {
			return BlockTags.INCORRECT_FOR_NETHERITE_TOOL;
		}

		@Override
		public int getEnchantmentValue() {
			return 18;
		}

		@Override
		public Ingredient getRepairIngredient() {
			return Ingredient.of(Items.BONE_BLOCK);
		}
	};

	/**
	 * The tier's bonus of 4 adds to this 6, so the blade adds 10 attack damage. Attack speed comes
	 * to 4 - 2.2 = 1.8.
	 */
	public DreadBladeItem(Item.Properties props) {
		// Attack damage bonus 6, attack speed -2.2.
		super(TIER, props.attributes(SwordItem.createAttributes(TIER, 6, -2.2F)));
	}

	@Override
	public UseAnim getUseAnimation(ItemStack stack) {
		return UseAnim.BLOCK;
	}

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		// Only needs to exceed STANCE_TICKS. It gives onUseTick a fixed start to count elapsed
		// ticks from, while the stance itself ends at 14 ticks.
		return 72000;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// Always enter the stance.
		player.startUsingItem(hand);
		if (!level.isClientSide) {
			level.playSound(null, player.blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
					SoundSource.PLAYERS, 0.8f, 1.2f); // a blade coming down to guard
		}
		return InteractionResultHolder.consume(stack);
	}

	@Override
	public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
		// With remaining 71990, elapsed is 10, the last tick of the parry window.
		int elapsed = getUseDuration(stack, entity) - remaining;
		// Releasing here also runs releaseUsing, so a stance that times out still gets
		// STANCE_COOLDOWN.
		if (elapsed >= STANCE_TICKS) {
			entity.releaseUsingItem(); // holding through the whole stance drops it
			return;
		}
		// Glint at the blade during the parry window, with a burst on the first tick.
		if (elapsed <= PARRY_WINDOW && level instanceof ServerLevel sl) {
			Vec3 look = entity.getLookAngle();
			Vec3 blade = entity.getEyePosition().add(look.scale(0.9)).subtract(0, 0.25, 0);
			sl.sendParticles(STANCE_GLINT, blade.x, blade.y, blade.z, 2, 0.25, 0.05, 0.25, 0);
			if (elapsed == 0) {
				sl.sendParticles(ParticleTypes.ENCHANT, blade.x, blade.y, blade.z, 8, 0.3, 0.1, 0.3, 0.6);
			}
		}
	}

	@Override
	public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
		if (entity instanceof Player player) player.getCooldowns().addCooldown(this, STANCE_COOLDOWN);
	}

	@Override
	public boolean isFoil(ItemStack stack) {
		return true; // always glints
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context,
			List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.translatable("tooltip.legendarybosses.dread_blade.parry")
				.withStyle(ChatFormatting.LIGHT_PURPLE));
		tooltip.add(Component.translatable("tooltip.legendarybosses.dread_blade.raise",
				Math.round(RAISE_CHANCE * 100), MAX_FOLLOWERS).withStyle(ChatFormatting.LIGHT_PURPLE));
		tooltip.add(Component.translatable("tooltip.legendarybosses.dread_blade.lore")
				.withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
		super.appendHoverText(stack, context, tooltip, flag);
	}

	/** True while a player is inside the opening window of the parry stance. */
	public static boolean isParrying(Player player) {
		// The window includes both ends, ticks 0 through 10, which makes 11 ticks.
		return player.isUsingItem()
				&& player.getUseItem().getItem() instanceof DreadBladeItem
				&& player.getTicksUsingItem() <= PARRY_WINDOW;
	}

	/** Parrying and raising the fallen, server-side. */
	@EventBusSubscriber(modid = "legendarybosses")
	public static final class Events {
		private Events() {
		}

		/**
		 * Parrying lives on the incoming-damage event: cancelling it negates the
		 * hit outright. Runs at HIGH priority.
		 */
		@SubscribeEvent(priority = EventPriority.HIGH)
		public static void onIncomingDamage(LivingIncomingDamageEvent event) {
			if (!(event.getEntity() instanceof ServerPlayer player)) return;
			if (!parryable(player, event.getSource())) return;
			// This checks the causing entity, so projectiles fired by a Legend boss are also
			// reduced rather than negated. A 20-point boss hit becomes 8.
			if (event.getSource().getEntity() instanceof AbstractLegendBoss) {
				// Boss hits are reduced instead of negated.
				event.setAmount(event.getAmount() * LEGEND_PARRY_TAKEN);
			} else {
				event.setCanceled(true); // parried
			}
			// This runs in both branches, so a reduced boss hit still ends the stance, starts the
			// cooldown and earns a riposte.
			parried(player, event.getSource());
		}

		/**
		 * A hit can be parried inside the window if it doesn't bypass invulnerability
		 * and is either a projectile or a direct melee hit from a living attacker
		 * closer than 6 blocks.
		 */
		private static boolean parryable(ServerPlayer player, DamageSource source) {
			// Hits that bypass invulnerability are never parried, even inside the window.
			if (!isParrying(player) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
			Entity direct = source.getDirectEntity();
			Entity attacker = source.getEntity();
			// Projectiles have no distance limit. Melee counts only when the damaging entity is
			// the attacker itself and it is under 6 blocks away.
			return direct instanceof Projectile
					|| (attacker instanceof LivingEntity && direct == attacker
							&& attacker.distanceTo(player) < 6.0f);
		}

		/**
		 * Ends the stance and puts the blade on cooldown; a projectile is destroyed,
		 * a melee attacker takes a riposte.
		 */
		private static void parried(ServerPlayer player, DamageSource source) {
			Entity direct = source.getDirectEntity();
			ServerLevel level = player.serverLevel();
			Vec3 flash = player.getEyePosition().add(player.getLookAngle().scale(0.8))
					.subtract(0, 0.3, 0);
			level.sendParticles(ParticleTypes.ENCHANTED_HIT, flash.x, flash.y, flash.z, 12, 0.2, 0.2, 0.2, 0.3);
			level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, flash.x, flash.y, flash.z, 6, 0.15, 0.15, 0.15, 0.05);
			level.playSound(null, player.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.0f, 0.7f);
			level.playSound(null, player.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.4f, 1.9f);

			var blade = player.getUseItem().getItem();
			// The used item is read before this call because releasing empties it. Releasing also
			// runs releaseUsing, which sets the 16-tick cooldown. The 30-tick cooldown is added
			// after that so it replaces the shorter one; in the other order the parry cooldown
			// would be lost.
			player.releaseUsingItem();
			player.getCooldowns().addCooldown(blade, PARRY_COOLDOWN);

			if (direct instanceof Projectile) {
				// Projectiles from Legend bosses are not destroyed.
				if (!(source.getEntity() instanceof AbstractLegendBoss)) direct.discard();
				return;
			}
			// If no living entity caused the hit, there is no riposte; the stance still ended
			// above.
			if (!(source.getEntity() instanceof LivingEntity attacker)) return;
			// The riposte: 1.5x attack damage, darkness and weakness, and a shove
			// away from the player.
			float damage = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.5f;
			attacker.hurt(player.damageSources().playerAttack(player), damage);
			attacker.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0));
			attacker.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0));
			Vec3 push = attacker.position().subtract(player.position());
			push = new Vec3(push.x, 0, push.z);
			// Skipped when the attacker stands almost exactly above or below the player, where the
			// horizontal direction is near zero. Knockback pushes opposite the vector it is given,
			// so the negated offset shoves the attacker away from the player.
			if (push.lengthSqr() > 1.0E-4) {
				attacker.knockback(0.6, -push.x, -push.z);
			}
			level.sendParticles(ParticleTypes.SWEEP_ATTACK, attacker.getX(), attacker.getY() + attacker.getBbHeight() * 0.6,
					attacker.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
			player.displayClientMessage(Component.translatable("message.legendarybosses.dread_blade.riposte")
					.withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
		}

		@SubscribeEvent
		public static void onDeath(LivingDeathEvent event) {
			LivingEntity victim = event.getEntity();
			// Only the killer's main hand at death is checked, not which item dealt the final
			// blow.
			if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
			if (!(player.getMainHandItem().getItem() instanceof DreadBladeItem)) return;
			// Enemies only — no raising Legends, no raising our own ranks.
			if (!(victim instanceof Enemy) || victim instanceof AbstractLegendBoss
					|| victim instanceof DreadSkeletonEntity) return;
			// nextFloat() returns a value in [0, 1), so a roll under 0.25 raises the enemy, a 25%
			// chance.
			if (!(victim.level() instanceof ServerLevel level)
					|| level.random.nextFloat() >= RAISE_CHANCE) return;

			// Only followers within 64 blocks of the player count toward the cap; followers
			// farther away do not block new ones.
			int followers = level.getEntitiesOfClass(DreadSkeletonEntity.class,
					player.getBoundingBox().inflate(64),
					s -> s.isAlive() && s.isFollowerOf(player)).size();
			if (followers >= MAX_FOLLOWERS) return;

			DreadSkeletonEntity servant = ModEntityTypes.DREAD_SKELETON.get().create(level);
			if (servant == null) return;
			Vec3 at = victim.position();
			servant.moveTo(at.x, at.y, at.z, victim.getYRot(), 0);
			// The helmet and loot settings come after finalizeSpawn, so they override whatever the
			// spawn setup equips.
			servant.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
					MobSpawnType.MOB_SUMMONED, null);
			servant.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY); // no helmet
			servant.setCanPickUpLoot(false);
			servant.follow(player);
			if (LegendGear.wearing(player, ModItems.NETHER_CROWN.get())) {
				// This is applied after follow, on the spawned stats: 20 max health becomes 30.
				// Health is set after the base value so the servant starts at full boosted health.
				double hp = servant.getMaxHealth() * 1.5; // the crown boosts servant health by half
				servant.getAttribute(Attributes.MAX_HEALTH).setBaseValue(hp);
				servant.setHealth((float) hp);
			}
			// The servant joins the world only after it is fully configured.
			level.addFreshEntity(servant);
			level.sendParticles(ParticleTypes.SOUL, at.x, at.y + 0.5, at.z, 12, 0.3, 0.5, 0.3, 0.04);
			level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y + 0.2, at.z, 8, 0.4, 0.1, 0.4, 0.02);
			level.playSound(null, BlockPos.containing(at), SoundEvents.SOUL_ESCAPE.value(),
					SoundSource.PLAYERS, 1.2f, 0.7f);
			player.displayClientMessage(Component.translatable("message.legendarybosses.dread_blade.risen")
					.withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
		}
	}
}
