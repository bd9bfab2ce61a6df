// Stand-in for Minecraft's ownable entity: owner id, owner looked up in the server level.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public interface OwnableEntity {
    @Nullable
    UUID getOwnerUUID();

    Level level();

    @Nullable
    default LivingEntity getOwner() {
        UUID id = getOwnerUUID();
        if (id == null || !(level() instanceof ServerLevel server)) return null;
        return server.getEntity(id) instanceof LivingEntity living ? living : null;
    }
}
