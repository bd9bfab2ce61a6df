/*
 * Maps the Notch boss to its GeckoLib resources: one shared geometry file and one animation file,
 * plus a texture picked from a fixed table by the boss's current phase.
 */
package com.jalberen.legendarybosses.client.model;

import com.jalberen.legendarybosses.entity.boss.NotchEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class NotchGeoModel extends GeoModel<NotchEntity> {
    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "geo/notch.geo.json");

    // One texture per phase, indexed by the phase's ordinal.
    private static final ResourceLocation[] TEXTURES = {
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/notch.png"),
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/notch_architect.png"),
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/notch_creative.png")
    };

    private static final ResourceLocation ANIMATIONS =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "animations/notch.animation.json");

    @Override
    public ResourceLocation getModelResource(NotchEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(NotchEntity entity) {
        // The ordinal indexes TEXTURES directly, so entry order must match NotchEntity's phase
        // declaration order; for example, ordinal 1 gives notch_architect.png. A phase whose
        // ordinal is 3 or more would throw ArrayIndexOutOfBoundsException.
        return TEXTURES[entity.getPhase().ordinal()];
    }

    @Override
    public ResourceLocation getAnimationResource(NotchEntity entity) {
        return ANIMATIONS;
    }
}
