// Stand-in for Minecraft's structure start: one generated structure, its pieces, and placing them chunk by chunk.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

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
        return box == null ? new BoundingBox(0, 0, 0, 0, 0, 0) : box;
    }

    /** Post-processes every piece that reaches into the chunk's box. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                             RandomSource random, BoundingBox chunkBox, ChunkPos chunk) {
        if (pieces.isEmpty()) return;
        BlockPos pivot = pieces.get(0).getBoundingBox().getCenter();
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(chunkBox)) {
                piece.postProcess(level, structureManager, generator, random, chunkBox, chunk, pivot);
            }
        }
    }
}
