// Stand-in for Minecraft's display entities: keeps their display NBT (transformation, block, item, text, ...).
package net.minecraft.world.entity;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    // Keys that Entity itself saves; everything else in a loaded tag is display data.
    private static final Set<String> ENTITY_KEYS = Set.of("Pos", "Motion", "Rotation", "FallDistance", "Fire", "Air",
            "OnGround", "Invulnerable", "UUID", "CustomName", "CustomNameVisible", "Silent", "NoGravity", "Glowing",
            "Tags", "NeoForgeData", "id");

    private final CompoundTag displayData = new CompoundTag();

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /** The display's own data as last loaded (interpolation keys included). */
    public CompoundTag getDisplayData() { return displayData; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            if (!ENTITY_KEYS.contains(key)) displayData.put(key, tag.get(key).copy());
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        for (String key : displayData.getAllKeys()) tag.put(key, displayData.get(key).copy());
    }

    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }
    }

    public static class ItemDisplay extends Display {
        public ItemDisplay(EntityType<?> type, Level level) { super(type, level); }
    }

    public static class TextDisplay extends Display {
        public TextDisplay(EntityType<?> type, Level level) { super(type, level); }
    }
}
