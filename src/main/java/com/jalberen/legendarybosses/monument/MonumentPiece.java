package com.jalberen.legendarybosses.monument;

import com.jalberen.legendarybosses.entity.MonumentStatueEntity;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The whole monument, built as one piece: a ruined circular wall around a paved
 * courtyard, an alcove with a {@link MonumentStatueEntity statue} for each legend
 * that has one, and standing stones outside the ring.
 */
public class MonumentPiece extends StructurePiece {

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    /** Height cleared above the floor, and the deepest the foundation fills below it. */
    private static final int FOUNDATION_DEPTH = 16;

    private final BlockPos center;

    public MonumentPiece(BlockPos center) {
        // The ±31 square matches the clip in postProcess and reaches past the standing stones at
        // radius 29.
        super(ModStructures.MONUMENT_PIECE.get(), 0, new BoundingBox(
                center.getX() - MonumentLayout.HALF_SIZE, center.getY(), center.getZ() - MonumentLayout.HALF_SIZE,
                center.getX() + MonumentLayout.HALF_SIZE, center.getY() + FOUNDATION_DEPTH, center.getZ() + MonumentLayout.HALF_SIZE));
        this.center = center;
    }

    public MonumentPiece(CompoundTag tag) {
        super(ModStructures.MONUMENT_PIECE.get(), tag);
        this.center = new BlockPos(tag.getInt("CenterX"), tag.getInt("CenterY"), tag.getInt("CenterZ"));
    }

    /** Centre of the ring, at floor level. */
    public BlockPos center() { return center; }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("CenterX", center.getX());
        tag.putInt("CenterY", center.getY());
        tag.putInt("CenterZ", center.getZ());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager,
                            ChunkGenerator generator, RandomSource random, BoundingBox box,
                            ChunkPos chunkPos, BlockPos blockPos) {
        // postProcess runs once for each chunk the piece touches. Clipping to both the chunk box
        // and the ±31 square means each call shapes only its own columns.
        int minX = Math.max(box.minX(), center.getX() - MonumentLayout.HALF_SIZE);
        int maxX = Math.min(box.maxX(), center.getX() + MonumentLayout.HALF_SIZE);
        int minZ = Math.max(box.minZ(), center.getZ() - MonumentLayout.HALF_SIZE);
        int maxZ = Math.min(box.maxZ(), center.getZ() + MonumentLayout.HALF_SIZE);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                column(level, box, x, z);
            }
        }

        // One statue per legend that has an alcove.
        for (Legend legend : Legend.values()) {
            Vec3 at = MonumentLayout.statuePos(center, legend);
            // A statue spawns only in the call whose box holds its position, so each statue is
            // added once even though postProcess runs per chunk.
            if (!legend.hasAlcove() || !box.isInside(BlockPos.containing(at))) continue;
            MonumentStatueEntity statue = ModEntityTypes.MONUMENT_STATUE.get().create(level.getLevel());
            if (statue == null) continue;
            statue.setup(legend, center);
            statue.moveTo(at.x, at.y, at.z, MonumentLayout.yawToward(center, at), 0f);
            level.addFreshEntity(statue);
        }
    }

    // --- terrain shaping --------------------------------------------------------

    /** What sits over one column of ground. */
    private void column(WorldGenLevel level, BoundingBox box, int x, int z) {
        int dx = x - center.getX();
        int dz = z - center.getZ();
        double r = Math.sqrt(dx * dx + dz * dz);
        // The angle is measured in the horizontal plane with atan2(dz, dx), so 90° points toward
        // +Z. That is the side with the gate and the entrance road.
        double angle = Math.toDegrees(Math.atan2(dz, dx));
        int y0 = center.getY();
        Legend alcove = alcoveAt(dx, dz);

        // Inside the ring and in the alcoves: clear above the floor, lay the floor,
        // and fill the ground beneath it.
        if (r < 23.5 || alcove != null) {
            for (int y = y0 + 1; y <= y0 + FOUNDATION_DEPTH; y++) {
                set(level, box, x, y, z, AIR);
            }
            set(level, box, x, y0, z, floorBlock(x, z, r, angle, alcove));
            // Near the rim and in the alcoves the fill may show, so it is weathered brick.
            foundation(level, box, x, y0 - 1, z, r > 19 || alcove != null);
        }

        // Alcoves take priority over the wall, so the ring is broken wherever an alcove cuts
        // through it.
        if (alcove != null) {
            alcoveColumn(level, box, x, z, dx, dz, alcove);
        } else if (r >= 20.5 && r < 23.5) {
            wallColumn(level, box, x, z, angle);
        } else if (r >= 23.5) {
            outside(level, box, x, z, dx, dz, r, angle);
        }
    }

    /** Which legend's alcove this column belongs to, or {@code null}. */
    @Nullable
    private static Legend alcoveAt(int dx, int dz) {
        for (Legend legend : Legend.values()) {
            if (!legend.hasAlcove()) continue;
            double a = Math.toRadians(legend.angle());
            // u is the distance along the legend's direction and v is the sideways offset. An
            // alcove spans u 20.5 to 28.5 and |v| ≤ 3.5, which straddles the wall. If alcoves
            // overlap, the first legend in enum order wins.
            double u = dx * Math.cos(a) + dz * Math.sin(a);
            double v = -dx * Math.sin(a) + dz * Math.cos(a);
            if (u >= 20.5 && u <= 28.5 && Math.abs(v) <= 3.5) return legend;
        }
        return null;
    }

    /**
     * Floor inside the ring: a chiselled centre, polished rings, a stone-brick apron
     * along the wall, polished roads to the entrance and to each alcove, and
     * weathered brick everywhere else.
     */
    private BlockState floorBlock(int x, int z, double r, double angle, @Nullable Legend alcove) {
        if (alcove != null) return Blocks.POLISHED_ANDESITE.defaultBlockState();
        if (r < 2.5) return Blocks.CHISELED_STONE_BRICKS.defaultBlockState(); // the centre stone
        // Polished rings.
        if (r < 3.5 || (r >= 9 && r < 10) || (r >= 16 && r < 17)) {
            return Blocks.POLISHED_ANDESITE.defaultBlockState();
        }
        if (r >= 20.5) return Blocks.STONE_BRICKS.defaultBlockState(); // the apron along the wall
        // The roads: the entrance road, and one road per alcove.
        if (onSpoke(r, angle, MonumentLayout.ENTRANCE_ANGLE)) return Blocks.POLISHED_ANDESITE.defaultBlockState();
        for (Legend legend : Legend.values()) {
            if (legend.hasAlcove() && onSpoke(r, angle, legend.angle())) {
                return Blocks.POLISHED_ANDESITE.defaultBlockState();
            }
        }
        return weathered(x, center.getY(), z, 0);
    }

    /** True within a block of the ray from the centre at angle {@code spoke}. */
    private static boolean onSpoke(double r, double angle, double spoke) {
        // wrapDegrees keeps the difference within -180 to 180. cos > 0 keeps only the ray's own
        // half, and r·sin is the perpendicular distance. For example, r=10 and a 5° difference
        // give 0.87, which is on the spoke.
        double diff = Math.toRadians(Mth.wrapDegrees(angle - spoke));
        return Math.cos(diff) > 0 && Math.abs(r * Math.sin(diff)) < 1.0;
    }

    /**
     * Stone for a position, chosen by hash. {@code moss} shifts plain and cracked
     * brick toward mossy brick.
     */
    private BlockState weathered(int x, int y, int z, double moss) {
        double h = hash(x, y, z, 1);
        // moss lowers only the first two thresholds. With 0.1, plain brick is h<0.42, cracked is
        // 0.42 to 0.60 and mossy grows to 0.60 to 0.86. The last three bands do not change.
        if (h < 0.52 - moss) return Blocks.STONE_BRICKS.defaultBlockState();
        if (h < 0.70 - moss) return Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
        if (h < 0.86) return Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
        if (h < 0.93) return Blocks.ANDESITE.defaultBlockState();
        if (h < 0.97) return Blocks.COBBLESTONE.defaultBlockState();
        return Blocks.MOSSY_COBBLESTONE.defaultBlockState();
    }

    /**
     * Fills downward from {@code y} through air, fluid and replaceable blocks, stopping
     * at the first solid block, the piece's box or {@link #FOUNDATION_DEPTH} blocks.
     * {@code visible} uses weathered brick instead of plain stone.
     */
    private void foundation(WorldGenLevel level, BoundingBox box, int x, int y, int z, boolean visible) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Starting at y0-1, the fill reaches at most y0-16 and never goes down to the minimum
        // build height.
        for (int d = 0; d < FOUNDATION_DEPTH && y - d > level.getMinBuildHeight(); d++) {
            p.set(x, y - d, z);
            if (!box.isInside(p)) return;
            BlockState existing = level.getBlockState(p);
            // Stops at the first block that is not air, holds no fluid and cannot be replaced.
            // Flag 2 updates clients without neighbour updates.
            if (!existing.isAir() && existing.getFluidState().isEmpty() && !existing.canBeReplaced()) return;
            level.setBlock(p, visible ? weathered(x, y - d, z, 0.1)
                    : Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Ring wall: a buttress every sixth segment, runs of varying height between,
     * some reduced to rubble and some topped with a slab.
     */
    private void wallColumn(WorldGenLevel level, BoundingBox box, int x, int z, double angle) {
        // The gate is the 16° gap centred on 90°, the same side as the entrance road.
        if (Math.abs(Mth.wrapDegrees(angle - MonumentLayout.ENTRANCE_ANGLE)) < 8) return; // the gate opening
        // There are 72 segments of 5°. Adding 180 maps -180..180 onto 0..360, and floorMod folds
        // 360 back to 0. Heights hash only the segment, so every column in a segment has the same
        // height. Every sixth segment gives 12 buttresses.
        int segment = Math.floorMod((int) Math.floor((angle + 180.0) / 5.0), 72);
        boolean column = segment % 6 == 0; // every sixth segment is a buttress
        int height;
        if (column) {
            height = 8 + (int) (hash(segment, 0, 0, 2) * 3); // 8..10
        } else if (hash(segment, 0, 0, 3) < 0.12) {
            height = 1; // rubble
        } else {
            height = 3 + (int) (hash(segment, 0, 0, 4) * 5); // 3..7, varying run to run
        }
        int y0 = center.getY();
        for (int i = 1; i <= height; i++) {
            BlockState state;
            if (column) {
                state = i == height
                        ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState()
                        : Blocks.POLISHED_ANDESITE.defaultBlockState();
            } else if (i == height && hash(x, y0 + i, z, 5) < 0.3) {
                // Some runs end in a slab.
                state = Blocks.STONE_BRICK_SLAB.defaultBlockState()
                        .setValue(SlabBlock.TYPE, SlabType.BOTTOM);
            } else {
                state = weathered(x, y0 + i, z, 0);
            }
            set(level, box, x, y0 + i, z, state);
        }
    }

    /**
     * A legend's alcove: a pedestal between side and back walls, a chiselled block at
     * the centre of the back wall, and lanterns on the front ends of the side walls.
     * Notch's is taller, with gold on the pedestal and along the wall tops.
     */
    private void alcoveColumn(WorldGenLevel level, BoundingBox box, int x, int z, int dx, int dz, Legend legend) {
        int y0 = center.getY();
        double a = Math.toRadians(legend.angle());
        double u = dx * Math.cos(a) + dz * Math.sin(a);
        double v = -dx * Math.sin(a) + dz * Math.cos(a);
        boolean finale = legend == Legend.NOTCH;
        int wallHeight = finale ? 8 : 6;
        BlockPos pedestal = MonumentLayout.pedestal(center, legend);

        // The 3×3 pedestal returns early, so no wall is built over it.
        if (Math.abs(x - pedestal.getX()) <= 1 && Math.abs(z - pedestal.getZ()) <= 1) {
            set(level, box, x, y0 + 1, z, finale
                    ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState()
                    : Blocks.POLISHED_ANDESITE.defaultBlockState());
            if (finale) set(level, box, x, y0 + 2, z, Blocks.GOLD_BLOCK.defaultBlockState());
            return;
        }

        // Side walls are the outer block on each side (|v| from 2.5 to 3.5), and the back wall is
        // the last block in depth.
        boolean side = Math.abs(v) > 2.5;
        boolean back = u > 27.5;
        if (side || back) {
            for (int i = 1; i <= wallHeight; i++) {
                BlockState state;
                if (back && Math.abs(v) < 0.5 && i == wallHeight - 1) {
                    state = Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
                } else if (finale && i == wallHeight) {
                    state = Blocks.GOLD_BLOCK.defaultBlockState();
                } else {
                    state = weathered(x, y0 + i, z, 0.15);
                }
                set(level, box, x, y0 + i, z, state);
            }
            // Lanterns top the front ends of the side walls.
            if (side && !back && u < 21.5) {
                set(level, box, x, y0 + wallHeight + 1, z,
                        Blocks.SOUL_LANTERN.defaultBlockState());
            }
        }
    }

    /**
     * Outside the ring: a paved road to the gate, standing stones spaced around the
     * circle, and scattered rubble on the ground.
     */
    private void outside(WorldGenLevel level, BoundingBox box, int x, int z, int dx, int dz, double r, double angle) {
        // ground is the first free block above the terrain. The road replaces the block at
        // ground-1, and the stones stand from ground upward.
        int ground = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
        // The paved road to the gate.
        double entrance = Math.toRadians(Mth.wrapDegrees(angle - MonumentLayout.ENTRANCE_ANGLE));
        // The road lies within 2 blocks either side of the ray at 90°, on the gate side only.
        if (Math.cos(entrance) > 0 && Math.abs(r * Math.sin(entrance)) < 2.0) {
            BlockState path = hash(x, 0, z, 6) < 0.7
                    ? Blocks.POLISHED_ANDESITE.defaultBlockState()
                    : Blocks.GRAVEL.defaultBlockState();
            set(level, box, x, ground - 1, z, path);
            return;
        }
        // Standing stones spaced around the circle, each on its own column.
        for (int k = 0; k < 10; k++) {
            // Stones sit at 18°, 54° and so on. The one at exactly 90° (k=2) is skipped, which
            // leaves nine.
            double ca = k * 36.0 + 18.0;
            if (Math.abs(Mth.wrapDegrees(ca - MonumentLayout.ENTRANCE_ANGLE)) < 12) continue; // not across the road
            BlockPos col = MonumentLayout.ringFloor(center, ca, 29);
            if (col.getX() != x || col.getZ() != z) continue;
            // Heights run from 2 to 5, and only heights 4 and 5 get the chiselled cap.
            int height = 2 + (int) (hash(k, 0, 0, 7) * 4);
            for (int i = 0; i < height; i++) {
                BlockState state;
                if (i == height - 1 && height > 3) {
                    // a chiselled cap on the tall ones
                    state = Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
                } else {
                    state = Blocks.POLISHED_ANDESITE.defaultBlockState();
                }
                set(level, box, x, ground + i, z, state);
            }
            return;
        }
        // Cobble and rubble on the ground.
        double h = hash(x, 0, z, 8);
        // Rubble covers about 5% of columns. h<0.02 gives mossy cobble, and below 0.012 a slab
        // also goes on top.
        if (h < 0.05) {
            set(level, box, x, ground, z, h < 0.02
                    ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                    : weathered(x, ground, z, 0.2));
            if (h < 0.012) set(level, box, x, ground + 1, z, Blocks.COBBLESTONE_SLAB.defaultBlockState());
        }
    }

    private static void set(WorldGenLevel level, BoundingBox box, int x, int y, int z, BlockState state) {
        BlockPos pos = new BlockPos(x, y, z);
        // Skip writing air over air.
        if (box.isInside(pos) && (!state.isAir() || !level.getBlockState(pos).isAir())) {
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        }
    }

    /** Stateless 0..1 white-noise hash; {@code salt} decorrelates the independent decisions. */
    private static double hash(int x, int y, int z, int salt) {
        // The salt shifts y by multiples of 7919, so the same position gives independent values
        // per salt. After one LCG step, 24 bits give a value in [0, 1).
        long seed = Mth.getSeed(x, y + salt * 7919, z);
        seed = seed * 25214903917L + 11L;
        return ((seed >>> 17) & 0xFFFFFFL) / (double) 0x1000000L;
    }
}
