// Stand-in for the armor stand renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ArmorStandArmorModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;

public class ArmorStandRenderer extends LivingEntityRenderer<ArmorStand, ArmorStandArmorModel> {
    public static final ResourceLocation DEFAULT_SKIN_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/armorstand/wood.png");

    public ArmorStandRenderer(EntityRendererProvider.Context context) {
        // Adds none of the game's armor, item, elytra or head layers.
        super(context, new ArmorStandArmorModel(context.bakeLayer(ModelLayers.ARMOR_STAND)), 0.0F);
    }

    @Override
    public ResourceLocation getTextureLocation(ArmorStand entity) {
        return DEFAULT_SKIN_LOCATION;
    }
}
