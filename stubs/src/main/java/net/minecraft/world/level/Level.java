// Stand-in for Minecraft's level: blocks in a map (air by default), entities by id and UUID, time,
// weather, explosions, clipping and the lookups the mod uses. Sounds and particles are no-ops.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    /**
     * Every dimension gets the same height range here; in Minecraft the Nether and End start at Y
     * 0 with height 256.
     */
    public static final int MIN_BUILD_HEIGHT = -64;
    public static final int BUILD_HEIGHT = 384;
    public static final int SEA_LEVEL = 63;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private DamageSources damageSources;
    private final GameRules gameRules = new GameRules();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> columnTops = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    /** Chunks that a test has unloaded (see setChunkLoaded), by packed position. */
    private final Set<Long> unloadedChunks = new HashSet<>();
    protected long gameTime;
    protected long dayTime;
    protected float rainLevel;
    protected float thunderLevel;
    protected Difficulty difficulty = Difficulty.NORMAL;
    /** The world generator's sea level: SEA_LEVEL unless the start made another world (see setSeaLevel). */
    private int seaLevel = SEA_LEVEL;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    // --- level facts ------------------------------------------------------------------------

    public ResourceKey<Level> dimension() { return dimension; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public <T> HolderLookup.RegistryLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) {
        return registryAccess.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    @Override
    public boolean isClientSide() { return isClientSide; }

    @Override
    public RandomSource getRandom() { return random; }

    @Override
    public abstract MinecraftServer getServer();

    public RecipeManager getRecipeManager() { return getServer().getRecipeManager(); }

    public GameRules getGameRules() { return gameRules; }

    public Difficulty getDifficulty() { return difficulty; }

    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }

    /**
     * Inhabited time is always 0 here, where Minecraft reads it from the chunk at pos, so regional
     * difficulty never grows with time spent in a chunk.
     */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(difficulty, dayTime, 0L, getMoonBrightness());
    }

    @Override
    public int getHeight() { return BUILD_HEIGHT; }

    @Override
    public int getMinBuildHeight() { return MIN_BUILD_HEIGHT; }

    @Override
    public int getSeaLevel() { return seaLevel; }

    /** Stand-in only: the sea level of the world type the level was made as (a flat world's lies at its bottom). */
    public void setSeaLevel(int seaLevel) { this.seaLevel = seaLevel; }

    // --- time and weather -------------------------------------------------------------------

    @Override
    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    /** Fraction of the day cycle, 0 at noon, 0.5 at midnight. */
    public float getTimeOfDay(float partialTick) {
        double d = ((dayTime % 24000L) / 24000.0 - 0.25);
        d -= Math.floor(d);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) ((d * 2.0 + e) / 3.0);
    }

    public float getMoonBrightness() {
        int phase = (int) (dayTime / 24000L % 8L + 8L) % 8;
        return new float[] {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F}[phase];
    }

    /** How dark the sky is from time and weather: 0 bright day, up to 11 at night. */
    public int getSkyDarken() {
        double light = 1.0 - (Math.cos(getTimeOfDay(1.0F) * Math.PI * 2) * 2.0 + 0.5);
        light = Math.max(0.0, Math.min(1.0, light));
        light = 1.0 - light;
        light *= 1.0 - rainLevel * 5.0F / 16.0;
        // Uses the raw thunder level, where Minecraft uses getThunderLevel (thunder times rain),
        // so thunder set with no rain still darkens the sky here.
        light *= 1.0 - thunderLevel * 5.0F / 16.0;
        return (int) ((1.0 - light) * 11.0);
    }

    /** Sky brightness factor, 1 at clear noon, lower at night and in storms. */
    public float getSkyDarken(float partialTick) { return 1.0F - getSkyDarken() / 15.0F; }

    /**
     * Computed on each call for any dimension; Minecraft reads a value refreshed each tick and
     * returns false in fixed-time dimensions.
     */
    public boolean isDay() { return getSkyDarken() < 4; }

    /**
     * partialTick is ignored; the game interpolates from the previous tick's level.
     */
    public float getRainLevel(float partialTick) { return rainLevel; }

    public void setRainLevel(float level) { this.rainLevel = Math.max(0.0F, Math.min(1.0F, level)); }

    public float getThunderLevel(float partialTick) { return thunderLevel * rainLevel; }

    public void setThunderLevel(float level) { this.thunderLevel = Math.max(0.0F, Math.min(1.0F, level)); }

    public boolean isRaining() { return rainLevel > 0.2F; }

    /**
     * No sky-light or ceiling check, so thundering can be true in any dimension here, unlike
     * Minecraft.
     */
    public boolean isThundering() { return getThunderLevel(1.0F) > 0.9F; }

    // --- blocks -----------------------------------------------------------------------------

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState state = blocks.get(pos.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Stores the state (air removes the entry). Flags are accepted as the game's; no neighbour updates happen here. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        long key = pos.asLong();
        BlockState old = blocks.get(key);
        if (old == null) old = Blocks.AIR.defaultBlockState();
        if (old == state) return false;
        if (state.isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
            columnTops.merge(ChunkPos.asLong(pos.getX(), pos.getZ()), pos.getY(), Math::max);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /** Stand-in only: every block that is not air, by packed position (BlockPos.asLong); read-only. */
    protected Map<Long, BlockState> nonAirBlocks() { return java.util.Collections.unmodifiableMap(blocks); }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }

    /** Replaces the block with air; drops come from loot tables, which the stand-in does not run. */
    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        if (getBlockState(pos).isAir()) return false;
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Stand-in only: marks a chunk unloaded (or loaded again) for {@link #isLoaded}; its entities are the caller's to remove and add back. */
    public void setChunkLoaded(ChunkPos chunk, boolean loaded) {
        if (loaded) unloadedChunks.remove(chunk.toLong()); else unloadedChunks.add(chunk.toLong());
    }

    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos) && !unloadedChunks.contains(ChunkPos.asLong(pos)); }

    /**
     * Inherits isLoaded's build-height check, so a Y out of range gives false, where Minecraft's
     * hasChunkAt looks at the chunk column only.
     */
    public boolean hasChunkAt(BlockPos pos) { return isLoaded(pos); }

    /**
     * Always true, even for chunks marked unloaded with setChunkLoaded.
     */
    public boolean hasChunksAt(BlockPos from, BlockPos to) { return true; }

    /**
     * A new chunk object on each call, so two calls never return the same instance.
     */
    public LevelChunk getChunk(int x, int z) { return new LevelChunk(this, new ChunkPos(x, z)); }

    /** One above the highest block in the column that the heightmap counts; the minimum build height when none. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        Integer top = columnTops.get(ChunkPos.asLong(x, z));
        if (top == null) return getMinBuildHeight();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = top; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(p.set(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }

    /**
     * Ignores loading: Minecraft gives an empty stream when the box touches an unloaded chunk.
     */
    public Stream<BlockState> getBlockStatesIfLoaded(AABB box) {
        List<BlockState> out = new ArrayList<>();
        for (BlockPos p : blocksIn(box)) out.add(getBlockState(p));
        return out.stream();
    }

    public boolean containsAnyLiquid(AABB box) {
        for (BlockPos p : blocksIn(box)) if (!getBlockState(p).getFluidState().isEmpty()) return true;
        return false;
    }

    /** True when no block with a collision shape overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        // Only block shapes count here; Minecraft also tests colliding entities and the world
        // border.
        for (BlockPos p : blocksIn(box)) {
            VoxelShape shape = getBlockState(p).getCollisionShape(this, p);
            for (AABB b : shape.toAabbs()) if (b.move(p).intersects(box)) return false;
        }
        return true;
    }

    public boolean noCollision(AABB box) { return noCollision(null, box); }

    private static Iterable<BlockPos> blocksIn(AABB box) {
        return BlockPos.betweenClosed((int) Math.floor(box.minX), (int) Math.floor(box.minY), (int) Math.floor(box.minZ),
                (int) Math.floor(box.maxX - 1.0E-7), (int) Math.floor(box.maxY - 1.0E-7), (int) Math.floor(box.maxZ - 1.0E-7));
    }

    /** Walks the blocks the segment crosses, in order, and stops at the first whose shape it enters. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        if (from.equals(to)) {
            Vec3 d = to.subtract(from);
            return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to));
        }
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int ex = (int) Math.floor(to.x), ey = (int) Math.floor(to.y), ez = (int) Math.floor(to.z);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1.0 - (from.x - Math.floor(from.x)) : from.x - Math.floor(from.x));
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1.0 - (from.y - Math.floor(from.y)) : from.y - Math.floor(from.y));
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1.0 - (from.z - Math.floor(from.z)) : from.z - Math.floor(from.z));
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int guard = 0; guard < 100_000; guard++) {
            // Only block shapes are tested; fluids are never hit, whatever the context's fluid
            // mode.
            BlockHitResult hit = clipBlock(context, p.set(x, y, z), from, to);
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tx > 1.0 && ty > 1.0 && tz > 1.0) break;
            if (tx < ty && tx < tz) {
                x += sx;
                tx += tdx;
            } else if (ty < tz) {
                y += sy;
                ty += tdy;
            } else {
                z += sz;
                tz += tdz;
            }
        }
        return BlockHitResult.miss(to, Direction.getNearest(-dx, -dy, -dz), BlockPos.containing(to));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return null;
        VoxelShape shape = context.getBlockShape(state, this, pos);
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB b : shape.toAabbs()) {
            AABB box = b.move(pos);
            var at = box.clip(from, to);
            if (at.isPresent()) {
                double d = at.get().distanceToSqr(from);
                if (d < bestDist) {
                    bestDist = d;
                    boolean inside = box.contains(from);
                    best = new BlockHitResult(at.get(), faceOf(box, from, at.get()), pos.immutable(), inside);
                }
            }
        }
        return best;
    }

    private static Direction faceOf(AABB box, Vec3 from, Vec3 hit) {
        double eps = 1.0E-7;
        if (Math.abs(hit.x - box.minX) < eps && from.x <= box.minX) return Direction.WEST;
        if (Math.abs(hit.x - box.maxX) < eps && from.x >= box.maxX) return Direction.EAST;
        if (Math.abs(hit.y - box.minY) < eps && from.y <= box.minY) return Direction.DOWN;
        if (Math.abs(hit.y - box.maxY) < eps && from.y >= box.maxY) return Direction.UP;
        if (Math.abs(hit.z - box.minZ) < eps && from.z <= box.minZ) return Direction.NORTH;
        if (Math.abs(hit.z - box.maxZ) < eps && from.z >= box.maxZ) return Direction.SOUTH;
        return Direction.getNearest(from.x - hit.x, from.y - hit.y, from.z - hit.z);
    }

    // --- entities ---------------------------------------------------------------------------

    /** Posts EntityJoinLevelEvent (cancellable) and keeps the entity unless it was cancelled. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved()) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) return false;
        keepEntity(entity);
        return true;
    }

    /** Stand-in only: puts the entity among this level's entities without posting anything. */
    protected void keepEntity(Entity entity) {
        if (entity.level() != this) entity.setLevel(this);
        // A duplicate UUID is not refused as in Minecraft: the new entity replaces the old in the
        // UUID map, while the old keeps its id-map entry if the ids differ.
        entities.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
    }

    /** Stand-in only: takes the entity out of this level's maps. */
    protected void forgetEntity(Entity entity) {
        entities.remove(entity.getId(), entity);
        entitiesByUuid.remove(entity.getUUID(), entity);
    }

    /** Every entity still in the level (removed ones are left out), in the order they were added. */
    public List<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (!e.isRemoved()) out.add(e);
        return out;
    }

    /** Stand-in only: every kept entity, removed ones too (the server level drops those each tick). */
    protected List<Entity> getAllEntitiesIncludingRemoved() { return new ArrayList<>(entities.values()); }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    protected Entity entityByUuid(UUID uuid) {
        Entity e = entitiesByUuid.get(uuid);
        return e == null || e.isRemoved() ? null : e;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) { return getEntitiesOfClass(clazz, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (clazz.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = clazz.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        // Parts of multipart entities are not added, unlike Minecraft, which also returns those
        // parts.
        for (Entity e : getAllEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, p -> !p.isSpectator());
    }

    public Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> filter) {
        Player best = null;
        double bestSq = -1;
        for (Player p : players()) {
            if (p.isRemoved() || filter != null && !filter.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && (bestSq < 0 || d < bestSq)) {
                bestSq = d;
                best = p;
            }
        }
        return best;
    }

    public <T extends LivingEntity> T getNearestEntity(List<? extends T> candidates, TargetingConditions conditions,
                                                       LivingEntity source, double x, double y, double z) {
        T best = null;
        double bestSq = -1;
        for (T t : candidates) {
            if (!conditions.test(source, t)) continue;
            double d = t.distanceToSqr(x, y, z);
            if (bestSq < 0 || d < bestSq) {
                bestSq = d;
                best = t;
            }
        }
        return best;
    }

    // --- explosions -------------------------------------------------------------------------

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, false, interaction);
    }

    /** Builds the explosion, lets ExplosionEvent.Start cancel it, then explodes and applies it. */
    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // Every breaking case gives DESTROY, never DESTROY_WITH_DECAY: Minecraft picks decay from
        // the mobExplosionDropDecay rule and its block and TNT counterparts, which this stub
        // lacks.
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK, TNT -> Explosion.BlockInteraction.DESTROY;
            case MOB -> (source == null ? gameRules.getBoolean(GameRules.RULE_MOBGRIEFING)
                    : net.neoforged.neoforge.event.EventHooks.canEntityGrief(this, source))
                    ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP;
        };
        Explosion explosion = new Explosion(this, source, x, y, z, radius, fire, blocks);
        if (net.neoforged.neoforge.event.EventHooks.onExplosionStart(this, explosion)) return explosion;
        explosion.explode();
        explosion.finalizeExplosion(false);
        return explosion;
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    // --- sounds, particles, effects (no-ops) ------------------------------------------------

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {}

    public void levelEvent(int type, BlockPos pos, int data) {}

    public void levelEvent(Player except, int type, BlockPos pos, int data) {}

    public void globalLevelEvent(int type, BlockPos pos, int data) {}

    public void broadcastEntityEvent(Entity entity, byte event) {}
}
