/*
 * Supplies GeckoLib with fixed geometry, texture and animation files for the Null boss, and on
 * each animation pass shows or hides halo bones by the boss's phase. setCustomAnimations runs the
 * base processing, then toggles bones through setHidden, which finds them by name in the animation
 * processor.
 */
package com.jalberen.legendarybosses.client.model;

import com.jalberen.legendarybosses.entity.boss.NullEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class NullGeoModel extends GeoModel<NullEntity> {
    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "geo/null.geo.json");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/null.png");
    private static final ResourceLocation ANIMATIONS =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "animations/null.animation.json");

    /**
     * Bones revealed together once the phase reaches VOID.
     */
    private static final String[] VOID_BONES = {
            "halo_gap_2", "halo_gap_7",
            "halo_orb_0", "halo_orb_1", "halo_orb_2", "halo_orb_3", "halo_orb_4", "halo_orb_5"
    };
    private static final String ABSENT_BONE = "halo_slash";

    @Override
    public ResourceLocation getModelResource(NullEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(NullEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(NullEntity entity) {
        return ANIMATIONS;
    }

    // The halo gaps and orbs show from the Void phase on, the slash from the Absent
    // phase on; in earlier phases those bones are hidden.
    @Override
    public void setCustomAnimations(NullEntity animatable, long instanceId, AnimationState<NullEntity> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);

        int form = animatable.getPhase().ordinal();
        // Compared by ordinal, so this relies on NullEntity.Phase declaration order: any phase
        // declared at or after VOID counts as voided.
        boolean voided = form >= NullEntity.Phase.VOID.ordinal();
        for (String name : VOID_BONES) {
            setHidden(name, !voided);
        }
        // Every listed bone is set on every call, so visibility also reverts if the phase ordinal
        // goes back down.
        setHidden(ABSENT_BONE, form < NullEntity.Phase.ABSENT.ordinal());
    }

    private void setHidden(String name, boolean hidden) {
        GeoBone bone = getAnimationProcessor().getBone(name);
        // A name absent from the loaded geometry is skipped rather than failing.
        if (bone != null) {
            bone.setHidden(hidden);
        }
    }
}
