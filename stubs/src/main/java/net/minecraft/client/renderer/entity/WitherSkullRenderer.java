// Stand-in for the wither skull renderer: blue texture for dangerous skulls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.WitherSkull;

public class WitherSkullRenderer extends EntityRenderer<WitherSkull> {
    private static final ResourceLocation WITHER_INVULNERABLE_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/wither/wither_invulnerable.png");
    private static final ResourceLocation WITHER_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/wither/wither.png");

    protected final ModelPart model;

    /**
     * Bakes the skull model but never draws it; the game's render uses it.
     */
    public WitherSkullRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = context.bakeLayer(ModelLayers.WITHER_SKULL);
    }

    @Override
    public ResourceLocation getTextureLocation(WitherSkull entity) {
        return entity.isDangerous() ? WITHER_INVULNERABLE_LOCATION : WITHER_LOCATION;
    }
}
