// Stand-in for the vanilla model layer ids the mod and the stand-in renderers bake.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only a few of the game's layer ids, each named on the main layer as the game names them.
 */
public final class ModelLayers {
    private ModelLayers() {}

    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PLAYER_SLIM = main("player_slim");
    public static final ModelLayerLocation ELYTRA = main("elytra");
    public static final ModelLayerLocation SKELETON = main("skeleton");
    public static final ModelLayerLocation WITHER_SKELETON = main("wither_skeleton");
    public static final ModelLayerLocation WITHER_SKULL = main("wither_skull");
    public static final ModelLayerLocation ARMOR_STAND = main("armor_stand");

    private static ModelLayerLocation main(String name) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(name), "main");
    }
}
