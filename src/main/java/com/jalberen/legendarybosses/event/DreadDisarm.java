package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.rank.Counters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Naeus's disarm: tears a stack-1 item out of the player's main hand. It
 * flies off as a glowing, invulnerable item only the owner can pick up,
 * and is given back after {@link #RETURN_TICKS} ticks, or as a saved copy
 * if the item gets destroyed earlier.
 *
 * <p>Pending returns live in a plain list, not saved data; on logout and
 * server stop they are handed back right away.</p>
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class DreadDisarm {

	/** 6 seconds until the item returns. */
	public static final int RETURN_TICKS = 120;

	private DreadDisarm() {
	}

	/**
	 * slot is the hotbar index at disarm time, copy is the backup for a destroyed item, and
	 * returnAt is a game time of the player's level.
	 */
	private record Pending(ItemEntity item, UUID owner, int slot, ItemStack copy, long returnAt) {
	}

	private static final List<Pending> PENDING = new ArrayList<>();

	/**
	 * Whether {@code player} may be disarmed at all: a stack-1 item in the
	 * main hand, a living survival player and the feature switched on.
	 */
	public static boolean canDisarm(final ServerPlayer player) {
		final ItemStack held = player.getMainHandItem();

		return LBConfig.NAEUS_DISARMS.get()
				&& !held.isEmpty()
				&& held.getMaxStackSize() == 1
				&& player.isAlive()
				&& !player.isCreative()
				&& !player.isSpectator();
	}

	/**
	 * Tears {@code player}'s main-hand item out. Returns whether
	 * anything happened (a halo-bearer cannot be disarmed).
	 */
	public static boolean disarm(final ServerPlayer player, final LivingEntity by) {
		if (!canDisarm(player))
			return false;

		if (Counters.halo(player)) {
			Counters.show(player, "halo", ChatFormatting.WHITE);
			return false;
		}

		final ServerLevel level = player.serverLevel();
		final ItemStack stack = player.getMainHandItem();
		// Read before the hand is emptied.
		final int slot = player.getInventory().selected;

		player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

		// thrown away from the attacker with a random sideways spread
		Vec3 away = player.position().subtract(by.position());
		away = new Vec3(away.x, 0.0D, away.z);
		// If both stand at the same horizontal spot (squared distance under 1.0E-4), the throw
		// goes opposite the player's look direction.
		away = away.lengthSqr() < 1.0E-4D ? player.getLookAngle().scale(-1.0D) : away.normalize();

		// Perpendicular to the throw, scaled by a random factor in [-0.3, 0.3).
		final Vec3 side = new Vec3(-away.z, 0.0D, away.x).scale((level.random.nextDouble() - 0.5D) * 0.6D);
		// The entity gets its own copy, and a second copy is kept in Pending as the backup.
		final ItemEntity item = new ItemEntity(level,
				player.getX(),
				player.getEyeY() - 0.3D,
				player.getZ(),
				stack.copy());

		item.setDeltaMovement(away.x * 0.35D + side.x, 0.5D, away.z * 0.35D + side.z);
		item.setPickUpDelay(15); // 0.75s until the owner may touch it again
		item.setTarget(player.getUUID());
		item.setInvulnerable(true);
		item.setGlowingTag(true); // visible through walls
		item.setUnlimitedLifetime();
		level.addFreshEntity(item);

		PENDING.add(new Pending(item, player.getUUID(), slot, stack.copy(), level.getGameTime() + RETURN_TICKS));

		level.sendParticles(ParticleTypes.CRIT, player.getX(), player.getEyeY() - 0.3D, player.getZ(), 12, 0.2D, 0.2D, 0.2D, 0.3D);
		level.playSound(null, player.blockPosition(), SoundEvents.ITEM_BREAK, SoundSource.PLAYERS, 0.6F, 1.6F);
		level.playSound(null, player.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.5F, 2.0F);
		// Shows the delay in seconds: 120 / 20 = 6.
		player.displayClientMessage(Component.translatable("message.legendarybosses.naeus.disarmed", RETURN_TICKS / 20)
				.withStyle(ChatFormatting.LIGHT_PURPLE), true);
		return true;
	}

	@SubscribeEvent
	public static void onServerTick(final ServerTickEvent.Post event) {
		if (PENDING.isEmpty())
			return;

		final MinecraftServer server = event.getServer();
		final Iterator<Pending> pending = PENDING.iterator();

		while (pending.hasNext()) {
			final Pending entry = pending.next();
			final ItemEntity item = entry.item();

			if (item.isRemoved()) {
				// destroyed (killed or fallen into the void): the saved copy
				// goes back once the owner is online; picked up or discarded:
				// nothing to return
				if (item.getRemovalReason() == Entity.RemovalReason.KILLED
						|| item.getY() < item.level().getMinBuildHeight()) {
					final ServerPlayer owner = server.getPlayerList().getPlayer(entry.owner());

					if (owner == null) // keep waiting for the owner
						continue;

					giveBack(owner, entry.copy(), entry.slot());
				}

				pending.remove();
				continue;
			}

			// Compared against the game time of the item's current level.
			if (item.level().getGameTime() < entry.returnAt())
				continue;

			final ServerPlayer owner = server.getPlayerList().getPlayer(entry.owner());

			if (owner == null) { // owner offline: the item stays where it lies
				pending.remove();
				continue;
			}

			if (!owner.isAlive()) // wait for the respawn
				continue;

			// Copied before discard, so the returned stack is the entity's current one and no
			// duplicate stays in the world.
			final ItemStack stack = item.getItem().copy();

			item.discard();
			giveBack(owner, stack, entry.slot());
			pending.remove();
		}
	}

	@SubscribeEvent
	public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof final ServerPlayer player)
			returnAllOf(player);
	}

	@SubscribeEvent
	public static void onServerStopping(final ServerStoppingEvent event) {
		// Only online owners get their items back here. Entries of offline owners are cleared and
		// their item entities stay in the world.
		for (final ServerPlayer player : event.getServer().getPlayerList().getPlayers())
			returnAllOf(player);

		PENDING.clear();
	}

	private static void returnAllOf(final ServerPlayer player) {
		final Iterator<Pending> pending = PENDING.iterator();

		while (pending.hasNext()) {
			final Pending entry = pending.next();

			if (!entry.owner().equals(player.getUUID()))
				continue;

			// An item entity removed by pickup or destruction is not returned on this path, and
			// the saved copy is not used.
			if (!entry.item().isRemoved()) {
				final ItemStack stack = entry.item().getItem().copy();

				entry.item().discard();
				giveBack(player, stack, entry.slot());
			}

			pending.remove();
		}
	}

	// back into the old slot if it is free, else into the inventory, else
	// dropped at the owner's feet
	private static void giveBack(final ServerPlayer owner, final ItemStack stack, final int slot) {
		// An empty stack gives no item, particles or message.
		if (stack.isEmpty())
			return;

		final Inventory inventory = owner.getInventory();

		// slot is the hotbar index taken at disarm and receives the whole stack.
		if (inventory.getItem(slot).isEmpty())
			inventory.setItem(slot, stack); // back into the slot it was taken from
		else if (!inventory.add(stack)) {
			// inventory full: drop it for the owner only
			final ItemEntity dropped = owner.drop(stack, false);

			// drop() may return no entity, in which case nothing is re-targeted.
			if (dropped != null) {
				dropped.setTarget(owner.getUUID());
				dropped.setNoPickUpDelay();
			}
		}

		final ServerLevel level = owner.serverLevel();

		level.sendParticles(ParticleTypes.SOUL, owner.getX(), owner.getY() + 1.0D, owner.getZ(), 8, 0.3D, 0.4D, 0.3D, 0.02D);
		level.playSound(null, owner.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.8F, 0.8F);
		owner.displayClientMessage(Component.translatable("message.legendarybosses.naeus.rearmed")
				.withStyle(ChatFormatting.GRAY), true);
	}

}
