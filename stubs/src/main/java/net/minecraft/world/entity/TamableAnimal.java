// Stand-in for Minecraft's tamable animal: owner id kept in a field.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    @Nullable
    private UUID ownerUUID;
    private boolean tame;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    @Override
    @Nullable
    public UUID getOwnerUUID() { return ownerUUID; }

    public boolean isOwnedBy(LivingEntity entity) { return ownerUUID != null && ownerUUID.equals(entity.getUUID()); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Minecraft also saves and reads a Sitting flag, while this stub keeps only the owner.
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
            tame = true;
        }
    }
}
