/*
 * Generic GeckoLib model for any animatable type T. Geometry and animation files are fixed, and
 * texture lookups go to the function passed in.
 */
package com.jalberen.legendarybosses.client.model;

import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

// One shared model and animation set; the texture function supplies each
// animatable's own skin.
public class Entity303GeoModel<T extends GeoAnimatable> extends GeoModel<T> {

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("legendarybosses", "geo/entity_303.geo.json");
    private static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath("legendarybosses", "animations/entity_303.animation.json");

    private final Function<T, ResourceLocation> texture;

    /**
     * The function is stored as given and applied on every texture lookup, so it may return a
     * different skin as the animatable's state changes. A null function makes every texture lookup
     * throw.
     */
    public Entity303GeoModel(Function<T, ResourceLocation> texture) {
        this.texture = texture;
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return texture.apply(animatable);
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return ANIMATIONS;
    }
}
