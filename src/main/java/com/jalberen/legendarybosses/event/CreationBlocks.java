package com.jalberen.legendarybosses.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Persistent registry of blocks placed by bosses. While registered, a
 * block is protected from explosions and pistons, and breaking it puts
 * the original state back; once its timer runs out the original state is
 * restored as well.
 *
 * <p>Entries persist across server restarts via the level's
 * {@link SavedData}; loaded entries are due for restoring right away.</p>
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class CreationBlocks extends SavedData {

	/**
	 * original is what gets put back, placed is what restore() checks to see if the block is
	 * untouched, restoreAt is in level game ticks, and owner selects entries for the per-boss
	 * restores.
	 */
	private record Entry(BlockState original, BlockState placed, long restoreAt, UUID owner) {
	}

	private static final String NAME = "legendarybosses_creation";

	/** {@code setBlock} flags: client sync + suppressed neighbor updates. */
	private static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

	/** Per-level registry cap keeping a rogue boss from flooding the world. */
	private static final int MAX_PER_LEVEL = 20_000;

	/**
	 * Insertion order is kept, so restoreSome() takes the oldest registrations first. Keys are
	 * stored immutable, so a later mutation of a caller's position cannot corrupt the map.
	 */
	private final Map<BlockPos, Entry> entries = new LinkedHashMap<>();

	/**
	 * Returns this level's registry (created and loaded on first access).
	 */
	public static CreationBlocks get(final ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(
				new SavedData.Factory<>(CreationBlocks::new, CreationBlocks::load, null), NAME);
	}

	/**
	 * Registers (or refreshes) a construction block. A re-registration
	 * keeps the later of both expiry times and never overwrites the
	 * remembered original.
	 *
	 * @return {@code false} when the position holds something the boss
	 *    must not touch
	 */
	public static boolean place(final ServerLevel level,
								final BlockPos pos,
								final BlockState state,
								final int duration,
								final UUID owner,
								final boolean replaceSolid,
								final boolean ignoreEntities) {
		final CreationBlocks registry = get(level);

		// The cap is checked before the existing-entry lookup, so at 20,000 entries even a refresh
		// of a registered position is refused.
		if (registry.entries.size() >= MAX_PER_LEVEL || !level.isLoaded(pos) || level.isOutsideBuildHeight(pos))
			return false;

		final BlockPos immutable = pos.immutable();
		final Entry existing = registry.entries.get(immutable);
		final BlockState current = level.getBlockState(pos);

		if (existing != null) {
			// A refresh keeps the first remembered original, so a later restore returns the state
			// from before the first registration.
			level.setBlock(pos, state, FLAGS); // silent repair
			registry.entries.put(immutable, new Entry(existing.original,
					state,
					Math.max(existing.restoreAt, level.getGameTime() + duration),
					existing.owner));
			registry.setDirty();
			return true;
		}

		// These checks only apply to new registrations; refreshes above skip them.
		if (current.hasBlockEntity()
				|| !current.getFluidState().isEmpty()
				|| current.getDestroySpeed(level, pos) < 0.0F)
			return false; // never overwrite containers, waterlogged or indestructible blocks

		// terrain construction needs an empty spot (air or vegetation),
		// force projection may also rewrite solids
		if (!replaceSolid && !current.isAir() && !current.canBeReplaced())
			return false;

		// Only checked when a non-air block is being rewritten.
		if (replaceSolid && !current.isAir()) {
			// a construction block moves neither sand nor block entities
			final BlockState above = level.getBlockState(pos.above());

			if (above.getBlock() instanceof FallingBlock || above.hasBlockEntity())
				return false;
		}

		// non-terrain construction must not intersect with actors
		if (!ignoreEntities && !level.getEntitiesOfClass(
				LivingEntity.class,
				new AABB(pos),
				living -> !living.isSpectator()).isEmpty())
			return false;

		// Replaceable non-air blocks are remembered as air, so for example tall grass is not
		// regrown on restore.
		final BlockState original = current.canBeReplaced() && !current.isAir()
				? Blocks.AIR.defaultBlockState() // dropping grass or trees
				: current;

		level.setBlock(pos, state, FLAGS);
		registry.entries.put(immutable, new Entry(original, state, level.getGameTime() + duration, owner));
		registry.setDirty();
		return true;
	}

	/**
	 * The boss that registered {@code pos}, or {@code null} when the
	 * block was not created by a boss.
	 */
	@Nullable
	public static UUID owner(final ServerLevel level, final BlockPos pos) {
		final Entry entry = get(level).entries.get(pos);
		return entry == null ? null : entry.owner;
	}

	/**
	 * Whether {@code pos} is a registered (and thus protected) boss
	 * construction block.
	 */
	public static boolean isCreated(final ServerLevel level, final BlockPos pos) {
		return get(level).entries.containsKey(pos);
	}

	/**
	 * Restores all of {@code owner}'s loaded construction blocks.
	 */
	public static void restoreAll(final ServerLevel level, final UUID owner) {
		final CreationBlocks registry = get(level);
		final Iterator<Map.Entry<BlockPos, Entry>> it = registry.entries.entrySet().iterator();

		while (it.hasNext()) {
			final Map.Entry<BlockPos, Entry> entry = it.next();

			// Positions in unloaded chunks are skipped and stay registered; tick() restores them
			// once loaded and due.
			if (entry.getValue().owner.equals(owner) && level.isLoaded(entry.getKey())) {
				restore(level, entry.getKey(), entry.getValue());
				it.remove();
				registry.setDirty();
			}
		}
	}

	/**
	 * Restores the given registered positions into their remembered
	 * original state.
	 */
	public static void restore(final ServerLevel level, final Iterable<BlockPos> positions) {
		final CreationBlocks registry = get(level);

		for (final BlockPos pos : positions) {
			final Entry entry = registry.entries.get(pos);

			// Positions that are unregistered or not loaded are skipped without error.
			if (entry != null && level.isLoaded(pos)) {
				restore(level, pos, entry);
				registry.entries.remove(pos);
				registry.setDirty();
			}
		}
	}

	/**
	 * A restored construction block: its position and the block that had
	 * been placed there.
	 */
	public record Taken(BlockPos pos, BlockState state) {
	}

	/**
	 * Restores up to {@code max} of {@code owner}'s loaded construction
	 * blocks and returns them (see {@link Taken}).
	 */
	public static List<Taken> restoreSome(final ServerLevel level, final UUID owner, final int max) {
		final CreationBlocks registry = get(level);
		final List<Taken> taken = new ArrayList<>();
		final Iterator<Map.Entry<BlockPos, Entry>> it = registry.entries.entrySet().iterator();

		// A max of zero or less returns an empty list without touching anything.
		while (it.hasNext()
				&& taken.size() < max) {
			final Map.Entry<BlockPos, Entry> entry = it.next();

			if (entry.getValue().owner.equals(owner) && level.isLoaded(entry.getKey())) {
				restore(level, entry.getKey(), entry.getValue());
				// Taken carries the placed boss block, not the original that was put back.
				taken.add(new Taken(entry.getKey(), entry.getValue().placed));
				it.remove();
				registry.setDirty();
			}
		}

		return taken;
	}

	/**
	 * Only changes the world; callers remove the entry and mark the registry dirty. If the
	 * position was changed to another block, the entry is still dropped and the block is left as
	 * it is.
	 */
	private static void restore(final ServerLevel level, final BlockPos pos, final Entry entry) {
		final BlockState current = level.getBlockState(pos);

		// only overwrite if it is untouched by then: somebody might have
		// placed their own block meanwhile (loot area, player build)
		if (current.is(entry.placed.getBlock()) || current.isAir()) {
			level.setBlock(pos, entry.original, FLAGS);

			// entities caught inside the returned block are lifted on top of it
			if (!entry.original.isAir())
				for (final LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, new AABB(pos)))
					victim.teleportTo(victim.getX(), pos.getY() + 1.0D, victim.getZ());
		}
	}

	private void tick(final ServerLevel level) {
		if (this.entries.isEmpty())
			return;

		final long now = level.getGameTime();
		final Iterator<Map.Entry<BlockPos, Entry>> it = this.entries.entrySet().iterator();

		while (it.hasNext()) {
			final Map.Entry<BlockPos, Entry> entry = it.next();

			// Entries loaded from disk have restoreAt of at most zero, so they are restored on the
			// first tick their chunk is loaded.
			if (now >= entry.getValue().restoreAt && level.isLoaded(entry.getKey())) {
				restore(level, entry.getKey(), entry.getValue());
				it.remove();
				this.setDirty();
			}
		}
	}

	@SubscribeEvent
	public static void onLevelTick(final LevelTickEvent.Post event) {
		if (event.getLevel() instanceof ServerLevel level)
			get(level).tick(level);
	}

	/**
	 * Breaking a construction block drops nothing and puts the original
	 * state back.
	 */
	@SubscribeEvent
	public static void onBreak(final BlockEvent.BreakEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level))
			return;

		final CreationBlocks registry = get(level);
		// Removing first means the position is no longer protected. Cancelling stops the normal
		// break and its drops, so the break particles are sent by hand.
		final Entry entry = registry.entries.remove(event.getPos());

		if (entry == null)
			return;

		registry.setDirty();
		event.setCanceled(true);
		level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, event.getPos(), Block.getId(event.getState()));
		// Unlike restore(), this skips the untouched check and uses full neighbour updates.
		level.setBlock(event.getPos(), entry.original, Block.UPDATE_ALL); // back to the original state
	}

	/**
	 * Explosions never go through {@link BlockEvent.BreakEvent}.
	 */
	@SubscribeEvent
	public static void onExplosion(final ExplosionEvent.Detonate event) {
		if (event.getLevel() instanceof ServerLevel level) {
			final CreationBlocks registry = get(level);

			if (!registry.entries.isEmpty())
				event.getAffectedBlocks().removeIf(registry.entries::containsKey);
		}
	}

	/**
	 * Registered blocks can be neither pushed nor destroyed by pistons.
	 */
	@SubscribeEvent
	public static void onPiston(final PistonEvent.Pre event) {
		if (!(event.getLevel() instanceof ServerLevel level) || event.getStructureHelper() == null)
			return;

		final CreationBlocks registry = get(level);

		if (registry.entries.isEmpty())
			return;

		final PistonStructureResolver helper = event.getStructureHelper();

		// When resolve() fails, no lists are checked and the event is left alone.
		if (helper.resolve()) {
			for (final BlockPos pos : helper.getToPush())
				if (registry.entries.containsKey(pos)) {
					event.setCanceled(true);
					return;
				}

			for (final BlockPos pos : helper.getToDestroy())
				if (registry.entries.containsKey(pos)) {
					event.setCanceled(true);
					return;
				}
		}
	}

	/**
	 * On shutdown every loaded construction block is rolled back
	 * immediately, even with unexpired timers.
	 */
	@SubscribeEvent
	public static void onServerStopping(final ServerStoppingEvent event) {
		for (final ServerLevel level : event.getServer().getAllLevels()) {
			final CreationBlocks registry = get(level);
			final Iterator<Map.Entry<BlockPos, Entry>> it = registry.entries.entrySet().iterator();

			while (it.hasNext()) {
				final Map.Entry<BlockPos, Entry> entry = it.next();

				// Entries in unloaded chunks stay saved and are due at once on the next load.
				if (level.isLoaded(entry.getKey())) {
					restore(level, entry.getKey(), entry.getValue());
					it.remove();
					registry.setDirty();
				}
			}
		}
	}

	@Override
	public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
		final ListTag list = new ListTag();

		for (final Map.Entry<BlockPos, Entry> entry : this.entries.entrySet()) {
			final CompoundTag element = new CompoundTag();

			// These keys must match the ones read in load().
			element.put("Pos", NbtUtils.writeBlockPos(entry.getKey()));
			element.put("Original", NbtUtils.writeBlockState(entry.getValue().original));
			element.put("Placed", NbtUtils.writeBlockState(entry.getValue().placed));
			element.putLong("RestoreAt", entry.getValue().restoreAt);
			element.putUUID("Owner", entry.getValue().owner);

			list.add(element);
		}

		tag.put("Entries", list);
		return tag;
	}

	private static CreationBlocks load(final CompoundTag tag, final HolderLookup.Provider registries) {
		final CreationBlocks registry = new CreationBlocks();
		// Block states are read through the built-in block registry, not through the passed
		// registries.
		final HolderLookup.RegistryLookup<Block> blocks = BuiltInRegistries.BLOCK.asLookup();
		final ListTag list = tag.getList("Entries", Tag.TAG_COMPOUND);

		for (int i = 0; i < list.size(); i++) {
			final CompoundTag element = list.getCompound(i);

			// An entry without a readable Pos throws and aborts loading of the whole registry.
			registry.entries.put(
					NbtUtils.readBlockPos(element, "Pos").orElseThrow(),
					new Entry(NbtUtils.readBlockState(blocks, element.getCompound("Original")),
							NbtUtils.readBlockState(blocks, element.getCompound("Placed")),
							// due right away: restored on the first tick once loaded
							Math.min(element.getLong("RestoreAt"), 0L),
							element.getUUID("Owner")));
		}

		return registry;
	}

}
