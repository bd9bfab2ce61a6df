package com.jalberen.legendarybosses.client.renderer;

import com.jalberen.legendarybosses.client.model.BlackBoneGeoModel;
import com.jalberen.legendarybosses.entity.boss.BlackBoneEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class BlackBoneGeoRenderer extends GeoEntityRenderer<BlackBoneEntity> {

    // Minimum block light he is rendered with, so he is never fully dark.
    private static final int LEAST_LIGHT = 7;

    public BlackBoneGeoRenderer(EntityRendererProvider.Context context) {
        super(context, new BlackBoneGeoModel());
        this.shadowRadius = 0.6f;
        // Drawn 12% larger than the geo model, with a shadow sized to match.
        this.withScale(1.12f);
        // Draws his glowing parts on top of the base render.
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public void render(BlackBoneEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Nothing is drawn while he is both invisible and dying.
        if (entity.isInvisible() && entity.isDeadOrDying()) return;
        // Raise block light to the floor, keep sky light as it is.
        int light = Math.max(LightTexture.block(packedLight), LEAST_LIGHT);
        // Only block light is raised. Packed block 3, sky 15 becomes block 7, sky 15; block 7 or
        // above passes through unchanged.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, LightTexture.pack(light, LightTexture.sky(packedLight)));
    }
}
