// Stand-in for the skeleton renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;

public class SkeletonRenderer extends HumanoidMobRenderer<AbstractSkeleton, SkeletonModel<AbstractSkeleton>> {
    private static final ResourceLocation SKELETON_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/skeleton/skeleton.png");

    public SkeletonRenderer(EntityRendererProvider.Context context) {
        this(context, ModelLayers.SKELETON);
    }

    /**
     * Only the body layer is baked; the game also takes armor layers and adds armor.
     */
    public SkeletonRenderer(EntityRendererProvider.Context context, ModelLayerLocation layer) {
        super(context, new SkeletonModel<>(context.bakeLayer(layer)), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractSkeleton entity) {
        return SKELETON_LOCATION;
    }
}
