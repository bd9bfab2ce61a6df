// Stand-in for Minecraft's structure: finds where it generates and lays out its pieces into a start.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public abstract class Structure {
    /** A structure from its data file: the "type" names the structure type, whose codec reads the rest. */
    public static final Codec<Structure> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Structure, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T typeValue = map.get("type");
                if (typeValue == null) return DataResult.error(() -> "Structure without a type: " + input);
                return ResourceLocation.CODEC.parse(ops, typeValue).flatMap(id -> {
                    StructureType<?> type = BuiltInRegistries.STRUCTURE_TYPE.get(id);
                    if (type == null) return DataResult.error(() -> "Unknown structure type " + id);
                    return type.codec().decode(ops, MapLike.forMap(map, ops)).map(structure -> Pair.of((Structure) structure, input));
                });
            });
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encode(Structure structure, DynamicOps<T> ops, T prefix) {
            StructureType<Structure> type = (StructureType<Structure>) structure.type();
            ResourceLocation id = BuiltInRegistries.STRUCTURE_TYPE.getKey(type);
            return type.codec().codec().encode(structure, ops, prefix)
                    .flatMap(body -> ops.mergeToMap(body, java.util.Map.of("type", ops.createString(String.valueOf(id)))));
        }
    };

    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) { this.settings = settings; }

    /** Codec for a structure built from its settings alone; the stand-in decodes the default settings. */
    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        // Input fields are never read and encoding adds nothing; Minecraft's simpleCodec reads and
        // writes the settings fields.
        return MapCodec.unit(() -> factory.apply(StructureSettings.DEFAULT));
    }

    public StructureSettings settings() { return settings; }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    /**
     * Passes the point through unfiltered; Minecraft also drops it when its biome is outside the
     * structure's allowed biomes.
     */
    public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) { return findGenerationPoint(context); }

    /** Runs findGenerationPoint for the chunk and collects the pieces; INVALID when it does not generate there. */
    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator generator, RandomState randomState, long seed,
                                   ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
        // Random seeded from seed XOR packed chunk; Minecraft seeds a world-generation random with
        // the chunk's large-feature seed.
        GenerationContext context = new GenerationContext(registryAccess, generator, randomState,
                RandomSource.create(seed ^ chunkPos.toLong()), seed, chunkPos, heightAccessor);
        Optional<GenerationStub> stub = findValidGenerationPoint(context);
        if (stub.isEmpty()) return StructureStart.INVALID_START;
        StructurePiecesBuilder builder = new StructurePiecesBuilder();
        stub.get().generator().accept(builder);
        if (builder.isEmpty()) return StructureStart.INVALID_START;
        return new StructureStart(this, chunkPos, builder.build());
    }

    /**
     * Plain strings here; Minecraft's settings hold biomes, spawn overrides, a decoration step and
     * a terrain adjustment.
     */
    public record StructureSettings(String step, String terrainAdaptation) {
        public static final StructureSettings DEFAULT = new StructureSettings("surface_structures", "none");
    }

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, RandomState randomState,
                                    RandomSource random, long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
    }

    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
    }
}
