// Stand-in for Minecraft's server: in memory, holding its levels (the overworld at least), the
// player list, the tick count and the managers the mod asks for. tickServer posts
// ServerTickEvent.Pre, ticks each level, then posts ServerTickEvent.Post. Its world folder keeps
// what the levels save on stop (data, blocks, entities), read back by loadLevels on the next start.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final RegistryAccess registryAccess;
    private final Path worldPath;
    private final long worldSeed;
    private final boolean dedicated;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private RecipeManager recipeManager;
    private ServerAdvancementManager advancements;
    private Commands commands;
    private String singleplayerOwner;
    private int tickCount;
    private boolean running = true;

    /** A server over the given registries and world folder, with the overworld and the given other levels. */
    public MinecraftServer(RegistryAccess registryAccess, Path worldPath, long worldSeed, boolean dedicated,
                           Set<ResourceKey<Level>> otherLevels) {
        Blocks.AIR.getClass(); // the vanilla blocks are in their registry before any level reads one
        this.registryAccess = registryAccess;
        this.worldPath = worldPath;
        this.worldSeed = worldSeed;
        this.dedicated = dedicated;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        for (ResourceKey<Level> key : otherLevels) levels.putIfAbsent(key, new ServerLevel(this, key));
        this.playerList = new PlayerList(this);
    }

    /** A dedicated server with the overworld only, in a fresh temporary world folder. */
    public MinecraftServer(RegistryAccess registryAccess) { this(registryAccess, tempWorld(), 0L, true, Set.of()); }

    private static Path tempWorld() {
        try {
            return Files.createTempDirectory("world");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // --- ticking ----------------------------------------------------------------------------

    public void tickServer(BooleanSupplier hasTime) {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTime, this));
        for (ServerLevel level : levels.values()) level.tick(hasTime);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTime, this));
    }

    public int getTickCount() { return tickCount; }

    public boolean isRunning() { return running; }

    /** Saves every level (its data, blocks and entities) and marks the server stopped. */
    public void stopServer() {
        saveAllChunks();
        running = false;
    }

    public void saveAllChunks() { for (ServerLevel level : levels.values()) level.save(); }

    /** Stand-in only: each level reads back its saved blocks and entities, as a saved world's chunks load. */
    public void loadLevels() { for (ServerLevel level : levels.values()) level.load(); }

    // --- what it holds ----------------------------------------------------------------------

    public RegistryAccess registryAccess() { return registryAccess; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    /** A profile's permission level: 4 for an op, else 0. */
    public int getProfilePermissions(GameProfile profile) { return playerList.isOp(profile) ? 4 : 0; }

    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.getId()).normalize(); }

    public long getWorldSeed() { return worldSeed; }

    public boolean isDedicatedServer() { return dedicated; }

    public boolean isSingleplayer() { return !dedicated; }

    /** Stand-in only: names the integrated server's owner (none on a dedicated server). */
    public void setSingleplayerOwner(String name) { this.singleplayerOwner = name; }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerOwner != null && profile != null && singleplayerOwner.equals(profile.getName());
    }

    public RecipeManager getRecipeManager() {
        if (recipeManager == null) {
            // The data-pack recipes: data/<ns>/recipe/*.json on the class path, read on first use.
            recipeManager = new RecipeManager();
            recipeManager.loadFromClasspath(dataLoader());
        }
        return recipeManager;
    }

    public ServerAdvancementManager getAdvancements() {
        if (advancements == null) {
            // The data-pack advancements: data/<ns>/advancement/**.json on the class path, read on first use.
            advancements = new ServerAdvancementManager();
            advancements.loadAll();
        }
        return advancements;
    }

    public Commands getCommands() {
        if (commands == null) commands = new Commands();
        return commands;
    }

    private static ClassLoader dataLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : MinecraftServer.class.getClassLoader();
    }

    /** Stand-in only: the start gives the server the managers it loaded from the data files. */
    public void setRecipeManager(RecipeManager recipeManager) { this.recipeManager = recipeManager; }

    public void setAdvancements(ServerAdvancementManager advancements) { this.advancements = advancements; }

    public void setCommands(Commands commands) { this.commands = commands; }
}
