/*
 * Supplies GeckoLib with the geometry, texture and animation files for the Herobrine boss.
 * Geometry and animations are fixed constants, while the texture is asked of the entity on every
 * lookup.
 */
package com.jalberen.legendarybosses.client.model;

import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class HerobrineGeoModel extends GeoModel<HerobrineEntity> {
    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "geo/herobrine.geo.json");
    private static final ResourceLocation ANIMATIONS =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "animations/herobrine.animation.json");

    @Override
    public ResourceLocation getModelResource(HerobrineEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(HerobrineEntity entity) {
        // Not cached here, so whatever getPhaseTexture returns at call time is what gets drawn.
        return entity.getPhaseTexture();
    }

    @Override
    public ResourceLocation getAnimationResource(HerobrineEntity entity) {
        return ANIMATIONS;
    }
}
