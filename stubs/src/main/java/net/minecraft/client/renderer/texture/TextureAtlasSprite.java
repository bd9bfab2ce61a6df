// Stand-in for a sprite on an atlas: its atlas and name; wrapping a sink passes vertices through.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlas;
    private final ResourceLocation name;

    public TextureAtlasSprite(ResourceLocation atlas, ResourceLocation name) {
        this.atlas = atlas;
        this.name = name;
    }

    public ResourceLocation atlasLocation() { return atlas; }
    public ResourceLocation name() { return name; }

    public VertexConsumer wrap(VertexConsumer consumer) {
        return consumer;
    }
}
