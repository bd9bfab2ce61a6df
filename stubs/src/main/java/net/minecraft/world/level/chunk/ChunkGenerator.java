// Stand-in for Minecraft's chunk generator: generates nothing; it answers terrain heights from an
// existing level's blocks (what a structure measures) and the level's sea level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    private final Level terrain;

    public ChunkGenerator(Level terrain) { this.terrain = terrain; }

    /** Top of the column for the heightmap: one above the highest counted block. */
    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState random) {
        return getBaseHeight(x, z, type, heightAccessor, random);
    }

    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState random) {
        return terrain.getHeight(type, x, z);
    }

    public int getSeaLevel() { return terrain.getSeaLevel(); }
}
