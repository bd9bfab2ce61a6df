// Stand-in for Minecraft's table of attribute suppliers per entity type (filled at attribute creation).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityType.ARMOR_STAND, ArmorStand.createAttributes().build());
        SUPPLIERS.put(EntityType.SKELETON, AbstractSkeleton.createAttributes().build());
        SUPPLIERS.put(EntityType.WITHER_SKELETON, AbstractSkeleton.createAttributes().build());
        SUPPLIERS.put(EntityType.PLAYER, net.minecraft.world.entity.player.Player.createAttributes().build());
        SUPPLIERS.put(EntityType.SKELETON_HORSE, SkeletonHorse.createAttributes().build());
    }

    private DefaultAttributes() {}

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        // Unlisted types fall back to plain mob attributes here, while Minecraft's table has an
        // entry per living type and no such fallback.
        return s != null ? s : Mob.createMobAttributes().build();
    }

    /** Called by the loader for each entry of EntityAttributeCreationEvent. */
    public static void put(EntityType<?> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
