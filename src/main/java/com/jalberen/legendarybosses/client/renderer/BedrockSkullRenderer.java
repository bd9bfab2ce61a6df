/*
 * Draws wither-skull projectiles with the mod's own two textures, keeping the vanilla skull model
 * and rendering.
 */
package com.jalberen.legendarybosses.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.WitherSkullRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.WitherSkull;

/**
 * Plain skull renderer with its own textures; dangerous skulls get the
 * charged variant.
 */
public class BedrockSkullRenderer extends WitherSkullRenderer {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/bedrock_skull.png");
    private static final ResourceLocation TEXTURE_CHARGED =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/bedrock_skull_charged.png");

    public BedrockSkullRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(WitherSkull skull) {
        // Chosen on every texture lookup from the dangerous flag, so a skull switches texture as
        // soon as that flag changes.
        return skull.isDangerous() ? TEXTURE_CHARGED : TEXTURE;
    }
}
