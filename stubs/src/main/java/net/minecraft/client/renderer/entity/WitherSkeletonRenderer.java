// Stand-in for the wither skeleton renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;

/**
 * The game scales wither skeletons up by 1.2; nothing here scales.
 */
public class WitherSkeletonRenderer extends SkeletonRenderer {
    private static final ResourceLocation WITHER_SKELETON_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/skeleton/wither_skeleton.png");

    public WitherSkeletonRenderer(EntityRendererProvider.Context context) {
        super(context, ModelLayers.WITHER_SKELETON);
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractSkeleton entity) {
        return WITHER_SKELETON_LOCATION;
    }
}
