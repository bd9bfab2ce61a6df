// Stand-in for Minecraft's list of the server's connected players: join, leave, respawn, broadcast.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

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

    /** A player joins: its saved advancements are read, it is placed in its level (EntityJoinLevelEvent), then PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        player.getAdvancements().load(server.getWorldPath(net.minecraft.world.level.storage.LevelResource.PLAYER_ADVANCEMENTS_DIR)
                .resolve(player.getUUID() + ".json"), server.getAdvancements());
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.serverLevel().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player leaves: PlayerLoggedOutEvent, then it is taken out of its level and the list. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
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

    public void op(GameProfile profile) { ops.add(profile.getId()); }

    public void deop(GameProfile profile) { ops.remove(profile.getId()); }

    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }
}
