package com.jalberen.legendarybosses.client.renderer;

import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;

/**
 * A skeleton renderer with an extra glowing eyes layer.
 */
public class DreadSkeletonRenderer extends SkeletonRenderer {
    /** The eyes as a mask — nothing else on the skull lights up with it. */
    private static final RenderType EYES = RenderType.eyes(
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/dread_skeleton_eyes.png"));

    public DreadSkeletonRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The base skeleton renders as usual; this layer only supplies the eye texture through
        // renderType.
        this.addLayer(new EyesLayer<AbstractSkeleton, SkeletonModel<AbstractSkeleton>>(this) {
            @Override
            public RenderType renderType() {
                // RenderType.eyes draws without the world's lighting, so the eyes show even in the
                // dark. The same instance is reused every frame.
                return EYES;
            }
        });
    }
}
