/*
 * Renders the Null boss through GeckoLib, using NullGeoModel for phase-based halo bones plus a
 * glow layer, and draws nothing of the model while the entity is invisible.
 */
package com.jalberen.legendarybosses.client.renderer;

import com.jalberen.legendarybosses.client.model.NullGeoModel;
import com.jalberen.legendarybosses.entity.boss.NullEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class NullGeoRenderer extends GeoEntityRenderer<NullEntity> {
    public NullGeoRenderer(EntityRendererProvider.Context context) {
        super(context, new NullGeoModel());
        // Shadow radius, smaller than Notch's 0.6F.
        this.shadowRadius = 0.5F;
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public void render(NullEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Skip rendering entirely while invisible.
        if (entity.isInvisible()) {
            // The glow layer is drawn from within super.render, so returning here hides it too.
            return;
        }

        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
