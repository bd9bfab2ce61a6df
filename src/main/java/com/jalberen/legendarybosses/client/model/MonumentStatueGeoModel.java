package com.jalberen.legendarybosses.client.model;

import com.jalberen.legendarybosses.client.MonumentClient;
import com.jalberen.legendarybosses.entity.MonumentStatueEntity;
import com.jalberen.legendarybosses.monument.Legend;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Every statue shares one animation file; the model and texture are picked per {@link Legend}.
 *
 * A restored legend wears its "_restored" texture, otherwise the stone one. A fixed
 * set of bones is hidden on every statue and a fixed set is always shown.
 */
public class MonumentStatueGeoModel extends GeoModel<MonumentStatueEntity> {

    private static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath("legendarybosses", "animations/monument_statue.animation.json");

    /** Model, stone texture and restored texture — built once from the legend ids. */
    private static final Map<Legend, ResourceLocation> MODELS = new EnumMap<>(Legend.class);
    private static final Map<Legend, ResourceLocation> STONE = new EnumMap<>(Legend.class);
    /**
     * Holds the "_restored" textures. Every map gets one entry per Legend value, so lookups after
     * legendOf never return null.
     */
    private static final Map<Legend, ResourceLocation> GILDED = new EnumMap<>(Legend.class);

    static {
        for (Legend legend : Legend.values()) {
            // Paths are built from the legend id: the model is geo/<id>.geo.json, the textures are
            // statue/<id>.png and statue/<id>_restored.png.
            MODELS.put(legend, ResourceLocation.fromNamespaceAndPath("legendarybosses", "geo/" + legend.id() + ".geo.json"));
            STONE.put(legend, ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/statue/" + legend.id() + ".png"));
            GILDED.put(legend, ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/statue/" + legend.id() + "_restored.png"));
        }
    }

    /** Bones that never show on a statue. */
    private static final String[] HIDDEN = {"halo_gap_2", "halo_gap_7", "halo_orb_0", "halo_orb_1", "halo_orb_2", "halo_orb_3", "halo_orb_4", "halo_orb_5", "halo_slash", "steed"};
    /** Bones that always show on a statue. */
    private static final String[] SHOWN = {"crown"};

    /** The statue's legend, or Herobrine when it has none. */
    private static Legend legendOf(MonumentStatueEntity statue) {
        Legend legend = statue.legend();
        // Falling back here keeps the map lookups from getting a null key.
        return legend != null ? legend : Legend.HEROBRINE;
    }

    @Override
    public ResourceLocation getModelResource(MonumentStatueEntity statue) {
        return MODELS.get(legendOf(statue));
    }

    @Override
    public ResourceLocation getTextureResource(MonumentStatueEntity statue) {
        Legend legend = legendOf(statue);
        // Restoration is read fresh on each render, so a legend turning restored swaps its texture
        // on the next frame.
        return MonumentClient.isRestored(legend) ? GILDED.get(legend) : STONE.get(legend);
    }

    @Override
    public ResourceLocation getAnimationResource(MonumentStatueEntity statue) {
        return ANIMATIONS;
    }

    @Override
    public void setCustomAnimations(MonumentStatueEntity statue, long instanceId, AnimationState<MonumentStatueEntity> state) {
        super.setCustomAnimations(statue, instanceId, state);
        // Hidden first, then shown, so a name in both lists ends up shown. Runs after super on
        // every frame.
        for (String name : HIDDEN) setHidden(name, true);
        for (String name : SHOWN) setHidden(name, false);
    }

    private void setHidden(String name, boolean hidden) {
        GeoBone bone = this.getAnimationProcessor().getBone(name);
        // Bones absent from a legend's model are skipped, which lets one pair of lists serve every
        // statue model.
        if (bone != null) {
            bone.setHidden(hidden);
        }
    }
}
