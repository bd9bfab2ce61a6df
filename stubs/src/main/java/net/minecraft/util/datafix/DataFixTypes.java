// Stand-in for Minecraft's data-fix kinds (no fixing happens here; kept for signatures).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL, PLAYER, CHUNK, ENTITY_CHUNK, STRUCTURE, SAVED_DATA_COMMAND_STORAGE, SAVED_DATA_FORCED_CHUNKS, SAVED_DATA_MAP_DATA,
    SAVED_DATA_RAIDS, SAVED_DATA_RANDOM_SEQUENCES, SAVED_DATA_SCOREBOARD, SAVED_DATA_STRUCTURE_FEATURE_INDICES, ADVANCEMENTS, STATS
}
