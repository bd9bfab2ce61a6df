package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.block.MoltenFloorBlock;
import com.jalberen.legendarybosses.registry.ModBlocks;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Un cratère de roche noire qui sort du sol autour d'un combat, colonne par colonne,
 * puis se referme en rendant les blocs d'origine.
 *
 * <ul>
 *   <li>Chaque bloc remplacé est noté dans une {@link SavedData} et rendu à la descente.</li>
 *   <li>Les blocs à entité, incassables ou créés ne sont pas touchés.</li>
 *   <li>{@link #tick} s'arrête à son budget de temps et reprend au tick suivant.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class BlackBoneCrater extends SavedData {

    /** Rayon du plancher de l'arène, en blocs. */
    public static final int FLOOR_RADIUS = 48;

    /** Rayon extérieur du cratère. */
    private static final int RIM_RADIUS = 80;

    /** Rayon où la paroi atteint sa crête. */
    private static final int CREST_RADIUS = 72;

    /** Hauteur de la crête au-dessus du plancher. */
    private static final int CREST_HEIGHT = 22;

    /** Hauteur maximale dégagée au-dessus du plancher. */
    private static final int CLEAR_HEIGHT = 30;

    /** Profondeur maximale du comblement sous le plancher. */
    private static final int FILL_DEPTH = 16;

    /** La sonde de l'accroche : rayon autour du centre et hauteur de recherche du sol. */
    private static final int SETTLE_RADIUS = 12;
    private static final int SETTLE_SPAN = 8;

    /** Vitesse de montée, en anneaux par tick. */
    private static final double RINGS_PER_TICK = 1.5;

    /** Budget de temps par tick pour la montée et la descente. */
    private static final long BUDGET_NANOS = 12_000_000L;

    /** Attente, en ticks, avant de réessayer les blocs de chunks non chargés. */
    private static final int RETRY_TICKS = 100;

    /** Intervalle, en ticks, entre deux dégagements d'entités coincées. */
    private static final int LIFT_INTERVAL = 4;

    /** Nombre de veines de magma et de pics sur le plancher. */
    private static final int SEAMS = 44;
    private static final int SPIRES = 16;

    /** Environ une colonne du plancher sur 160 porte un feu. */
    private static final int FIRE_CHANCE = 160;

    /** La garde de la crête : délai d'avertissement, intervalle des brûlures, durée et niveau. */
    private static final int RIDGE_GRACE = 30;
    private static final int RIDGE_PULSE = 20;
    private static final int RIDGE_TICKS = 40;
    private static final int RIDGE_LEVEL = 4;

    /**
     * This is the name of the saved data; under another name, saved sites are not found.
     */
    private static final String NAME = "legendarybosses_blackbone_crater";

    /** UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE : le client est prévenu, sans mise à jour de forme des voisins. */
    private static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    /** La roche du cratère, choisie par position. */
    private static final Block[] GROUND = {
            Blocks.BLACKSTONE, Blocks.BLACKSTONE, Blocks.BLACKSTONE, Blocks.POLISHED_BLACKSTONE,
            Blocks.BASALT, Blocks.COBBLED_DEEPSLATE, Blocks.DEEPSLATE,
    };

    /**
     * Built once and shared by every site.
     */
    private static final int[][] COLUMNS = columns();

    /** Toutes les colonnes du cratère, la plus proche du centre d'abord. */
    private static int[][] columns() {
        List<int[]> out = new ArrayList<>();
        for (int dx = -RIM_RADIUS; dx <= RIM_RADIUS; dx++) {
            for (int dz = -RIM_RADIUS; dz <= RIM_RADIUS; dz++) {
                if (dx * dx + dz * dz <= RIM_RADIUS * RIM_RADIUS) {
                    out.add(new int[]{dx, dz});
                }
            }
        }
        // Sorting by squared distance lets rise() stop at the first column beyond the reached
        // radius, since every later column is at least as far. The disc holds about π·80² ≈ 20,100
        // columns.
        out.sort(Comparator.comparingInt(c -> c[0] * c[0] + c[1] * c[1]));
        return out.toArray(new int[0][]);
    }

    /** Où en est un site. */
    private enum Stage {
        /** L'arène sort du sol. */
        RISING,
        /** L'arène est debout. */
        STANDING,

        /** On referme et on rend les blocs d'origine. */
        FALLING,
    }

    /** Une arène qui monte ou se défait, pour un joueur. */
    private static final class Site {
        final UUID owner;
        final BlockPos center;
        final long seed;

        Stage stage = Stage.RISING;

        /** Prochaine colonne à monter, ou prochain bloc à rendre pendant la descente. */
        int cursor;

        /** Rayon déjà atteint par la montée. */
        double reach;

        /**
         * Ticks left before fall() retries blocks in unloaded chunks.
         */
        int waitTicks;

        /** Les blocs de chunks non chargés mis de côté pendant la passe de descente en cours. */
        LongArrayList waitingAt;
        IntArrayList waitingFrom;

        /** Une entrée par bloc changé : sa position et l'index de son état d'origine dans la palette. */
        final LongArrayList changedAt = new LongArrayList();
        final IntArrayList changedFrom = new IntArrayList();
        final List<BlockState> palette = new ArrayList<>();
        final Map<BlockState, Integer> paletteIndex = new HashMap<>();

        /** Les joueurs déjà passés sur le plancher. */
        final Set<UUID> inside = new HashSet<>();

        /** Ticks passés sur la crête, par joueur. */
        final Map<UUID, Integer> onRidge = new HashMap<>();

        /** Les veines de magma, en coordonnées relatives. Recalculées depuis la graine. */
        LongOpenHashSet seams;

        /** Les pics du plancher : hauteur par colonne. */
        Map<Long, Integer> spires;

        Site(UUID owner, BlockPos center, long seed) {
            this.owner = owner;
            this.center = center;
            this.seed = seed;
        }

        /** Passe en descente : les blocs se rendent du dernier noté au premier. */
        void startFalling() {
            stage = Stage.FALLING;
            // Restoring runs from the last entry back to the first, so if a position was noted
            // more than once, its earliest noted state is the one left in place.
            cursor = changedAt.size() - 1;
            seams = null;
            spires = null;
        }

        /**
         * Un joueur venu du plancher qui s'attarde sur la crête est d'abord averti,
         * puis brûlé par impulsions.
         */
        void guardRidge(ServerLevel level) {
            double cx = center.getX() + 0.5;
            double cz = center.getZ() + 0.5;
            double floorY = center.getY() + 1;

            for (ServerPlayer player : level.players()) {
                UUID id = player.getUUID();
                double dx = player.getX() - cx;
                double dz = player.getZ() - cz;
                double dy = player.getY() - floorY;
                double r2 = dx * dx + dz * dz;

                // Beyond the rim the player is forgotten, so a new visit must cross the floor
                // again before the ridge guard applies.
                if (r2 > RIM_RADIUS * RIM_RADIUS) {
                    inside.remove(id);
                    onRidge.remove(id);
                    continue;
                }
                // Dead, creative or spectator players, and those more than 4 below or 32 above the
                // floor, have their counter reset. They stay marked as having been inside.
                if (!player.isAlive() || player.isCreative() || player.isSpectator()
                        || dy < -4 || dy > 32) {
                    onRidge.remove(id);
                    continue;
                }

                if (r2 < FLOOR_RADIUS * FLOOR_RADIUS) {
                    inside.add(id);
                    onRidge.remove(id);
                    continue;
                }

                // Sur la crête, pour qui est passé par le plancher.
                if (r2 >= (FLOOR_RADIUS + 1) * (FLOOR_RADIUS + 1) && inside.contains(id)) {
                    int t = onRidge.merge(id, 1, Integer::sum);
                    if (t < RIDGE_GRACE) {
                        // Warnings come at ticks 1, 9, 17 and 25. The first burn comes at tick 30,
                        // then at 50, 70 and so on.
                        if (t % 8 == 1) {
                            level.sendParticles(ParticleTypes.SMOKE, player.getX(),
                                    player.getY() + 0.1, player.getZ(), 6, 0.4, 0.05, 0.4, 0.02);
                            level.playSound(null, player.blockPosition(),
                                    SoundEvents.LAVA_POP, SoundSource.HOSTILE, 0.9f, 0.8f);
                        }
                        continue;
                    }
                    if ((t - RIDGE_GRACE) % RIDGE_PULSE != 0) continue;
                    level.sendParticles(ParticleTypes.LAVA, player.getX(),
                            player.getY() + 0.1, player.getZ(), 10, 0.4, 0.05, 0.4, 0.0);
                    level.sendParticles(ParticleTypes.FLAME, player.getX(),
                            player.getY() + 0.1, player.getZ(), 14, 0.35, 0.1, 0.35, 0.08);
                    level.playSound(null, player.blockPosition(),
                            SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1.0f, 0.7f);
                    Scorch.blaze(player, RIDGE_LEVEL, RIDGE_TICKS);
                } else {
                    onRidge.remove(id);
                }
            }
        }

        // --- Le relief. ----

        /** Coordonnées relatives compactées en un long. */
        private static long key(int dx, int dz) {
            // dz is masked to 32 bits so a negative value does not sign-extend over dx in the high
            // half.
            return ((long) dx << 32) | (dz & 0xffffffffL);
        }

        /** Place les veines de magma et les pics, déterminés par la graine. */
        private void plan() {
            seams = new LongOpenHashSet();
            spires = new HashMap<>();
            Random rnd = new Random(seed);
            for (int w = 0; w < SEAMS; w++) {
                // Start points lie in −48..47. A walk may leave the floor, but column() only reads
                // seams for floor columns.
                int x = rnd.nextInt(2 * FLOOR_RADIUS) - FLOOR_RADIUS;
                int z = rnd.nextInt(2 * FLOOR_RADIUS) - FLOOR_RADIUS;
                int dirx = rnd.nextBoolean() ? 1 : -1;
                int length = 9 + rnd.nextInt(14);
                for (int i = 0; i < length; i++) {
                    // Pas de veine au centre.
                    if (x * x + z * z > 6 * 6) seams.add(key(x, z));
                    x += rnd.nextInt(3) == 0 ? 0 : dirx;
                    z += rnd.nextInt(3) - 1;
                }
            }
            for (int s = 0; s < SPIRES; s++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // The spire's distance from the centre lies in [14, 42).
                double r = 14 + rnd.nextDouble() * (FLOOR_RADIUS - 20);
                int x = (int) (Math.cos(a) * r), z = (int) (Math.sin(a) * r);
                // Spires are 5 to 10 tall. Each of the four neighbours gets height/3 (1 to 3) with
                // a chance of 3 in 4, and a later spire may overwrite an earlier entry.
                int height = 5 + rnd.nextInt(6);
                spires.put(key(x, z), height);
                // Des pics plus bas autour du pic principal.
                for (int[] c : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    if (rnd.nextInt(4) > 0)
                        spires.put(key(x + c[0], z + c[1]), height / 3);
                }
            }
        }

        /** Hauteur du relief au-dessus du plancher pour une colonne. */
        private int top(int dx, int dz) {
            double r = Math.sqrt(dx * dx + dz * dz);
            if (r < FLOOR_RADIUS) return 0;

            double a = Math.atan2(dz, dx);

            // Le côté ouest est abaissé.
            double west = Mth.clamp(Math.abs(Mth.wrapDegrees(
                    Math.toDegrees(a) - 180.0)) / 70.0, 0.25, 1.0);

            // Monte jusqu'à la crête, puis retombe jusqu'au bord.
            double rising = (r - FLOOR_RADIUS) / (CREST_RADIUS - FLOOR_RADIUS);
            double falling = (RIM_RADIUS - r) / 8.0;
            double shape = Math.min(rising, falling);

            double h = shape * CREST_HEIGHT
                    + (3 * Math.sin(3 * a + seed) + 2 * Math.sin(7 * a + seed * 3.0)
                    + 1.5 * Math.sin(17 * a) + noise(dx, dz) * 1.4)
                    * Math.min(1, shape * 3);
            // The result is kept in 0..26 after the west factor is applied.
            return Mth.clamp((int) (h * west), 0, CREST_HEIGHT + 4);
        }

        /** Dans [0,1], déterminé par la colonne et la graine. */
        private double noise(int dx, int dz) {
            long h = dx * 3129871L ^ dz * 116129781L ^ seed;
            h = h * h * 42317861L + h * 11L;
            // Products may overflow and wrap. Bits 16 to 23 of the hash give 256 steps from 0 to
            // 1.
            return ((h >> 16) & 0xff) / 255.0;
        }

        /** La roche d'un bloc, déterminée par sa position. */
        private BlockState ground(int dx, int y, int dz) {
            long h = dx * 734287L ^ y * 912271L ^ dz * 438289L ^ seed;
            h = h * h * 42317861L + h * 11L;
            // >>> keeps the index non-negative. BLACKSTONE appears three times, so it is picked
            // three times as often as each other rock.
            return GROUND[(int) ((h >>> 16) % GROUND.length)].defaultBlockState();
        }

        /**
         * Pose un bloc en notant l'ancien. Les blocs à entité, incassables ou créés
         * sont laissés en place.
         */
        private void set(ServerLevel level, BlockPos pos, BlockState state) {
            if (level.isOutsideBuildHeight(pos)) return;
            BlockState current = level.getBlockState(pos);
            // Block states are shared instances, so identity compares them. An unchanged block is
            // not noted.
            if (current == state) return;
            // A negative destroy speed marks an unbreakable block.
            if (current.hasBlockEntity() || current.getDestroySpeed(level, pos) < 0.0f) return;
            if (CreationBlocks.isCreated(level, pos)) return;

            remember(pos, current);
            level.setBlock(pos, state, FLAGS);
        }

        /** Note l'état d'origine d'un bloc pour le rendre à la descente. */
        private void remember(BlockPos pos, BlockState state) {
            Integer index = paletteIndex.get(state);
            // Each distinct state is stored once, and its index never changes.
            if (index == null) {
                index = palette.size();
                palette.add(state);
                paletteIndex.put(state, index);
            }
            changedAt.add(pos.asLong());
            changedFrom.add(index);
        }

        /** Une colonne : l'air au-dessus, le pic, la surface, la roche dessous et le comblement. */
        private void column(ServerLevel level, int dx, int dz) {
            int x = center.getX() + dx, z = center.getZ() + dz;
            // A column in an unloaded chunk is skipped and nothing is noted; the cursor still
            // moves past it.
            if (!level.hasChunkAt(new BlockPos(x, center.getY(), z))) return;

            int y0 = center.getY();
            int top = top(dx, dz);
            int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            BlockState air = Blocks.AIR.defaultBlockState();

            // Veines, pics et feux n'existent que sur le plancher.
            boolean floor = dx * dx + dz * dz < FLOOR_RADIUS * FLOOR_RADIUS;
            // seams and spires are set here, since rise() plans before any column is built.
            Integer spire = floor ? spires.get(key(dx, dz)) : null;
            int standing = spire != null ? spire : 0;
            // noise is a multiple of 1/255 and noise·160 must be below 1, so only the values 0 and
            // 1/255 pass: about 2 columns in 256 outside radius 8.
            boolean fire = floor && standing == 0 && noise(dx * 7 + 3, dz * 7 - 5) * FIRE_CHANCE < 1
                    && dx * dx + dz * dz > 8 * 8;

            // L'air d'abord, du haut jusqu'au-dessus du relief.
            int over = Math.min(y0 + CLEAR_HEIGHT, Math.max(surface, y0 + top + standing));
            for (int y = over; y > y0 + top + standing; y--) {
                // Only a floor column without a spire can have fire, so y0+1 sits right on the
                // floor surface.
                boolean feu = fire && y == y0 + 1;
                set(level, pos.set(x, y, z), feu ? Blocks.FIRE.defaultBlockState() : air);
            }

            // Le pic, s'il y en a un.
            for (int s = standing; s > 0; s--) set(level, pos.set(x, y0 + top + s, z), ground(dx, s, dz));

            // La surface.
            BlockState skin;
            if (floor && seams.contains(key(dx, dz))) {
                skin = noise(dx, dz) < 0.3
                        ? Blocks.MAGMA_BLOCK.defaultBlockState()
                        : ModBlocks.MOLTEN_FLOOR.get().defaultBlockState().setValue(MoltenFloorBlock.COOLED, true);
            } else if (fire) {
                skin = Blocks.NETHERRACK.defaultBlockState();
            } else if (!floor && noise(dx * 3 + 1, dz * 3 + 1) < 0.08) {
                skin = Blocks.MAGMA_BLOCK.defaultBlockState();
            } else {
                skin = ground(dx, 0, dz);
            }
            set(level, pos.set(x, y0 + top, z), skin);

            // La roche descend jusqu'au plus bas des voisins, pour ne pas laisser de flanc creux.
            int low = top;
            for (int[] c : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                low = Math.min(low, top(dx + c[0], dz + c[1]));
            }
            // low never exceeds top, so rock reaches one block below the lowest neighbour.
            // Example: top 10 with a neighbour at 4 fills y0+9 down to y0+3.
            int bottom = y0 + Math.min(low - 1, top - 1);

            int y = y0 + top - 1;
            for (; y >= bottom; y--) set(level, pos.set(x, y, z), Blocks.BLACKSTONE.defaultBlockState());

            // Sur le plancher et au pied de la paroi, on comble les creux sous la surface.
            if (top <= 2) {
                for (int d = 0; d < FILL_DEPTH && y > level.getMinBuildHeight(); d++, y--) {
                    BlockState under = level.getBlockState(pos.set(x, y, z));
                    // On s'arrête au premier bloc solide ; air, fluides et blocs remplaçables sont comblés.
                    if (!under.isAir() && under.getFluidState().isEmpty() && !under.canBeReplaced()) break;
                    set(level, pos, Blocks.BLACKSTONE.defaultBlockState());
                }
            }

            // L'herbe sous la roche tourne en terre : on la note pour la rendre en herbe.
            if (level.getBlockState(pos.set(x, y, z)).is(Blocks.GRASS_BLOCK)) {
                // This position is not changed here. Noting it as grass lets the descent turn it
                // back to grass if it became dirt under the rock.
                remember(pos, Blocks.GRASS_BLOCK.defaultBlockState());
            }
        }

        /**
         * Monte les colonnes jusqu'au rayon atteint, dans le budget du tick. Ce qui n'a pas
         * pu être fait est repris au tick suivant.
         *
         * @param rings rayon ajouté avant de commencer.
         */
        void rise(ServerLevel level, double rings) {
            if (seams == null) plan();
            reach += rings;
            long stop = System.nanoTime() + BUDGET_NANOS;
            double reached = reach * reach;

            int done = 0;
            while (cursor < COLUMNS.length) {
                int[] c = COLUMNS[cursor];
                if (c[0] * c[0] + c[1] * c[1] > reached) break;

                // L'horloge n'est lue qu'une colonne sur seize. Budget épuisé : le rayon n'avance pas.
                if ((done & 0xf) == 0 && System.nanoTime() > stop) {
                    // The budget ran out, so the added radius is taken back. This keeps the reach
                    // from running ahead of the columns actually built.
                    reach -= rings;
                    break;
                }
                column(level, c[0], c[1]);
                // Effects play on the first column of the tick and then every 40th.
                if (done % 40 == 0) burst(level, c[0], c[1]);
                cursor++;
                done++;
            }

            if (cursor >= COLUMNS.length) {
                stage = Stage.STANDING;
                // The relief plans are dropped once every column is built.
                seams = null;
                spires = null;
            }
        }

        /** Particules et son de roche sur une colonne qui monte. */
        private void burst(ServerLevel level, int dx, int dz) {
            double x = center.getX() + dx + 0.5;
            double y = center.getY() + top(dx, dz) + 1;
            double z = center.getZ() + dz + 0.5;
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLACKSTONE.defaultBlockState()),
                    x, y, z, 6, 0.6, 0.3, 0.6, 0.15);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y, z, 2, 0.6, 0.4, 0.6, 0.02);
            if (level.random.nextInt(4) == 0) {
                level.playSound(null, x, y, z, SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 2f, 0.5f);
            }
        }

        /** Charge tous les chunks touchés, puis rend tous les blocs d'un coup. */
        boolean finish(ServerLevel level) {
            if (stage != Stage.FALLING) return false;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            LongOpenHashSet chunks = new LongOpenHashSet();
            for (int i = 0; i < changedAt.size(); i++) {
                pos.set(changedAt.getLong(i));
                if (level.isOutsideBuildHeight(pos)) continue;
                if (chunks.add(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4))) {
                    // getChunk loads the chunk. The set loads each chunk only once, so fall() can
                    // restore every block in one pass.
                    level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
                }
            }
            // Clears any retry wait left from earlier ticks.
            waitTicks = 0;
            return fall(level, true);
        }

        /**
         * Rend les blocs, du dernier noté au premier. Rend {@code true} quand tout est rendu.
         * Les blocs de chunks non chargés sont gardés et réessayés après {@link #RETRY_TICKS}.
         *
         * @param dawn sans attente ni limite de temps.
         */
        boolean fall(ServerLevel level, boolean dawn) {
            // The wait only counts down on normal ticks; a dawn pass ignores it.
            if (waitTicks > 0 && !dawn) { waitTicks--; return false; }

            long stop = System.nanoTime() + BUDGET_NANOS;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            int done = 0;

            while (cursor >= 0) {
                // L'horloge n'est lue qu'un bloc sur soixante-quatre.
                if (!dawn && (done++ & 63) == 0 && System.nanoTime() > stop) return false;
                pos.set(changedAt.getLong(cursor));
                if (level.isOutsideBuildHeight(pos)) { cursor--; continue; }
                if (level.isLoaded(pos)) {
                    BlockState original = palette.get(changedFrom.getInt(cursor));
                    BlockState current = level.getBlockState(pos);
                    // A block that has since gained a block entity is left as it is.
                    if (current != original && !current.hasBlockEntity()) {
                        level.setBlock(pos, original, FLAGS);
                    }
                } else {
                    if (waitingAt == null) { waitingAt = new LongArrayList(); waitingFrom = new IntArrayList(); }
                    waitingAt.add(pos.asLong());
                    waitingFrom.add(changedFrom.getInt(cursor));
                }
                cursor--;
            }

            if (waitingAt == null) return true;

            // Ne restent que les blocs en attente, dans leur ordre d'origine.
            changedAt.clear();
            changedFrom.clear();
            // waitingAt was filled from high indices down, so copying it backwards restores
            // ascending order. The next pass again runs from last to first.
            for (int i = waitingAt.size() - 1; i >= 0; i--) {
                changedAt.add(waitingAt.getLong(i));
                changedFrom.add(waitingFrom.getInt(i));
            }
            cursor = changedAt.size() - 1;
            waitingAt = null;
            waitingFrom = null;
            // 100 ticks, five seconds at 20 ticks per second, pass before blocks in unloaded
            // chunks are tried again. Entries already restored are dropped from the lists.
            waitTicks = RETRY_TICKS;
            return false;
        }

        /** Remonte les entités coincées dans un bloc jusqu'au premier espace libre au-dessus. */
        void lift(ServerLevel level) {
            // The search box reaches 82 blocks sideways and 38 up and down from the centre block.
            AABB box = new AABB(center).inflate(RIM_RADIUS + 2, 38, RIM_RADIUS + 2);
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> !e.isSpectator() && e.isInWall())) {
                BlockPos.MutableBlockPos pos = entity.blockPosition().mutable();
                // The search goes up to 38 blocks up, and the feet go to the first of two stacked
                // free blocks. An entity with no such gap stays in place.
                for (int i = 0; i < 38; i++) {
                    pos.move(0, 1, 0);
                    if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                            && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) {
                        entity.teleportTo(entity.getX(), pos.getY(), entity.getZ());
                        break;
                    }
                }
            }
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Owner", owner);
            tag.putLong("Center", center.asLong());
            tag.putLong("Seed", seed);
            ListTag states = new ListTag();
            for (BlockState state : palette) states.add(NbtUtils.writeBlockState(state));
            tag.put("Palette", states);
            // From holds indices into Palette in its saved order. Stage, cursor and the player
            // sets are not saved.
            tag.putLongArray("At", changedAt.toLongArray());
            tag.putIntArray("From", changedFrom.toIntArray());
            return tag;
        }
    }

    private final Map<UUID, Site> sites = new LinkedHashMap<>();

    /**
     * Fait monter une arène pour ce joueur. Refuse si le sol est trop bas ou si un autre
     * site debout est trop proche ; les sites proches en descente sont terminés d'abord.
     */
    public static boolean raise(ServerLevel level, UUID owner, BlockPos floor) {
        BlackBoneCrater data = get(level);
        floor = settle(level, floor);
        if (floor.getY() <= level.getMinBuildHeight() + 1 || level.isOutsideBuildHeight(floor)) return false;

        // Centres must be at least 168 blocks apart (2·80+8) in 3D distance.
        double near = (2 * RIM_RADIUS + 8) * (2 * RIM_RADIUS + 8);
        BlockPos at = floor;
        // A nearby falling site is restored at once and removed only if finish() restored
        // everything. Otherwise it stays, and the check below refuses.
        data.sites.values().removeIf(other -> other.stage == Stage.FALLING
                && other.center.distSqr(at) < near && other.finish(level));
        for (Site other : data.sites.values()) {
            if (other.center.distSqr(floor) < near) return false;
        }

        // The game time seeds the relief, and the first call builds up to radius 5.
        Site site = new Site(owner, floor.immutable(), level.getGameTime());
        data.sites.put(owner, site);
        site.rise(level, 5.0);
        data.setDirty();
        return true;
    }

    /** Ramène le centre à la hauteur médiane du sol alentour. */
    private static BlockPos settle(ServerLevel level, BlockPos floor) {
        IntArrayList heights = new IntArrayList();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Rings at 0, 3, 6, 9 and 12 have 1, 6, 12, 18 and 24 points: 61 samples at most.
        for (int ring = 0; ring <= SETTLE_RADIUS; ring += 3) {
            int points = ring == 0 ? 1 : ring * 2;
            for (int i = 0; i < points; i++) {
                double a = Math.PI * 2 * i / points;
                int x = floor.getX() + Mth.floor(Math.cos(a) * ring + 0.5);
                int z = floor.getZ() + Mth.floor(Math.sin(a) * ring + 0.5);
                if (!level.hasChunkAt(cursor.set(x, floor.getY(), z))) continue;

                // Le premier bloc solide sous de l'air, de haut en bas.
                boolean open = false;
                for (int y = floor.getY() + SETTLE_SPAN;
                     y >= floor.getY() - SETTLE_SPAN && y > level.getMinBuildHeight(); y--) {
                    boolean solid = !level.getBlockState(cursor.set(x, y, z))
                            .getCollisionShape(level, cursor).isEmpty();
                    if (solid && open) {
                        heights.add(y);
                        break;
                    }
                    open = !solid;
                }
            }
        }
        // With fewer than 4 samples the given position is kept. Otherwise the upper median sets
        // only Y.
        if (heights.size() < 4) return floor;
        int[] sorted = heights.toIntArray();
        Arrays.sort(sorted);
        return new BlockPos(floor.getX(), sorted[sorted.length / 2], floor.getZ());
    }

    /** Met l'arène de ce joueur en descente. */
    public static void fall(ServerLevel level, UUID owner) {
        BlackBoneCrater data = get(level);
        Site site = data.sites.get(owner);
        if (site != null && site.stage != Stage.FALLING) {
            site.startFalling();
            data.setDirty();
        }
    }

    /** L'arène de ce joueur existe-t-elle encore, même en descente. */
    public static boolean exists(ServerLevel level, UUID owner) {
        return get(level).sites.containsKey(owner);
    }

    /** Le centre du plancher, si l'arène n'est pas en descente. */
    @Nullable
    public static Vec3 center(ServerLevel level, UUID owner) {
        Site site = get(level).sites.get(owner);
        // Y + 1 is the top face of the centre block, where the floor is stood on.
        return site == null || site.stage == Stage.FALLING ? null
                : new Vec3(site.center.getX() + 0.5, site.center.getY() + 1, site.center.getZ() + 0.5);
    }

    /** Le centre du plancher de l'arène qui contient cette position, s'il y en a une. */
    @Nullable
    public static Vec3 arenaAround(ServerLevel level, Vec3 pos) {
        double reach = RIM_RADIUS + 4;
        for (Site site : get(level).sites.values()) {
            if (site.stage == Stage.FALLING) continue;
            double dx = pos.x - (site.center.getX() + 0.5);
            double dz = pos.z - (site.center.getZ() + 0.5);
            double dy = pos.y - (site.center.getY() + 1);
            // A site matches within 84 blocks sideways and from 24 below to 42 above the floor.
            if (dx * dx + dz * dz <= reach * reach && dy >= -24 && dy <= 42)
                return new Vec3(site.center.getX() + 0.5, site.center.getY() + 1, site.center.getZ() + 0.5);
        }
        return null;
    }

    public static BlackBoneCrater get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(BlackBoneCrater::new, BlackBoneCrater::load, null),
                NAME);
    }

    private static BlackBoneCrater load(CompoundTag tag, HolderLookup.Provider registries) {
        BlackBoneCrater data = new BlackBoneCrater();
        HolderLookup.RegistryLookup<Block> blocks = BuiltInRegistries.BLOCK.asLookup();
        ListTag list = tag.getList("Sites", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.getCompound(i);
            Site site = new Site(c.getUUID("Owner"), BlockPos.of(c.getLong("Center")), c.getLong("Seed"));
            ListTag states = c.getList("Palette", Tag.TAG_COMPOUND);
            for (int s = 0; s < states.size(); s++) {
                site.palette.add(NbtUtils.readBlockState(blocks, states.getCompound(s)));
            }
            site.changedAt.addElements(0, c.getLongArray("At"));
            site.changedFrom.addElements(0, c.getIntArray("From"));
            // Tout site relu est remis en descente.
            site.startFalling();
            data.sites.put(site.owner, site);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Site site : sites.values()) list.add(site.save());
        tag.put("Sites", list);
        return tag;
    }

    /** Fait avancer chaque site ; les sites entièrement rendus sont retirés à la fin du tour. */
    private void tick(ServerLevel level) {
        if (sites.isEmpty()) return;
        List<UUID> finished = null;
        for (Site site : sites.values()) {
            switch (site.stage) {
                case RISING -> {
                    site.rise(level, RINGS_PER_TICK);
                    setDirty();
                }
                case FALLING -> {
                    if (site.fall(level, false)) {
                        if (finished == null) finished = new ArrayList<>();
                        finished.add(site.owner);
                    }
                    setDirty();
                }
                case STANDING -> site.guardRidge(level);
            }

            // Entities are lifted every 4 game ticks while blocks are moving, but not while the
            // arena stands.
            if (site.stage != Stage.STANDING && level.getGameTime() % LIFT_INTERVAL == 0) site.lift(level);
        }

        // Removal waits until after the loop so the map is not changed while it is being iterated.
        if (finished != null) finished.forEach(sites::remove);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        get(level).tick(level);
    }

    /** Rend tous les blocs avant l'arrêt du serveur. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            BlackBoneCrater data = get(level);
            data.sites.values().removeIf(site -> {
                if (site.stage != Stage.FALLING) site.startFalling();
                // Unlike finish(), no chunk is loaded here. A site with blocks in unloaded chunks
                // stays saved, and load() puts it back in FALLING.
                return site.fall(level, true);
            });
            data.setDirty();
        }
    }

}
