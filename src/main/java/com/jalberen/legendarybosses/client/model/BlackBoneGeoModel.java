/*
 * GeckoLib model for the BlackBone boss. Geometry and animations come from fixed files. The
 * texture is picked from the entity's state each time it is asked for, with nothing cached here.
 * After each animation pass the sword bone is shown or hidden.
 */
package com.jalberen.legendarybosses.client.model;

import com.jalberen.legendarybosses.entity.boss.BlackBoneEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class BlackBoneGeoModel extends GeoModel<BlackBoneEntity> {

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("legendarybosses", "geo/blackbone.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/blackbone.png");
    private static final ResourceLocation TEXTURE_RESONANT = ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/blackbone_resonant.png");
    private static final ResourceLocation TEXTURE_DEAD = ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/blackbone_dead.png");
    private static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath("legendarybosses", "animations/blackbone.animation.json");

    @Override
    public ResourceLocation getModelResource(BlackBoneEntity animatable) {
        return MODEL;
    }

    /**
     * The choice follows a fixed order: areEyesOut, then phase. Eyes out gives the dead skin
     * whatever the phase is.
     */
    @Override
    public ResourceLocation getTextureResource(BlackBoneEntity animatable) {
        // Eyes out wins; otherwise the last stand has its own skin. One model, three skins.
        if (animatable.areEyesOut()) return TEXTURE_DEAD;
        // Example: with eyes not out and phase LAST_STAND this gives blackbone_resonant.png; with
        // eyes not out and any other phase it gives blackbone.png.
        return animatable.getPhase() == BlackBoneEntity.Phase.LAST_STAND ? TEXTURE_RESONANT : TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(BlackBoneEntity animatable) {
        return ANIMATIONS;
    }

    @Override
    public void setCustomAnimations(BlackBoneEntity animatable, long instanceId, AnimationState<BlackBoneEntity> animationState) {
        // Super runs first, so the sword visibility below is set after the base animation step.
        super.setCustomAnimations(animatable, instanceId, animationState);
        // The sword only shows while he is armed.
        GeoBone sword = this.getAnimationProcessor().getBone("sword");
        // getBone returns null when the loaded geometry has no bone named sword, and the toggle is
        // then skipped instead of throwing.
        if (sword != null) {
            // Visibility is set both ways on every call, so the sword shows again as soon as
            // isArmed turns true.
            sword.setHidden(!animatable.isArmed());
        }
    }
}
