// Stand-in for Minecraft's structure start: one generated structure, its pieces, placing them chunk by chunk,
// and saving it to a tag and reading it back.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), List.of());
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
    }

    public boolean isValid() { return !pieces.isEmpty(); }

    public Structure getStructure() { return structure; }

    public List<StructurePiece> getPieces() { return pieces; }

    public BoundingBox getBoundingBox() {
        BoundingBox box = null;
        for (StructurePiece piece : pieces) {
            BoundingBox b = piece.getBoundingBox();
            box = box == null ? new BoundingBox(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()) : box.encapsulate(b);
        }
        // With no pieces this gives a one-block box at the origin; Minecraft throws, and widens
        // the box for terrain-adapting structures.
        return box == null ? new BoundingBox(0, 0, 0, 0, 0, 0) : box;
    }

    /** Post-processes every piece that reaches into the chunk's box. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                             RandomSource random, BoundingBox chunkBox, ChunkPos chunk) {
        if (pieces.isEmpty()) return;
        // Pivot is the first box's full centre; Minecraft uses that centre column at the box's
        // minY and calls the structure's afterPlace after the loop.
        BlockPos pivot = pieces.get(0).getBoundingBox().getCenter();
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(chunkBox)) {
                piece.postProcess(level, structureManager, generator, random, chunkBox, chunk, pivot);
            }
        }
    }

    /** The start's tag: its structure's id, its chunk, and each piece's tag (StructurePiece.createTag). */
    public CompoundTag createTag(StructurePieceSerializationContext context) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(context.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey(structure)));
        tag.putInt("ChunkX", chunkPos.x);
        tag.putInt("ChunkZ", chunkPos.z);
        ListTag children = new ListTag();
        for (StructurePiece piece : pieces) children.add(piece.createTag(context));
        tag.put("Children", children);
        return tag;
    }

    /** A saved start read back, each piece rebuilt by its registered piece type; null when its structure is unknown. */
    public static StructureStart loadStaticStart(StructurePieceSerializationContext context, CompoundTag tag, long seed) {
        Structure structure = context.registryAccess().registryOrThrow(Registries.STRUCTURE).get(ResourceLocation.parse(tag.getString("id")));
        if (structure == null) return null;
        List<StructurePiece> pieces = new ArrayList<>();
        ListTag children = tag.getList("Children", Tag.TAG_COMPOUND);
        for (int i = 0; i < children.size(); i++) {
            CompoundTag piece = children.getCompound(i);
            StructurePieceType type = BuiltInRegistries.STRUCTURE_PIECE.get(ResourceLocation.parse(piece.getString("id")));
            // An unregistered piece id is skipped; Minecraft rejects the whole start and returns
            // null.
            if (type != null) pieces.add(type.load(context, piece));
        }
        return new StructureStart(structure, new ChunkPos(tag.getInt("ChunkX"), tag.getInt("ChunkZ")), pieces);
    }
}
