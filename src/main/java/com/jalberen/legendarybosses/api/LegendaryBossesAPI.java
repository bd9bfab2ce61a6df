package com.jalberen.legendarybosses.api;

import com.jalberen.legendarybosses.inventory.LegendSlot;
import com.jalberen.legendarybosses.rank.LegendRank;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Public API: register Legends, ranked items and Legend-slot items, and query
 * ranks. Entity types and items are passed as suppliers and resolved lazily.
 */
public final class LegendaryBossesAPI {

    public static final int API_VERSION = 1;
    /** Highest built-in Legend rank. */
    public static final int BUILT_IN_TOP_RANK = 6;

    private record Entry<T>(Supplier<? extends T> key, LegendProfile profile) {}

    private static final List<Entry<EntityType<?>>> LEGENDS = new ArrayList<>();
    private static final List<Supplier<? extends Item>> RANKED_ITEMS = new ArrayList<>();
    /**
     * Parallel to RANKED_ITEMS: index i holds the rank of RANKED_ITEMS entry i. Both lists grow
     * together.
     */
    private static final List<Integer> RANKED_ITEM_RANKS = new ArrayList<>();
    private static final List<Supplier<? extends Item>> SLOT_ITEMS = new ArrayList<>();

    /**
     * A null cache means it is rebuilt on the next lookup. Each register method clears its own
     * cache.
     */
    @Nullable private static Map<EntityType<?>, LegendProfile> legendCache;
    @Nullable private static Map<Item, Integer> rankCache;
    /** Identity map used as a SET - carries no rank. */
    @Nullable private static Map<Item, Boolean> slotCache;

    private static int topRank = BUILT_IN_TOP_RANK;

    private LegendaryBossesAPI() {}

    /** Register a Legend. */
    public static synchronized void registerLegend(Supplier<? extends EntityType<?>> type,
                                                   LegendProfile profile) {
        LEGENDS.add(new Entry<>(type, profile));
        // topRank only ever grows; no registration lowers it.
        topRank = Math.max(topRank, profile.rank());
        legendCache = null;
    }

    /**
     * Give an item a Legend rank (at least 1). A rank above the current top
     * rank raises {@link #topRank()}.
     */
    public static synchronized void registerRankedItem(Supplier<? extends Item> item, int rank) {
        // Rank 0 is reserved for unranked items, since registeredItemRank returns 0 for anything
        // unregistered.
        if (rank < 1) throw new IllegalArgumentException("Item rank must be at least 1: " + rank);
        RANKED_ITEMS.add(item);
        RANKED_ITEM_RANKS.add(rank);
        topRank = Math.max(topRank, rank);
        rankCache = null;
    }

    /** Let an item occupy the Legend slot (see LegendSlot). */
    public static synchronized void allowInLegendSlot(Supplier<? extends Item> item) {
        SLOT_ITEMS.add(item);
        slotCache = null;
    }

    /** The Legend profile registered for this type; null for ordinary mobs. */
    @Nullable
    public static LegendProfile profile(EntityType<?> type) {
        Map<EntityType<?>, LegendProfile> cache = legendCache;
        if (cache == null) {
            synchronized (LegendaryBossesAPI.class) {
                cache = new IdentityHashMap<>();
                // Suppliers are resolved here, on the first lookup after a registration. If one
                // type is registered twice, put keeps the last profile, while registeredLegendKey
                // and registeredProfile return the first.
                for (Entry<EntityType<?>> e : LEGENDS) cache.put(e.key().get(), e.profile());
                legendCache = cache;
            }
        }
        return cache.get(type);
    }

    @Nullable
    public static LegendProfile profile(Entity entity) {
        // With no Legends registered this returns null without building the cache.
        return LEGENDS.isEmpty() ? null : profile(entity.getType());
    }

    /** @return max registered rank for this item (see
     *          {@link #registerRankedItem}); 0 for everything else. */
    public static int registeredItemRank(Item item) {
        // Returns 0 without building a cache when nothing is registered.
        if (RANKED_ITEMS.isEmpty()) return 0;
        Map<Item, Integer> cache = rankCache;
        if (cache == null) {
            synchronized (LegendaryBossesAPI.class) {
                cache = new IdentityHashMap<>();
                for (int i = 0; i < RANKED_ITEMS.size(); i++) {
                    // Duplicate registrations keep the highest rank. An item registered at 2 and
                    // at 5 reports 5.
                    cache.merge(RANKED_ITEMS.get(i).get(), RANKED_ITEM_RANKS.get(i), Math::max);
                }
                rankCache = cache;
            }
        }
        return cache.getOrDefault(item, 0);
    }

    /** Membership test for the Legend slot, cached by item identity. */
    public static boolean legendSlotAccepts(Item item) {
        if (SLOT_ITEMS.isEmpty()) return false;
        Map<Item, Boolean> cache = slotCache;
        if (cache == null) {
            synchronized (LegendaryBossesAPI.class) {
                cache = new IdentityHashMap<>();
                // The value is only a marker. Registering the same item twice collapses to one
                // key.
                for (Supplier<? extends Item> slotItem : SLOT_ITEMS) cache.put(slotItem.get(), Boolean.TRUE);
                slotCache = cache;
            }
        }
        return cache.containsKey(item);
    }

    /** Highest Legend rank in play: {@link #BUILT_IN_TOP_RANK} until an add-on registers higher. */
    public static int topRank() { return topRank; }

    /** The lang key of the first registered Legend at {@code rank} ("" if
     *  unregistered). */
    public static String registeredLegendKey(int rank) {
        // Linear scan in registration order; the first Legend at this rank wins.
        for (Entry<EntityType<?>> e : LEGENDS) {
            if (e.profile().rank() == rank) return e.key().get().getDescriptionId();
        }
        return "";
    }

    /** The profile of the first registered Legend at {@code rank}; null when
     *  nothing is registered there. */
    @Nullable
    public static LegendProfile registeredProfile(int rank) {
        for (Entry<EntityType<?>> e : LEGENDS) {
            if (e.profile().rank() == rank) return e.profile();
        }
        return null;
    }

    // --- Rank helpers - delegates to LegendRank. ---

    public static int legendRank(Entity entity) { return LegendRank.of(entity); }

    public static int attackRank(Player player) { return LegendRank.attackRank(player); }
    public static int defenseRank(Player player) { return LegendRank.defenseRank(player); }

    /** The item in the player's Legend slot (see LegendSlot). */
    public static ItemStack legendSlotItem(Player player) { return LegendSlot.get(player); }
}
