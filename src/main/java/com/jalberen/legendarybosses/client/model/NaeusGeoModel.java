/*
 * GeckoLib model for Naeus with fixed geometry and animation files. The phase is read on each
 * call, both to pick the base or dread texture and to show or hide the crown bone.
 */
package com.jalberen.legendarybosses.client.model;

import com.jalberen.legendarybosses.entity.boss.NaeusEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class NaeusGeoModel extends GeoModel<NaeusEntity> {

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("legendarybosses", "geo/naeus.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/naeus.png");
    private static final ResourceLocation TEXTURE_DREAD = ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/naeus_dread.png");
    private static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath("legendarybosses", "animations/naeus.animation.json");

    @Override
    public ResourceLocation getModelResource(NaeusEntity animatable) {
        return MODEL;
    }

    /**
     * Example: phase DREAD gives naeus_dread.png, and any other phase gives naeus.png.
     */
    @Override
    public ResourceLocation getTextureResource(NaeusEntity animatable) {
        // Dread is the same figure; the body only swaps skin.
        return animatable.getPhase() == NaeusEntity.Phase.DREAD ? TEXTURE_DREAD : TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(NaeusEntity animatable) {
        return ANIMATIONS;
    }

    @Override
    public void setCustomAnimations(NaeusEntity animatable, long instanceId, AnimationState<NaeusEntity> animationState) {
        // Super runs first, and the crown visibility is then set after the base animation step.
        super.setCustomAnimations(animatable, instanceId, animationState);
        // The crown is hidden during the duelist phase.
        GeoBone crown = this.getAnimationProcessor().getBone("crown");
        // If the loaded geometry has no bone named crown, the toggle is skipped instead of
        // throwing.
        if (crown != null) {
            // Visibility is set both ways on every call, so leaving DUELIST shows the crown again.
            // DREAD and every other phase keep it visible.
            crown.setHidden(animatable.getPhase() == NaeusEntity.Phase.DUELIST);
        }
    }
}
