// Stand-in for the texture manager: textures are only named, the last bound one is kept.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private ResourceLocation bound;

    public void bindForSetup(ResourceLocation texture) {
        this.bound = texture;
    }

    public ResourceLocation lastBound() { return bound; }
}
