// Stand-in for a region of a GUI texture EMI draws.
package dev.emi.emi.api.render;

import net.minecraft.resources.ResourceLocation;

/**
 * Keeps the region only and draws nothing, unlike EMI's EmiTexture, which renders it.
 */
public class EmiTexture {
    private static final ResourceLocation WIDGETS = ResourceLocation.fromNamespaceAndPath("emi", "textures/gui/widgets.png");
    public static final EmiTexture EMPTY_ARROW = new EmiTexture(WIDGETS, 44, 0, 24, 17);

    public final ResourceLocation texture;
    public final int u;
    public final int v;
    public final int width;
    public final int height;

    public EmiTexture(ResourceLocation texture, int u, int v, int width, int height) {
        this.texture = texture;
        this.u = u;
        this.v = v;
        this.width = width;
        this.height = height;
    }
}
