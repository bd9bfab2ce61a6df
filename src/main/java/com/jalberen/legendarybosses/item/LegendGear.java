package com.jalberen.legendarybosses.item;

import com.jalberen.legendarybosses.api.LegendAbilityItem;
import com.jalberen.legendarybosses.entity.DreadSkeletonEntity;
import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.entity.fx.HerobrineFx;
import com.jalberen.legendarybosses.entity.fx.NotchFx;
import com.jalberen.legendarybosses.entity.fx.NullFx;
import com.jalberen.legendarybosses.inventory.LegendSlot;
import com.jalberen.legendarybosses.registry.ModEffects;
import com.jalberen.legendarybosses.registry.ModItems;
import com.google.common.collect.MapMaker;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * Key abilities and passive effects of the legendary gear, handled from one
 * event subscriber.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class LegendGear {
	private LegendGear() {}

	// ---------------------------------------------------------- Shared plumbing

	/** Weak-keyed so a logged-out player's state cannot leak. */
	private static final Map<Player, State> STATES = new MapMaker().weakKeys().makeMap();

	private static State state(Player player) {
		// State is created on first use. Handlers that only read call STATES.get, so they never
		// create state for players who have none.
		return STATES.computeIfAbsent(player, p -> new State());
	}

	/** Whether {@code player} wears {@code item} in any armour slot. */
	public static boolean wearing(Player player, Item item) {
		for (var slot : new EquipmentSlot[] { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
			if (player.getItemBySlot(slot).is(item)) return true;
		}
		return false;
	}

	/** Whether {@code item} binds a key ability to an equipment slot. */
	public static boolean usesKey(Item item) {
		return item == ModItems.NETHER_CROWN.get()
				|| item == ModItems.HEROBRINE_SCARF.get()
				|| item == ModItems.CREATOR_CAPE.get();
	}

	/** Whether the player has any gear that answers an ability key. */
	public static boolean hasKeyGear(Player player) {
		return !VoidHaloItem.worn(player).isEmpty()
				|| wearing(player, ModItems.NETHER_CROWN.get())
				|| wearing(player, ModItems.HEROBRINE_SCARF.get())
				|| wearing(player, ModItems.CREATOR_CAPE.get())
				|| !abilityStack(player, FROM_HEAD).isEmpty()
				|| !abilityStack(player, FROM_CHEST).isEmpty()
				|| !abilityStack(player, FROM_LEGEND_SLOT).isEmpty();
	}

	private static boolean ready(Player player, String key) {
		// An absent key reads as 0, so an ability that has never been used is ready.
		return player.getPersistentData().getLong(key) <= player.level().getGameTime();
	}

	private static void rest(Player player, String key, int ticks) {
		// The stored value is an absolute game time. At game time 1000 with 800 ticks, the ability
		// is ready again from 1800.
		player.getPersistentData().putLong(key, player.level().getGameTime() + ticks);
	}

	private static void say(ServerPlayer player, String key, ChatFormatting color) {
		player.displayClientMessage(Component.translatable("message.legendarybosses." + key)
				.withStyle(color, ChatFormatting.ITALIC), true);
	}

	// ------------------------------------------------------------ Ability keys

	/** Whether an item answers the dedicated legend key. */
	public static boolean hasKeySkill(Item item) {
		return item instanceof VoidHaloItem || usesKey(item) || item instanceof LegendAbilityItem;
	}

	/** The three keys, and the slot each one answers. */
	public static final int FROM_HEAD = 0;
	public static final int FROM_CHEST = 1;
	public static final int FROM_LEGEND_SLOT = 2;
	public static final int SOURCES = 3;

	/** The item bound to {@code source}, or empty when it has no key skill. */
	public static ItemStack abilityStack(Player player, int source) {
		ItemStack stack = switch (source) {
			case FROM_HEAD -> player.getItemBySlot(EquipmentSlot.HEAD);
			case FROM_CHEST -> player.getItemBySlot(EquipmentSlot.CHEST);
			case FROM_LEGEND_SLOT -> LegendSlot.get(player);
			default -> ItemStack.EMPTY;
		};
		// An item without a key skill in the bound slot yields EMPTY, so the key does nothing.
		return hasKeySkill(stack.getItem()) ? stack : ItemStack.EMPTY;
	}

	/**
	 * Uses whatever is bound to {@code source}. A source out of range does
	 * nothing.
	 */
	public static void abilityKey(ServerPlayer player, int source) {
		if (player.isSpectator() || !player.isAlive()) return;
		ItemStack stack = abilityStack(player, source);
		if (!stack.isEmpty()) fire(player, stack);
	}

	/** Fires the ability of {@code stack} unless its item is on cooldown. */
	private static boolean fire(ServerPlayer player, ItemStack stack) {
		Item item = stack.getItem();
		// Cooldowns are keyed by item, so all stacks of one item share a single cooldown.
		if (player.getCooldowns().isOnCooldown(item)) return false;
		if (item instanceof LegendAbilityItem ability) {
			// No cooldown is added here for these items. The result of fireLegendAbility alone
			// decides the return value.
			return ability.fireLegendAbility(player, stack);
		}
		if (item instanceof VoidHaloItem) {
			VoidHalo.fire(player);
			return true;
		}
		if (item == ModItems.NETHER_CROWN.get()) {
			// The cooldown is set before the ability runs. voltStep replaces it with 10 ticks when
			// it fizzles.
			player.getCooldowns().addCooldown(item, VOLT_COOLDOWN);
			voltStep(player);
			return true;
		}
		if (item == ModItems.HEROBRINE_SCARF.get()) {
			player.getCooldowns().addCooldown(item, DASH_COOLDOWN);
			lightningDash(player);
			return true;
		}
		if (item == ModItems.CREATOR_CAPE.get()) {
			player.getCooldowns().addCooldown(item, VOLLEY_COOLDOWN);
			hotbarVolley(player);
			return true;
		}
		return false;
	}

	/**
	 * The Nether Crown's Volt Step: a short teleport along the look direction
	 * that damages and soul-burns everything along the path. Without room to
	 * move it fizzles with a short cooldown.
	 */
	private static void voltStep(ServerPlayer player) {
		ServerLevel level = player.serverLevel();
		Vec3 from = player.position();
		Vec3 to = GearTasks.farthestSpot(player, player.getLookAngle(), VOLT_DISTANCE);
		// The step fizzles when there is no spot or the move would be under 1.5 blocks.
		if (to == null || to.distanceTo(from) < 1.5) {
			level.playSound(null, player.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.6F, 1.6F);
			player.getCooldowns().addCooldown(ModItems.NETHER_CROWN.get(), 10);
			return;
		}
		// Both ends are raised by one block, so the path runs through the middle of the body.
		Vec3 start = from.add(0, 1, 0);
		Vec3 end = to.add(0, 1, 0);

		// The path is sampled three times per block; a 7-block step gives 21 steps and 22 points.
		// The move is at least 1.5 blocks, so steps is never 0.
		int steps = (int) Math.ceil(start.distanceTo(end) * 3.0);
		for (int i = 0; i <= steps; i++) {
			Vec3 p = start.lerp(end, i / (double) steps);
			level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 3, 0.15, 0.4, 0.15, 0.05);
			if (i % 2 == 0) level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y - 0.6, p.z, 1, 0.1, 0.1, 0.1, 0.01);
		}
		level.sendParticles(ParticleTypes.SOUL, start.x, start.y, start.z, 10, 0.3, 0.5, 0.3, 0.03);

		// Everything near the path takes a share of the attack damage and soul burn.
		float damage = GearTasks.attack(player) * VOLT_SHARE;
		// Damage is dealt before the teleport, along the path from the starting position.
		for (LivingEntity victim : GearTasks.targets(player, new AABB(start, end).inflate(1.3))) {
			double near = distanceToSegment(victim.getBoundingBox().getCenter(), start, end);
			// Soul burn lasts 60 ticks and is applied only when the hit lands.
			if (near < 1.3 + victim.getBbWidth() * 0.5 && GearTasks.hit(player, victim, damage)) {
				victim.addEffect(new MobEffectInstance(ModEffects.SOUL_BURN, 60, 0));
			}
		}

		// Fall distance is reset after the move so the jump never causes fall damage.
		player.connection.teleport(to.x, to.y, to.z, player.getYRot(), player.getXRot());
		player.fallDistance = 0;
		level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, end.x, end.y - 0.5, end.z, 16, 0.4, 0.6, 0.4, 0.05);
		level.playSound(null, BlockPos.containing(from), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.7F, 1.5F);
		level.playSound(null, BlockPos.containing(to), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.2F, 0.8F);
	}

	/** The distance from {@code point} to the segment {@code a}-{@code b}. */
	private static double distanceToSegment(Vec3 point, Vec3 a, Vec3 b) {
		Vec3 ab = b.subtract(a);
		// A zero-length segment measures to a. Otherwise t is clamped to 0..1, so points past
		// either end measure to that end. For a=(0,0,0), b=(4,0,0) and a point at (6,1,0), t=1 and
		// the distance is √5 ≈ 2.24.
		double t = ab.lengthSqr() < 1.0e-6 ? 0 : Mth.clamp(point.subtract(a).dot(ab) / ab.lengthSqr(), 0, 1);
		return point.distanceTo(a.add(ab.scale(t)));
	}

	/**
	 * The Herobrine Scarf's lightning dash: a horizontal burst of speed, and
	 * for the next few ticks everything the player touches is struck once.
	 */
	private static void lightningDash(ServerPlayer player) {
		ServerLevel level = player.serverLevel();
		Vec3 look = player.getLookAngle();
		Vec3 horizontal = new Vec3(look.x, 0, look.z);
		// Looking straight up or down leaves almost no horizontal part, so the direction falls
		// back to the yaw alone.
		horizontal = horizontal.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0, player.getYRot()) : horizontal.normalize();
		// The vertical speed is at least 0.1, so the dash lifts slightly even when looking down.
		player.setDeltaMovement(horizontal.x * 2.1, Math.max(0.1, look.y * 0.6), horizontal.z * 2.1);
		// This makes the server send the new velocity to the client.
		player.hurtMarked = true;
		player.fallDistance = 0;

		level.playSound(null, player.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.5F, 1.8F);
		level.playSound(null, player.blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0F, 1.2F);
		HerobrineFx.sparks(level, player.position().add(0, 1, 0), 0, 10, 0.6F, 0.25F);

		float damage = GearTasks.attack(player) * DASH_SHARE;
		// The set is shared by all eight delayed ticks, so each entity is struck at most once per
		// dash.
		Set<Integer> struck = new HashSet<>();
		// A one-element array lets the lambdas carry the previous position from tick to tick.
		Vec3[] path = { player.position().add(0, 1, 0) };
		for (int t = 1; t <= DASH_TICKS; t++) {
			GearTasks.later(level, t, () -> {
				// A tick is skipped if the player has died or changed level. Later ticks check
				// again.
				if (!player.isAlive() || player.level() != level) return;
				player.fallDistance = 0;
				Vec3 now = player.position().add(0, 1, 0);
				HerobrineFx.streak(level, path[0], now, 0, 0.35F, 8);

				for (LivingEntity victim : GearTasks.targets(player, player.getBoundingBox().inflate(1.2))) {
					if (!struck.add(victim.getId())) continue;
					if (GearTasks.hit(player, victim, damage)) {
						HerobrineFx.sparks(level, victim.getBoundingBox().getCenter(), 0, 8, 0.4F, 0.2F);
						level.sendParticles(ParticleTypes.ELECTRIC_SPARK, victim.getX(), victim.getY() + 1, victim.getZ(), 10, 0.3, 0.4, 0.3, 0.1);
					}
				}
				// Updating the path after each tick makes the streak draw one segment per tick.
				path[0] = now;
			});
		}
	}

	/**
	 * The Creator Cape's volley: nine blocks are thrown at the crosshair with
	 * staggered flight times, landing as a spread cluster; everything within a
	 * landing takes a share of the attack damage and a small knockback.
	 *
	 * <p>The aim is a ray trace against blocks, snapped to the first hittable
	 * living entity on the line.
	 */
	private static void hotbarVolley(ServerPlayer player) {
		ServerLevel level = player.serverLevel();
		Vec3 eye = player.getEyePosition();
		Vec3 far = eye.add(player.getLookAngle().scale(24.0));
		// The aim reaches up to 24 blocks, stops at collision shapes and ignores fluids. When
		// nothing is hit, the location is the far end of the ray.
		Vec3 aim = level.clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getLocation();
		EntityHitResult onBody = ProjectileUtil.getEntityHitResult(level, player, eye, aim,
				new AABB(eye, aim).inflate(1.0), e -> e instanceof LivingEntity living && GearTasks.canHit(player, living), 0);
		// When snapped to an entity, the aim is the entity's feet position.
		if (onBody != null) aim = onBody.getEntity().position();

		NotchFx nfx = new NotchFx(GearTasks.fx(level), level.random);
		float damage = GearTasks.attack(player) * VOLLEY_SHARE;
		Set<Integer> struck = new HashSet<>();
		// The side vector is horizontal and perpendicular to the look direction. Looking straight
		// up or down falls back to the x axis.
		Vec3 side = new Vec3(-player.getLookAngle().z, 0, player.getLookAngle().x);
		side = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();

		for (int i = 0; i < HOTBAR.length; i++) {
			// The launch points spread from -1.8 (i=0) to +1.8 (i=8) blocks sideways, 0.6 above
			// the eye.
			Vec3 from = eye.add(side.scale((i - 4) * 0.45)).add(0, 0.6, 0);
			double angle = i * 2.4;
			// Block 0 lands exactly on the aim. Block 1 lands 0.82 out at 2.4 rad, and block 8
			// lands 2.36 out at 19.2 rad.
			double spread = i == 0 ? 0 : 0.6 + i * 0.22;
			Vec3 land = aim.add(Math.cos(angle) * spread, 0, Math.sin(angle) * spread);
			// Flights run 9 to 17 ticks, one tick apart. The same delay times the damage so it
			// matches each landing.
			int flight = 9 + i;
			BlockState block = HOTBAR[i];
			nfx.thrownBlock(block, from, land.add(0, 0.4, 0), 1.6, flight, 0.6F);

			GearTasks.later(level, flight, () -> {
				level.sendParticles(GOLD, land.x, land.y + 0.4, land.z, 8, 0.3, 0.2, 0.3, 0);
				level.sendParticles(ParticleTypes.CRIT, land.x, land.y + 0.4, land.z, 6, 0.3, 0.2, 0.3, 0.2);
				level.playSound(null, BlockPos.containing(land), block.getSoundType().getPlaceSound(), SoundSource.PLAYERS, 1.0F, 0.8F);
				// Each landing hits inside 1.4 blocks sideways and 1.6 up or down from the landing
				// point.
				for (LivingEntity victim : GearTasks.targets(player, new AABB(land, land).inflate(1.4, 1.6, 1.4))) {
					// The set is shared by all nine landings, so a victim is hit once per volley.
					if (!struck.add(victim.getId())) continue;
					if (GearTasks.hit(player, victim, damage)) {
						Vec3 push = victim.position().subtract(land);
						push = new Vec3(push.x, 0, push.z);
						// Passing the negated offset pushes the victim away from the landing
						// point. A victim straight above it gets no push.
						if (push.lengthSqr() > 1.0e-4) victim.knockback(0.4, -push.x, -push.z);
					}
				}
			});
		}
		// A throw and a pickup sound at the caster.
		level.playSound(null, player.blockPosition(), SoundEvents.SNOWBALL_THROW, SoundSource.PLAYERS, 1.2F, 0.6F);
		level.playSound(null, player.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 1.0F, 0.5F);
	}

	// -------------------------------------------------------- Per-player state

	/** How many snapshots the undo history keeps. */
	private static final int UNDO_SNAPSHOTS = 21;

	private record Snapshot(ResourceKey<Level> dimension, Vec3 pos, float yRot, float xRot, float health) {}

	/** Per-player state shared between the handlers. */
	private static final class State {
		final ArrayDeque<Snapshot> history = new ArrayDeque<>();
		Vec3 lastPos;
		int still;
		boolean hidden;
		int crouch;
		long braceUntil;
		long creativeUntil;
		boolean grantedFlight;
	}

	// -------------------------------------------------------- Entity 303 cloak

	/** Fraction of max health a single hit must reach to trigger the smoke. */
	public static final float SMOKE_THRESHOLD = 0.3f;
	/** Fraction of the damage still taken when the smoke triggers. */
	public static final float SMOKE_TAKEN = 0.3f;
	private static final double SMOKE_DISTANCE = 6.0;
	public static final int SMOKE_COOLDOWN = 800;

	// -------------------------------------------------------------- Null greaves

	public static final int UNDO_COOLDOWN = 6000;
	/** A snapshot is taken every this many ticks. */
	private static final int UNDO_EVERY = 5;
	/** How long a player must hold still to disappear. */
	private static final int STILL_TICKS = 20;

	// --------------------------------------------------------------- Nether crown

	public static final int VOLT_COOLDOWN = 120;
	private static final double VOLT_DISTANCE = 7.0;
	/** Share of the attack damage dealt along the path. */
	private static final float VOLT_SHARE = 0.5f;

	// ----------------------------------------------------------- Blackbone plate

	/** Damage factors while worn. Magic lands above 100%. */
	public static final float PLATE_MELEE = 0.75f;
	public static final float PLATE_SHOT = 0.6f;
	public static final float PLATE_MAGIC = 1.15f;
	public static final float BRACE_TAKEN = 0.4f;
	/** How long a brace lasts. */
	private static final int BRACE_TICKS = 30;
	/** Cooldown after a brace ends. */
	private static final int BRACE_COOLDOWN = 160;

	// --------------------------------------------------------------- Herobrine scarf

	public static final int DASH_COOLDOWN = 100;
	private static final int DASH_TICKS = 8;
	/** Share of the attack damage per victim of the dash. */
	private static final float DASH_SHARE = 0.6f;

	// ---------------------------------------------------------------- Creator cape

	public static final int VOLLEY_COOLDOWN = 200;
	private static final float VOLLEY_SHARE = 0.9f;
	/** Health fraction below which a hit triggers creative mode. */
	public static final float CREATIVE_BELOW = 0.25f;
	public static final int CREATIVE_TICKS = 60;
	public static final int CREATIVE_COOLDOWN = 3600;

	// ------------------------------------------------------------ Cooldown keys

	private static final String SMOKE_READY = "legendarybosses.smokeReadyAt";
	private static final String UNDO_READY = "legendarybosses.undoReadyAt";
	private static final String BRACE_READY = "legendarybosses.braceReadyAt";
	private static final String CREATIVE_READY = "legendarybosses.creativeReadyAt";

	// ------------------------------------------------ Particles and thrown blocks

	private static final DustParticleOptions WHITE = new DustParticleOptions(new Vector3f(1.0F, 1.0F, 1.0F), 1.0F);
	private static final DustParticleOptions BLACK = new DustParticleOptions(new Vector3f(0.02F, 0.02F, 0.03F), 1.2F);
	private static final DustParticleOptions BONE = new DustParticleOptions(new Vector3f(0.12F, 0.1F, 0.1F), 1.4F);
	private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.25F), 1.2F);

	/** The nine blocks thrown by the volley. */
	private static final BlockState[] HOTBAR = {
			Blocks.GRASS_BLOCK.defaultBlockState(),
			Blocks.COBBLESTONE.defaultBlockState(),
			Blocks.OAK_PLANKS.defaultBlockState(),
			Blocks.STONE.defaultBlockState(),
			Blocks.DIRT.defaultBlockState(),
			Blocks.OAK_LOG.defaultBlockState(),
			Blocks.GLASS.defaultBlockState(),
			Blocks.GOLD_BLOCK.defaultBlockState(),
			Blocks.DIAMOND_BLOCK.defaultBlockState()
	};

	// ---------------------------------------------------------------- Handlers

	/**
	 * Per-tick upkeep: the Null Greaves' history and crouch-hiding, the
	 * Blackbone Plate's crouch brace, and the end of the cape's creative mode.
	 */
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		long now = player.level().getGameTime();
		State state = state(player);
		Vec3 pos = player.position();
		// The first tick always counts as moved. Any shift over 0.01 blocks (squared distance
		// 1e-4) also counts.
		boolean moved = state.lastPos == null || state.lastPos.distanceToSqr(pos) > 1.0e-4;
		state.lastPos = pos;

		if (wearing(player, ModItems.NULL_GREAVES.get())) {
			// A snapshot is taken only on game times divisible by 5, and only while the player is
			// alive.
			if (now % UNDO_EVERY == 0 && player.isAlive()) {
				state.history.addLast(new Snapshot(player.level().dimension(), pos, player.getYRot(), player.getXRot(), player.getHealth()));
				while (state.history.size() > UNDO_SNAPSHOTS) state.history.removeFirst();
			}
			if (player.isCrouching() && !moved) {
				state.still++;
				// The effects use == so they play once. The still counter keeps climbing while the
				// crouch holds.
				if (state.still == STILL_TICKS) {
					state.hidden = true;
					ServerLevel level = player.serverLevel();
					level.sendParticles(WHITE, pos.x, pos.y + 0.8, pos.z, 12, 0.4, 0.6, 0.4, 0);
					level.sendParticles(BLACK, pos.x, pos.y + 0.8, pos.z, 12, 0.4, 0.6, 0.4, 0);
					level.playSound(null, player.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.5F, 1.8F);
					say(player, "null_greaves.hidden", ChatFormatting.GRAY);
				}
				// While hidden, mobs already targeting the player drop it.
				if (state.hidden && state.still % 10 == 0) {
					// Every 10 ticks while hidden, mobs within 32 blocks drop the player as a
					// target. Bosses are left alone.
					for (Mob mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(32.0),
							m -> m.getTarget() == player && !(m instanceof AbstractLegendBoss))) {
						mob.setTarget(null);
					}
				}
			} else {
				// Moving or standing up resets the stillness count and ends hiding.
				state.still = 0;
				state.hidden = false;
			}
		} else {
			// Taking the greaves off clears the history, so an undo can never rewind to a time
			// before they were worn.
			state.history.clear();
			state.still = 0;
			state.hidden = false;
		}

		if (wearing(player, ModItems.BLACKBONE_PLATE.get()) && player.isCrouching()) {
			state.crouch++;
			// The brace fires only on exactly the 20th crouched tick. Holding the crouch longer
			// never braces again until the crouch is released.
			if (state.crouch == 20 && ready(player, BRACE_READY)) {
				state.braceUntil = now + BRACE_TICKS;
				// The cooldown starts when the brace starts: 30 + 160 = 190 ticks, leaving 160
				// ticks after the brace ends.
				rest(player, BRACE_READY, BRACE_TICKS + BRACE_COOLDOWN);
				ServerLevel level = player.serverLevel();
				level.sendParticles(BONE, pos.x, pos.y + 1, pos.z, 20, 0.5, 0.6, 0.5, 0);
				level.sendParticles(ParticleTypes.LAVA, pos.x, pos.y + 1, pos.z, 4, 0.4, 0.4, 0.4, 0);
				level.playSound(null, player.blockPosition(), SoundEvents.SKELETON_HURT, SoundSource.PLAYERS, 1.0F, 0.5F);
				level.playSound(null, player.blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.0F, 0.6F);
			}
		} else {
			state.crouch = 0;
		}

		// A creativeUntil of 0 means creative mode is not active. The end is checked before the
		// particles, so the last tick shows none.
		if (state.creativeUntil > 0 && now >= state.creativeUntil) {
			endCreative(player, state);
		} else if (state.creativeUntil > now && now % 3 == 0) {
			player.serverLevel().sendParticles(GOLD, pos.x, pos.y + 1, pos.z, 4, 0.4, 0.6, 0.4, 0);
		}
	}

	/** Ends creative mode, taking back flight only if it was granted by it. */
	private static void endCreative(ServerPlayer player, State state) {
		state.creativeUntil = 0;
		// Flight is removed only if creative mode granted it, and never from a player who is now
		// in creative or spectator. Slow falling then covers the drop after flight ends.
		if (state.grantedFlight && !player.isCreative() && !player.isSpectator()) {
			player.getAbilities().mayfly = false;
			player.getAbilities().flying = false;
			player.onUpdateAbilities();
			player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, false, true));
		}
		state.grantedFlight = false;
		player.fallDistance = 0;
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		State state = STATES.get(player);
		// Ending creative mode on logout keeps a granted mayfly from staying on the player.
		if (state != null && state.creativeUntil > 0) endCreative(player, state);
	}

	/** Creative mode cancels all damage that respects invulnerability. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onAttack(LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// Damage that bypasses invulnerability is never cancelled. Since this runs at HIGH
		// priority, a cancelled hit never reaches onHurt, because NeoForge skips cancelled events
		// for handlers that don't ask for them.
		if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
		State state = STATES.get(player);
		if (state != null && state.creativeUntil > player.level().getGameTime()) event.setCanceled(true);
	}

	/** Blackbone Plate damage factors, and the Entity 303 Cloak's corruption on melee attackers. */
	@SubscribeEvent
	public static void onHurt(LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		DamageSource source = event.getSource();
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
		Entity direct = source.getDirectEntity();
		// A hit counts as melee only when the direct entity is the living attacker itself. For a
		// projectile, the direct entity is the projectile.
		boolean melee = direct instanceof LivingEntity && direct == source.getEntity();

		if (wearing(player, ModItems.BLACKBONE_PLATE.get())) {
			float factor = 1.0F;
			// The factors multiply together. A 10-point arrow taken during a brace becomes 10 ×
			// 0.6 × 0.4 = 2.4.
			if (direct instanceof Projectile) factor *= PLATE_SHOT;
			else if (melee) factor *= PLATE_MELEE;
			if (source.is(DamageTypeTags.WITCH_RESISTANT_TO)) factor *= PLATE_MAGIC;
			State state = STATES.get(player);
			if (state != null && state.braceUntil > player.level().getGameTime()) {
				factor *= BRACE_TAKEN;
				player.level().playSound(null, player.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.0F, 0.6F);
				player.serverLevel().sendParticles(BONE, player.getX(), player.getY() + 1, player.getZ(), 10, 0.4, 0.4, 0.4, 0);
			}
			event.setAmount(event.getAmount() * factor);
		}

		// Corruption is applied whether or not the plate reduced the hit.
		if (melee && wearing(player, ModItems.ENTITY_303_CLOAK.get()) && direct instanceof LivingEntity attacker) {
			Corruption.add(attacker, player);
		}
	}

	/** A brace also cancels knockback. */
	@SubscribeEvent
	public static void onKnockback(LivingKnockBackEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		State state = STATES.get(player);
		if (state != null && state.braceUntil > player.level().getGameTime()
				&& wearing(player, ModItems.BLACKBONE_PLATE.get())) {
			event.setCanceled(true);
		}
	}

	/**
	 * Late damage reactions: the cloak's smoke escape on a heavy hit, and the
	 * cape's creative mode on a hit that would drop the player low.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onDamage(LivingDamageEvent.Pre event) {
		// This runs at LOW priority, so getNewDamage already carries the changes made by earlier
		// handlers.
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
		float max = player.getMaxHealth();

		// The threshold is measured against max health, not current health. With a max of 20, any
		// hit of 6 or more triggers the smoke, and a 10-point hit then lands as 3.
		if (event.getNewDamage() >= max * SMOKE_THRESHOLD && wearing(player, ModItems.ENTITY_303_CLOAK.get())
				&& ready(player, SMOKE_READY)) {
			rest(player, SMOKE_READY, SMOKE_COOLDOWN);
			event.setNewDamage(event.getNewDamage() * SMOKE_TAKEN);
			smoke(player, event.getSource().getEntity());
		}

		// This is checked after the smoke, so it sees the already reduced damage. With max 20 and
		// health 8, a 4-point hit leaves 4, which is below 5, and triggers creative mode.
		if (wearing(player, ModItems.CREATOR_CAPE.get()) && !player.isCreative() && ready(player, CREATIVE_READY)
				&& player.getHealth() - event.getNewDamage() < max * CREATIVE_BELOW) {
			rest(player, CREATIVE_READY, CREATIVE_COOLDOWN);
			// The damage is capped so at least 1 health remains. At 8 health it is capped at 7; at
			// 1 health or less it becomes 0.
			event.setNewDamage(Math.min(event.getNewDamage(), Math.max(0.0F, player.getHealth() - 1.0F)));
			creative(player);
		}
	}

	/** Blinks the player away from the attacker, or backwards when there is none. */
	private static void smoke(ServerPlayer player, Entity attacker) {
		ServerLevel level = player.serverLevel();
		Vec3 from = player.position();
		Vec3 away = attacker != null ? from.subtract(attacker.position()) : player.getLookAngle().scale(-1);
		Vec3 to = GearTasks.farthestSpot(player, away, SMOKE_DISTANCE);

		level.sendParticles(ParticleTypes.LARGE_SMOKE, from.x, from.y + 1, from.z, 30, 0.4, 0.8, 0.4, 0.03);
		level.sendParticles(ParticleTypes.CRIMSON_SPORE, from.x, from.y + 1, from.z, 20, 0.5, 0.8, 0.5, 0.02);
		level.playSound(null, player.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.0F, 0.6F);

		if (to != null) {
			player.connection.teleport(to.x, to.y, to.z, player.getYRot(), player.getXRot());
			player.fallDistance = 0;
			level.sendParticles(ParticleTypes.SMOKE, to.x, to.y + 1, to.z, 20, 0.3, 0.8, 0.3, 0.02);
		}
		say(player, "entity_303_cloak.smoke", ChatFormatting.RED);
	}

	/** Grants brief invulnerability and flight, lifting the player up. */
	private static void creative(ServerPlayer player) {
		State state = state(player);
		state.creativeUntil = player.level().getGameTime() + CREATIVE_TICKS;
		// The grant is recorded only when the player could not already fly. This way endCreative
		// never takes away flight that came from somewhere else.
		if (!player.getAbilities().mayfly) {
			state.grantedFlight = true;
			player.getAbilities().mayfly = true;
		}
		player.getAbilities().flying = true;
		player.onUpdateAbilities();
		player.setDeltaMovement(player.getDeltaMovement().x, 0.5, player.getDeltaMovement().z);
		player.hurtMarked = true;

		ServerLevel level = player.serverLevel();
		level.sendParticles(GOLD, player.getX(), player.getY() + 1, player.getZ(), 40, 0.6, 1.0, 0.6, 0);
		level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1, player.getZ(), 20, 0.5, 0.8, 0.5, 0.05);
		level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.4F);
		level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0F, 1.2F);
		say(player, "creator_cape.creative", ChatFormatting.YELLOW);
	}

	/**
	 * The Null Greaves' undo: a death is cancelled and the player rewinds to the
	 * oldest snapshot taken in the current dimension.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onDeath(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// Undo runs at HIGHEST priority so it cancels the death before other death handlers act.
		// Damage that bypasses invulnerability is never undone.
		if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
				|| !wearing(player, ModItems.NULL_GREAVES.get()) || !ready(player, UNDO_READY)) return;
		State state = STATES.get(player);
		if (state == null) return;

		Snapshot back = null;
		// History is filled with addLast, so it runs oldest to newest and the first match is the
		// oldest snapshot in this dimension. At one snapshot every 5 ticks, 21 snapshots reach
		// back about 100 ticks.
		for (Snapshot snapshot : state.history) {
			if (snapshot.dimension() == player.level().dimension()) {
				back = snapshot;
				break;
			}
		}
		// With no snapshot in the current dimension the death goes ahead and the undo cooldown is
		// not spent.
		if (back == null) return;

		event.setCanceled(true);
		rest(player, UNDO_READY, UNDO_COOLDOWN);
		// The history is emptied so that a second undo has to wait for fresh snapshots.
		state.history.clear();

		ServerLevel level = player.serverLevel();
		Vec3 from = player.position();
		NullFx nfx = new NullFx(GearTasks.fx(level), level.random);
		nfx.afterimage(from, player.getYRot());
		nfx.pixels(from.add(0, 1, 0), 14, 1.8, 8);

		// The restored health is never below 30% of max. With a max of 20 and a snapshot at 2
		// health, the player comes back at 6.
		player.setHealth(Math.max(back.health(), player.getMaxHealth() * 0.3F));
		player.clearFire();
		player.removeEffect(MobEffects.WITHER);
		player.removeEffect(MobEffects.POISON);
		player.fallDistance = 0;
		player.setDeltaMovement(Vec3.ZERO);
		// The 40 ticks of invulnerableTime shield the player right after the rewind.
		player.invulnerableTime = 40;
		player.connection.teleport(back.pos().x, back.pos().y, back.pos().z, back.yRot(), back.xRot());

		nfx.streak(from.add(0, 1, 0), back.pos().add(0, 1, 0), 8);
		nfx.slit(back.pos(), 2.2F, 10);
		level.playSound(null, BlockPos.containing(from), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.2F, 0.6F);
		level.playSound(null, player.blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.2F, 0.5F);
		say(player, "null_greaves.undo", ChatFormatting.WHITE);
	}

	/**
	 * Hidden players cannot be targeted, and the Herobrine Scarf keeps undead
	 * that the player has not hurt from targeting them. Bosses are exempt.
	 */
	@SubscribeEvent
	public static void onChangeTarget(LivingChangeTargetEvent event) {
		// Only server players are protected here, and bosses are never blocked.
		if (!(event.getNewAboutToBeSetTarget() instanceof ServerPlayer player)
				|| event.getEntity() instanceof AbstractLegendBoss) return;
		LivingEntity mob = event.getEntity();
		State state = STATES.get(player);
		if (state != null && state.hidden) {
			event.setCanceled(true);
			return;
		}
		// An undead that the player hurt most recently may still target them, and Dread Skeletons
		// always may.
		if (mob.getType().is(EntityTypeTags.UNDEAD) && mob.getLastHurtByMob() != player
				&& wearing(player, ModItems.HEROBRINE_SCARF.get()) && !(mob instanceof DreadSkeletonEntity)) {
			event.setCanceled(true);
		}
	}
}
