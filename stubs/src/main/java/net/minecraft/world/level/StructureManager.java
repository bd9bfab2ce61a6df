// Stand-in for Minecraft's structure manager: the structure starts of a level, found by chunk.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final Map<Long, List<StructureStart>> byChunk = new HashMap<>();
    private final List<StructureStart> starts = new ArrayList<>();

    /** Stand-in only: records a start as referenced by every chunk its box covers. */
    public void addStart(StructureStart start) {
        if (!start.isValid()) return;
        starts.add(start);
        BoundingBox box = start.getBoundingBox();
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                byChunk.computeIfAbsent(ChunkPos.asLong(cx, cz), k -> new ArrayList<>()).add(start);
            }
        }
    }

    /** Stand-in only: every start added, as the level saves them. */
    public List<StructureStart> allStarts() { return List.copyOf(starts); }

    public List<StructureStart> startsForStructure(ChunkPos chunk, Predicate<Structure> filter) {
        List<StructureStart> out = new ArrayList<>();
        for (StructureStart start : byChunk.getOrDefault(chunk.toLong(), List.of())) {
            if (filter.test(start.getStructure())) out.add(start);
        }
        return out;
    }
}
