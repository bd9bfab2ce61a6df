/*
 * Keeps world saved data in the overworld with a six-slot kill tally per player UUID and a set of
 * players who already received the codex item. Every public entry point loads this data through
 * get, which builds it with the no-argument constructor or restores it through load. recordKill
 * increments one slot, marks the data dirty and pushes a copy of the tallies to the client. On
 * login, each rank whose slot is still zero but whose slayer advancement is done is raised to 1,
 * the book may be handed out, and the tallies are synced. save writes the tallies as int arrays
 * keyed by UUID string and the given set as a string list, and load reads both back.
 */
package com.jalberen.legendarybosses.codex;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.network.CodexPacket;
import com.jalberen.legendarybosses.network.ModNetwork;
import com.jalberen.legendarybosses.registry.ModItems;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * World saved data for the Legend Codex: per-player tallies of how many bosses of each rank have been slain, kept on
 * the server and synced to the client to be drawn on the pages. On login the tallies are seeded from the mod's
 * slayer advancements, and the codex item is handed out once per player when enabled in the config.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class LegendCodex extends SavedData {
    /**
     * Key the data is stored under in the overworld's data storage; a different key would not find
     * data already saved under this one.
     */
    private static final String NAME = "legendarybosses_codex";

    /** The advancement marking a first rank-{@code i+1} kill. */
    private static final String[] SLAYER = {
        "entity_303_slayer", "null_slayer", "naeus_slayer", "blackbone_slayer", "herobrine_slayer", "notch_slayer"
    };

    /**
     * Every array stored here has length 6, and index rank - 1 holds the kills of that rank.
     */
    private final Map<UUID, int[]> kills = new HashMap<>();
    /**
     * Persisted with the tallies, so a player who received the book keeps that status across
     * restarts.
     */
    private final Set<UUID> given = new HashSet<>();

    /**
     * Always reads the overworld's storage, so every dimension shares one instance, and later
     * calls return the same object.
     */
    private static LegendCodex get(MinecraftServer server) {
        return server.overworld()
                .getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(LegendCodex::new, LegendCodex::load, null), NAME);
    }

    /** Counts a boss kill, re-syncs the player's pages and announces the first kill of a rank. */
    public static void recordKill(ServerPlayer player, int rank) {
        // Keeps rank - 1 inside the six-slot array.
        if (rank < 1 || rank > 6) return;
        LegendCodex data = get(player.server);
        int[] counts = data.kills.computeIfAbsent(player.getUUID(), id -> new int[6]);
        // Read before the increment: a tally going from 0 to 1 triggers the message, but one going
        // from 1 to 2 does not.
        boolean first = counts[rank - 1] == 0;
        counts[rank - 1]++;
        // The array is changed in place, so without setDirty the new count would not be written to
        // disk.
        data.setDirty();
        sync(player);
        if (first) {
            // Rank 6 uses the completion message, and ranks 1 to 5 use the update message.
            player.sendSystemMessage(Component.translatable(
                            rank < 6 ? "message.legendarybosses.codex.updated" : "message.legendarybosses.codex.complete")
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /** Pushes the player's current tallies to their client. */
    public static void sync(ServerPlayer player) {
        // A player with no entry is sent a zeroed array, and the live array is cloned so that
        // later kills do not change the packet's contents.
        int[] counts = get(player.server).kills.get(player.getUUID());
        ModNetwork.sendTo(player, new CodexPacket(counts == null ? new int[6] : counts.clone()));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        LegendCodex data = get(player.server);
        for (int i = 0; i < SLAYER.length; i++) {
            // Read again on each pass because the line below may create the entry partway through
            // the loop.
            int[] counts = data.kills.get(player.getUUID());
            // Seeding only raises an empty slot to 1 and never lowers a tally; for example,
            // [0,3,0,0,0,0] with entity_303_slayer done becomes [1,3,0,0,0,0].
            if ((counts == null || counts[i] <= 0) && hasAdvancement(player, SLAYER[i])) {
                data.kills.computeIfAbsent(player.getUUID(), id -> new int[6])[i] = 1;
                data.setDirty();
            }
        }
        // Set.add returns false for a UUID already present, so the book is given once. While the
        // option is off, the UUID is not recorded, so turning it on later still gives the book.
        if (LBConfig.GIVE_CODEX.get() && data.given.add(player.getUUID())) {
            data.setDirty();
            ItemStack book = new ItemStack(ModItems.LEGEND_CODEX.get());
            // If the inventory cannot take the book, it is dropped at the player instead.
            if (!player.getInventory().add(book)) player.drop(book, false);
        }
        // Runs after seeding so the client also sees tallies derived from advancements.
        sync(player);
    }

    /**
     * An advancement the server does not know counts as not earned.
     */
    private static boolean hasAdvancement(ServerPlayer player, String id) {
        AdvancementHolder advancement =
                player.server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("legendarybosses", id));
        return advancement != null
                && player.getAdvancements().getOrStartProgress(advancement).isDone();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag players = new CompoundTag();
        for (Map.Entry<UUID, int[]> e : kills.entrySet()) {
            players.putIntArray(e.getKey().toString(), e.getValue());
        }
        tag.put("Kills", players);

        ListTag list = new ListTag();
        for (UUID id : given) list.add(StringTag.valueOf(id.toString()));
        tag.put("Given", list);
        return tag;
    }

    private static LegendCodex load(CompoundTag tag, HolderLookup.Provider registries) {
        LegendCodex data = new LegendCodex();
        CompoundTag players = tag.getCompound("Kills");
        for (String key : players.getAllKeys()) {
            int[] counts = new int[6];
            int[] saved = players.getIntArray(key);
            // Shorter saved arrays are padded with zeros and longer ones are cut; for example, a
            // 4-element array fills slots 0 to 3 and leaves 4 and 5 at zero.
            System.arraycopy(saved, 0, counts, 0, Math.min(saved.length, counts.length));
            // A key that is not a valid UUID string is skipped instead of failing the whole load.
            try {
                data.kills.put(UUID.fromString(key), counts);
            } catch (IllegalArgumentException ignored) {
            }
        }
        ListTag list = tag.getList("Given", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            try {
                data.given.add(UUID.fromString(list.getString(i)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }
}
