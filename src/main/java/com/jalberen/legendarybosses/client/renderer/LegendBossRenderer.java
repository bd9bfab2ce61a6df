/*
 * Renders the mod's legend bosses with the vanilla player-shaped humanoid model, taking the
 * texture from a function of the entity. The fixed-texture constructor wraps its location in a
 * constant function and delegates.
 */
package com.jalberen.legendarybosses.client.renderer;

import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;

import java.util.function.Function;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class LegendBossRenderer<T extends AbstractLegendBoss> extends MobRenderer<T, HumanoidModel<T>> {
    private final Function<T, ResourceLocation> textureFunction;

    public LegendBossRenderer(EntityRendererProvider.Context context, ResourceLocation texture) {
        this(context, entity -> texture);
    }

    public LegendBossRenderer(EntityRendererProvider.Context context, Function<T, ResourceLocation> textureFunction) {
        // The model is baked from the player model layer; 0.7F is the shadow radius.
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.7F);
        this.textureFunction = textureFunction;
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        // Applied on every lookup, so the function may give a different location as the entity's
        // state changes.
        return textureFunction.apply(entity);
    }
}
