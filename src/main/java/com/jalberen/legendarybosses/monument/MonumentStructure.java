package com.jalberen.legendarybosses.monument;

import com.jalberen.legendarybosses.registry.ModStructures;
import com.mojang.serialization.MapCodec;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The Monument of Legends structure. Measured against the existing terrain:
 * a spot qualifies when the ground around it is roughly level, dry and above
 * sea level.
 */
public class MonumentStructure extends Structure {
    public static final MapCodec<MonumentStructure> CODEC = simpleCodec(MonumentStructure::new);

    /** Max height difference between the sampled points. */
    private static final int MAX_RELIEF = 10;
    /** Radius of the measuring ring. */
    private static final int SAMPLE_RADIUS = 23;
    /** Ring sample count, center included separately. */
    private static final int SAMPLES = 12;

    public MonumentStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        // Samples are taken around the chunk's middle block, which is also where the structure is
        // placed.
        int cx = chunk.getMiddleBlockX();
        int cz = chunk.getMiddleBlockZ();

        ChunkGenerator generator = context.chunkGenerator();
        LevelHeightAccessor heightAccessor = context.heightAccessor();
        RandomState random = context.randomState();

        // Sample the terrain on a ring plus the center: it must be dry and
        // roughly level.
        int[] heights = new int[SAMPLES + 1];
        for (int i = 0; i <= SAMPLES; i++) {
            double angle = i * Math.PI * 2 / SAMPLES;
            // The last pass (i == SAMPLES) uses radius 0, so the angle of 2π is irrelevant and it
            // samples the center. The other 12 points sit 30° apart, 23 blocks out.
            int radius = i == SAMPLES ? 0 : SAMPLE_RADIUS;
            int sx = cx + (int) Math.round(Math.cos(angle) * radius);
            int sz = cz + (int) Math.round(Math.sin(angle) * radius);
            int terrain = generator.getFirstOccupiedHeight(
                    sx, sz, Heightmap.Types.WORLD_SURFACE_WG, heightAccessor, random);
            int floor = generator.getFirstOccupiedHeight(
                    sx, sz, Heightmap.Types.OCEAN_FLOOR_WG, heightAccessor, random);
            // The floor heightmap ignores blocks that don't block motion, such as fluids. A floor
            // below the surface therefore means something non-solid sits on the ground at that
            // point.
            if (floor < terrain) {
                return Optional.empty(); // part of the ring is under water
            }
            heights[i] = terrain;
        }

        int[] sorted = heights.clone();
        Arrays.sort(sorted);
        // Relief is the highest sample minus the lowest over all 13 points. For example, 64..74
        // passes (10), while 64..75 fails.
        if (sorted[sorted.length - 1] - sorted[0] > MAX_RELIEF) {
            return Optional.empty(); // too uneven
        }
        // With 13 samples, index 6 is the exact median, so one odd spot can't set the height.
        int y = sorted[sorted.length / 2];

        // The median height must stand above sea level.
        if (y <= generator.getSeaLevel()) {
            return Optional.empty();
        }

        BlockPos position = new BlockPos(cx, y, cz);
        return Optional.of(new GenerationStub(position, builder -> builder.addPiece(new MonumentPiece(position))));
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.MONUMENT.get();
    }
}
