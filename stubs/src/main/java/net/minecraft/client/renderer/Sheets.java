// Stand-in for the texture sheets: the armor trim atlas and its render types.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class Sheets {
    private Sheets() {}

    public static final ResourceLocation ARMOR_TRIMS_SHEET = ResourceLocation.withDefaultNamespace("textures/atlas/armor_trims.png");

    public static RenderType armorTrimsSheet(boolean decal) {
        return new RenderType(decal ? "armor_trims_decal" : "armor_trims", ARMOR_TRIMS_SHEET);
    }
}
