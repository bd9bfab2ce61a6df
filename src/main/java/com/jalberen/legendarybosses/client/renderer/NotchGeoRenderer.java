/*
 * Renders the Notch boss through GeckoLib with NotchGeoModel and a glow layer.
 */
package com.jalberen.legendarybosses.client.renderer;

import com.jalberen.legendarybosses.client.model.NotchGeoModel;
import com.jalberen.legendarybosses.entity.boss.NotchEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class NotchGeoRenderer extends GeoEntityRenderer<NotchEntity> {
    public NotchGeoRenderer(EntityRendererProvider.Context context) {
        super(context, new NotchGeoModel());
        this.shadowRadius = 0.6F;
        // Draws the areas marked in the glowmask texture at full brightness.
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }
}
