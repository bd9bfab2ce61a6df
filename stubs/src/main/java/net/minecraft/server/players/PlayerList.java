// Stand-in for Minecraft's list of the server's connected players: join, leave, respawn, broadcast.
// A player's data is read from world/playerdata/<uuid>.dat when it joins and written there (with its
// advancements) when it leaves. An op's own client is told its permission level.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final List<Component> broadcasts = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    /** A player joins: its saved data and advancements are read, it is placed in its level (EntityJoinLevelEvent), then PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        load(player);
        player.getAdvancements().load(server.getWorldPath(net.minecraft.world.level.storage.LevelResource.PLAYER_ADVANCEMENTS_DIR)
                .resolve(player.getUUID() + ".json"), server.getAdvancements());
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.serverLevel().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player leaves: PlayerLoggedOutEvent, its data is saved, then it is taken out of its level and the list. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.getUUID());
    }

    /** A new player entity replaces the old one (after death or on return from the End); posts PlayerEvent.Clone. */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAllPlayerData) {
        ServerLevel level = old.serverLevel();
        level.removePlayerImmediately(old, Entity.RemovalReason.DISCARDED);
        ServerPlayer fresh = new ServerPlayer(server, level, old.getGameProfile());
        fresh.restoreFrom(old, keepAllPlayerData);
        players.set(players.indexOf(old), fresh);
        playersByUUID.put(fresh.getUUID(), fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !keepAllPlayerData));
        level.addNewPlayer(fresh);
        return fresh;
    }

    /** Reads the player's saved data (as saveWithoutId wrote it, persistent data included) into it, when it has any. */
    private void load(ServerPlayer player) {
        Path file = playerFile(player);
        if (!Files.isRegularFile(file)) return;
        try {
            player.load(NbtIo.readCompressed(file));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
    }

    /** Writes the player's data (saveWithoutId, persistent data included) and its advancements. */
    private void save(ServerPlayer player) {
        Path file = playerFile(player);
        try {
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + file, e);
        }
        player.getAdvancements().save();
    }

    private Path playerFile(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
    }

    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(players); }

    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /** Sends a system message to every player (action bar when overlay); the server keeps a copy. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        broadcasts.add(message);
        for (ServerPlayer player : players) player.sendSystemMessage(message, overlay);
    }

    public List<Component> getBroadcastMessages() { return Collections.unmodifiableList(broadcasts); }

    public void op(GameProfile profile) {
        ops.add(profile.getId());
        ServerPlayer player = getPlayer(profile.getId());
        if (player != null) sendPlayerPermissionLevel(player);
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
        ServerPlayer player = getPlayer(profile.getId());
        if (player != null) sendPlayerPermissionLevel(player);
    }

    /** The player's own client is told its permission level (4 for an op, else 0). */
    public void sendPlayerPermissionLevel(ServerPlayer player) {
        if (PacketDistributor.clientPlayerOf.apply(player) instanceof LocalPlayer client) {
            client.setPermissionLevel(server.getProfilePermissions(player.getGameProfile()));
        }
    }

    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }
}
