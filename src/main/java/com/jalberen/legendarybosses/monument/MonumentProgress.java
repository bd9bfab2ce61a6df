/*
 * Keeps, per world, the set of legends each player UUID has restored, and mirrors that set to the
 * player's client. Static helpers fetch the single instance from the overworld's data storage on
 * every call and read or update its map. The data is marked dirty only when a restore adds
 * something new. The client copy is sent as a bitmask after each new restore and again at every
 * login, and the map is saved to and rebuilt from NBT as lists of legend ids keyed by UUID string.
 */
package com.jalberen.legendarybosses.monument;

import com.jalberen.legendarybosses.network.ModNetwork;
import com.jalberen.legendarybosses.network.MonumentProgressPacket;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Which guardians each player has restored, persisted per world. */
@EventBusSubscriber(modid = "legendarybosses")
public final class MonumentProgress extends SavedData {

    private static final String NAME = "legendarybosses_monument";

    private final Map<UUID, Set<Legend>> restored = new HashMap<>();

    private static MonumentProgress get(MinecraftServer server) {
        // Stored in the overworld's data storage under one name, so progress is shared across
        // dimensions; the first call either creates an empty instance or loads the saved one.
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(MonumentProgress::new, MonumentProgress::load, null), NAME);
    }

    /** Legends this player has restored. Empty for one who never has. */
    public static Set<Legend> restored(ServerPlayer player) {
        Set<Legend> set = get(player.server).restored.get(player.getUUID());
        // Returns a copy, so callers can change the result without touching the stored set.
        return set == null ? EnumSet.noneOf(Legend.class) : EnumSet.copyOf(set);
    }

    public static boolean hasRestored(ServerPlayer player, Legend legend) {
        Set<Legend> set = get(player.server).restored.get(player.getUUID());
        return set != null && set.contains(legend);
    }

    /** Records a restoration and, if it is new, pushes the progress to the client. */
    public static boolean restore(ServerPlayer player, Legend legend) {
        MonumentProgress data = get(player.server);
        // EnumSet.add returns false for a legend already present, which skips both the dirty flag
        // and the packet.
        boolean added = data.restored.computeIfAbsent(player.getUUID(),
                id -> EnumSet.noneOf(Legend.class)).add(legend);
        if (added) {
            data.setDirty();
            sync(player);
        }
        return added;
    }

    public static void sync(ServerPlayer player) {
        int mask = 0;
        // Each restored legend sets the bit at its ordinal; restoring the first and third legends
        // gives 1 | 4 = 5.
        for (Legend legend : restored(player)) mask |= 1 << legend.ordinal();
        ModNetwork.sendTo(player, new MonumentProgressPacket(mask));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Sends the saved progress at login, since the client holds no copy until then.
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    // --- persistence ------------------------------------------------------------

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag players = new CompoundTag();
        for (Map.Entry<UUID, Set<Legend>> e : restored.entrySet()) {
            ListTag list = new ListTag();
            // Legends are saved by their id string rather than by ordinal, so the saved form does
            // not depend on the enum's order.
            for (Legend legend : e.getValue()) list.add(StringTag.valueOf(legend.id()));
            players.put(e.getKey().toString(), list);
        }
        tag.put("Restored", players);
        return tag;
    }

    private static MonumentProgress load(CompoundTag tag, HolderLookup.Provider registries) {
        MonumentProgress data = new MonumentProgress();
        // A missing Restored tag reads as an empty compound, so no player has any progress.
        CompoundTag players = tag.getCompound("Restored");
        for (String key : players.getAllKeys()) {
            Set<Legend> set = EnumSet.noneOf(Legend.class);
            // Each player's entry is read as a list of strings, and ids that byId does not
            // recognise are skipped.
            ListTag list = players.getList(key, Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) {
                Legend legend = Legend.byId(list.getString(i));
                if (legend != null) set.add(legend);
            }
            try {
                data.restored.put(UUID.fromString(key), set);
            } catch (IllegalArgumentException ignored) {
                // A malformed key drops only that player's entry.
            }
        }
        return data;
    }
}
