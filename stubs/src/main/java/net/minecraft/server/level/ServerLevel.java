// Stand-in for Minecraft's server level: the in-memory Level of a MinecraftServer. Its tick posts
// LevelTickEvent.Pre/Post around ticking every entity (EntityTickEvent.Pre/Post; players too, after
// the other entities), counts time and weather, tracks which players see which entity and drops removed ones;
// the client of a player who sees an entity holds a copy of it, and each player's own client player
// mirrors it (see syncClients); a dead player goes on seeing until it respawns; particles go to the
// clients in range. It saves its data, blocks, entities (not players) and structure starts to its folder
// of the world and reads the blocks, entities and starts back.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import io.netty.buffer.Unpooled;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class ServerLevel extends Level implements WorldGenLevel {
    /** Horizontal distance within which a player sees (tracks) an entity. */
    public static final double TRACKING_RANGE = 64.0;
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /** Players removed in death: they see no more of the world than it shows them, until they respawn or leave. */
    private final List<ServerPlayer> deadPlayers = new ArrayList<>();
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager = new StructureManager();
    private final ChunkGenerator generator = new ChunkGenerator(this);
    private final Map<Entity, Set<ServerPlayer>> seenBy = new IdentityHashMap<>();
    private final Map<Entity, Entity> clientCopies = new IdentityHashMap<>();
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;
    private boolean raining;
    private boolean thundering;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(folder(server, dimension).resolve("data"), server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public ServerLevel getLevel() { return this; }

    @Override
    public long getSeed() { return server.getWorldSeed(); }

    @Override
    public List<ServerPlayer> players() { return players; }

    public Entity getEntity(UUID uuid) { return entityByUuid(uuid); }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public StructureManager structureManager() { return structureManager; }

    /** Stand-in only: the generator that answers terrain heights from this level's blocks. */
    public ChunkGenerator getGenerator() { return generator; }

    public void setDayTime(long time) { this.dayTime = time; }

    /** Writes the level's saved data, its blocks, its entities and its structure starts. */
    public void save() {
        dataStorage.save();
        saveBlocks();
        saveEntities();
        ListTag starts = new ListTag();
        StructurePieceSerializationContext context = new StructurePieceSerializationContext(registryAccess());
        for (StructureStart start : structureManager.allStarts()) starts.add(start.createTag(context));
        CompoundTag tag = new CompoundTag();
        tag.put("Starts", starts);
        write("structures.dat", tag);
    }

    /** The level's folder of the world: the world's root for the overworld, dimensions/<ns>/<path> for the others. */
    private static Path folder(MinecraftServer server, ResourceKey<Level> dimension) {
        Path root = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT);
        return dimension == Level.OVERWORLD ? root
                : root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }

    /** Stand-in only: reads back the saved blocks (they replace what stands), entities and structure starts, as the game loads a saved world's chunks. */
    public void load() {
        CompoundTag blocks = read("blocks.dat");
        if (blocks != null) {
            for (long pos : List.copyOf(nonAirBlocks().keySet())) setBlock(BlockPos.of(pos), Blocks.AIR.defaultBlockState(), 2);
            List<BlockState> palette = new ArrayList<>();
            ListTag states = blocks.getList("Palette", Tag.TAG_COMPOUND);
            for (int i = 0; i < states.size(); i++) palette.add(NbtUtils.readBlockState(holderLookup(Registries.BLOCK), states.getCompound(i)));
            long[] positions = blocks.getLongArray("Positions");
            int[] indices = blocks.getIntArray("States");
            for (int i = 0; i < positions.length; i++) setBlock(BlockPos.of(positions[i]), palette.get(indices[i]), 2);
        }
        CompoundTag entities = read("entities.dat");
        if (entities != null) {
            ListTag list = entities.getList("Entities", Tag.TAG_COMPOUND);
            List<Entity> loaded = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) EntityType.create(list.getCompound(i), this).ifPresent(loaded::add);
            addLegacyChunkEntities(loaded.stream());
        }
        CompoundTag structures = read("structures.dat");
        if (structures != null) {
            ListTag starts = structures.getList("Starts", Tag.TAG_COMPOUND);
            StructurePieceSerializationContext context = new StructurePieceSerializationContext(registryAccess());
            for (int i = 0; i < starts.size(); i++) {
                StructureStart start = StructureStart.loadStaticStart(context, starts.getCompound(i), getSeed());
                if (start != null) structureManager.addStart(start);
            }
        }
    }

    /** Every block that is not air: a palette of states, and each block's packed position and index in it. */
    private void saveBlocks() {
        List<BlockState> palette = new ArrayList<>();
        Map<BlockState, Integer> index = new HashMap<>();
        long[] positions = new long[nonAirBlocks().size()];
        int[] indices = new int[positions.length];
        int i = 0;
        for (Map.Entry<Long, BlockState> e : nonAirBlocks().entrySet()) {
            positions[i] = e.getKey();
            indices[i++] = index.computeIfAbsent(e.getValue(), state -> {
                palette.add(state);
                return palette.size() - 1;
            });
        }
        ListTag states = new ListTag();
        for (BlockState state : palette) states.add(NbtUtils.writeBlockState(state));
        CompoundTag tag = new CompoundTag();
        tag.put("Palette", states);
        tag.putLongArray("Positions", positions);
        tag.putIntArray("States", indices);
        write("blocks.dat", tag);
    }

    /** Every entity but the players, each as Entity.save writes it (with its type's id). */
    private void saveEntities() {
        ListTag list = new ListTag();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof Player) continue;
            CompoundTag tag = new CompoundTag();
            if (entity.save(tag)) list.add(tag);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Entities", list);
        write("entities.dat", tag);
    }

    private CompoundTag read(String name) {
        Path file = folder(server, dimension()).resolve(name);
        if (!Files.isRegularFile(file)) return null;
        try {
            return NbtIo.readCompressed(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
    }

    private void write(String name, CompoundTag tag) {
        Path file = folder(server, dimension()).resolve(name);
        try {
            NbtIo.writeCompressed(tag, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + file, e);
        }
    }

    // --- players ----------------------------------------------------------------------------

    /** Posts EntityJoinLevelEvent; unless cancelled the player joins this level's entities and players. */
    public void addNewPlayer(ServerPlayer player) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(player, this, false)).isCanceled()) return;
        keepEntity(player);
        if (!players.contains(player)) players.add(player);
    }

    /** As the game's chunk map does, players in range see a fresh entity as soon as it is added. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        updateTracking();
        return true;
    }

    /** Entities loaded back with their chunk: each posts EntityJoinLevelEvent as loaded from disk, and joins unless cancelled. */
    public void addLegacyChunkEntities(java.util.stream.Stream<Entity> loaded) {
        loaded.forEach(entity -> {
            if (!NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, true)).isCanceled()) keepEntity(entity);
        });
    }

    public void addDuringTeleport(Entity entity) {
        if (entity instanceof ServerPlayer player) addNewPlayer(player);
        else addFreshEntity(entity);
    }

    /** Removes the player at once: out of the players and entities, unseen by everyone, seeing nothing. */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        players.remove(player);
        deadPlayers.remove(player);
        forgetEntity(player);
        untrack(player);
        for (Map.Entry<Entity, Set<ServerPlayer>> e : seenBy.entrySet()) {
            if (e.getValue().remove(player)) stopSeen(e.getKey(), player);
        }
    }

    // --- ticking ----------------------------------------------------------------------------

    public void tick(BooleanSupplier hasTime) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTime, this));
        tickWeather();
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;

        // A snapshot: entities added while ticking wait for the next tick.
        for (Entity entity : getAllEntities()) {
            if (entity.isRemoved() || entity instanceof ServerPlayer) continue;
            entity.checkDespawn();
            if (entity.isRemoved()) continue;
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) continue;
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        for (ServerPlayer player : List.copyOf(players)) {
            if (player.isRemoved() || NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(player)).isCanceled()) continue;
            player.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(player));
        }

        dropRemoved();
        updateTracking();
        syncClients();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTime, this));
    }

    private void dropRemoved() {
        for (Entity entity : new ArrayList<>(seenBy.keySet())) {
            if (entity.isRemoved()) untrack(entity);
        }
        List<Entity> gone = new ArrayList<>();
        for (Entity entity : getAllEntitiesIncludingRemoved()) if (entity.isRemoved()) gone.add(entity);
        for (Entity entity : gone) {
            forgetEntity(entity);
            if (entity instanceof ServerPlayer player && players.remove(player)
                    && player.getRemovalReason() == Entity.RemovalReason.KILLED) deadPlayers.add(player);
        }
    }

    private void untrack(Entity entity) {
        Set<ServerPlayer> watchers = seenBy.remove(entity);
        if (watchers != null) for (ServerPlayer p : watchers) stopSeen(entity, p);
    }

    /** The players that currently see (track) the entity. */
    public Collection<ServerPlayer> getPlayersTracking(Entity entity) {
        Set<ServerPlayer> watchers = seenBy.get(entity);
        return watchers == null ? List.of() : List.copyOf(watchers);
    }

    private static void startSeen(Entity entity, ServerPlayer player) {
        entity.startSeenByPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
    }

    private static void stopSeen(Entity entity, ServerPlayer player) {
        entity.stopSeenByPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, entity));
    }

    /**
     * Calls startSeenByPlayer / stopSeenByPlayer (posting PlayerEvent.StartTracking / StopTracking)
     * as players come into or leave an entity's range.
     */
    private void updateTracking() {
        List<ServerPlayer> seeing = seeing();
        for (Entity entity : getAllEntities()) {
            Set<ServerPlayer> watchers = seenBy.computeIfAbsent(entity, e -> new HashSet<>());
            for (ServerPlayer player : seeing) {
                if (player == entity) continue;
                boolean inRange = (!player.isRemoved() || deadPlayers.contains(player))
                        && Math.abs(player.getX() - entity.getX()) <= TRACKING_RANGE
                        && Math.abs(player.getZ() - entity.getZ()) <= TRACKING_RANGE;
                if (inRange && watchers.add(player)) {
                    startSeen(entity, player);
                } else if (!inRange && watchers.remove(player)) {
                    stopSeen(entity, player);
                }
            }
            for (ServerPlayer gone : new ArrayList<>(watchers)) {
                if (!seeing.contains(gone)) {
                    watchers.remove(gone);
                    stopSeen(entity, gone);
                }
            }
        }
    }

    /** The players who see the world: those in it, and the dead who have not yet respawned. */
    private List<ServerPlayer> seeing() {
        List<ServerPlayer> seeing = new ArrayList<>(players);
        seeing.addAll(deadPlayers);
        return seeing;
    }

    /**
     * Each player's own client player mirrors it (ServerPlayer.syncClient). The client of a player who sees an
     * entity holds a copy of it, as the game's entity packets make it: added with the entity's id and UUID (another
     * player as a RemotePlayer), then each tick moved and given its synched data, max health and health, and a
     * player's equipment; discarded once no player with a client sees the entity.
     */
    private void syncClients() {
        for (ServerPlayer player : players) player.syncClient();
        Set<Entity> synced = new HashSet<>();
        for (Map.Entry<Entity, Set<ServerPlayer>> e : seenBy.entrySet()) {
            Entity entity = e.getKey();
            Level client = null;
            for (ServerPlayer p : e.getValue()) {
                Player receiver = PacketDistributor.clientPlayerOf.apply(p);
                if (receiver != null && receiver.level().isClientSide() && receiver.level().dimension() == dimension()) client = receiver.level();
            }
            if (client == null || entity.isRemoved()) continue;
            Entity copy = clientCopies.get(entity);
            if (copy == null || copy.level() != client) {
                if (copy != null) copy.discard();
                copy = entity instanceof Player player ? new RemotePlayer((ClientLevel) client, player.getGameProfile())
                        : entity.getType().create(client);
                if (copy == null) continue;
                copy.setId(entity.getId());
                copy.setUUID(entity.getUUID());
                copy.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
                clientCopies.put(entity, copy);
                client.addFreshEntity(copy);
            }
            copy.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
            copy.getEntityData().assignValues(entity.getEntityData());
            if (copy instanceof LivingEntity living && entity instanceof LivingEntity source) {
                living.getAttribute(Attributes.MAX_HEALTH).setBaseValue(source.getMaxHealth());
                living.setHealth(source.getHealth());
            }
            if (copy instanceof Player player && entity instanceof Player source) {
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    ItemStack stack = source.getItemBySlot(slot);
                    if (!ItemStack.matches(stack, player.getItemBySlot(slot))) player.setItemSlot(slot, stack.copy());
                }
            }
            synced.add(entity);
        }
        clientCopies.entrySet().removeIf(e -> {
            if (synced.contains(e.getKey())) return false;
            e.getValue().discard();
            return true;
        });
    }

    // --- weather ----------------------------------------------------------------------------

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = weatherTime;
        this.thunderTime = weatherTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    private void tickWeather() {
        if (getGameRules().getBoolean(GameRules.RULE_WEATHER_CYCLE)) {
            if (clearWeatherTime > 0) {
                clearWeatherTime--;
                thunderTime = thundering ? 0 : 1;
                rainTime = raining ? 0 : 1;
                thundering = false;
                raining = false;
            } else {
                if (thunderTime > 0) {
                    if (--thunderTime == 0) thundering = !thundering;
                } else {
                    thunderTime = thundering ? 3600 + random.nextInt(12000) : 12000 + random.nextInt(168000);
                }
                if (rainTime > 0) {
                    if (--rainTime == 0) raining = !raining;
                } else {
                    rainTime = raining ? 12000 + random.nextInt(12000) : 12000 + random.nextInt(168000);
                }
            }
        }
        setThunderLevel(thunderLevel + (thundering ? 0.01F : -0.01F));
        setRainLevel(rainLevel + (raining ? 0.01F : -0.01F));
    }

    // --- particles ---------------------------------------------------------------------------

    /** Sends the particles to each player near enough; returns how many were sent them. */
    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        int n = 0;
        for (ServerPlayer player : seeing()) if (sendParticles(player, options, false, x, y, z, count, dx, dy, dz, speed)) n++;
        return n;
    }

    /**
     * True when the player is in range (32 blocks, 512 when forced); then its client gets the particles, their
     * options passed through the particle type's stream codec as the game's particle packet carries them.
     */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T options, boolean force, double x, double y, double z,
                                                             int count, double dx, double dy, double dz, double speed) {
        if (player.level() != this) return false;
        double range = force ? 512.0 : 32.0;
        if (player.distanceToSqr(x, y, z) >= range * range) return false;
        if (PacketDistributor.clientPlayerOf.apply(player) instanceof LocalPlayer client && client.level().isClientSide()) {
            client.connection.handleParticles(sent(options), x, y, z, count, dx, dy, dz, speed);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private <T extends ParticleOptions> T sent(T options) {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = ((ParticleType<T>) options.getType()).streamCodec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
        try {
            codec.encode(buf, options);
            return codec.decode(buf);
        } finally {
            buf.release();
        }
    }
}
