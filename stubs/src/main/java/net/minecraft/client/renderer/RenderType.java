// Stand-in for a render pass description: a name and, where it has one, a texture; equal when both match.
package net.minecraft.client.renderer;

import java.util.Objects;
import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private final String name;
    private final ResourceLocation texture;

    public RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public String name() { return name; }
    public ResourceLocation texture() { return texture; }

    public static RenderType debugQuads() { return new RenderType("debug_quads", null); }
    public static RenderType eyes(ResourceLocation texture) { return new RenderType("eyes", texture); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return new RenderType("entity_cutout_no_cull", texture); }
    public static RenderType entityTranslucentCull(ResourceLocation texture) { return new RenderType("entity_translucent_cull", texture); }
    public static RenderType entityTranslucentEmissive(ResourceLocation texture) { return new RenderType("entity_translucent_emissive", texture); }
    public static RenderType armorCutoutNoCull(ResourceLocation texture) { return new RenderType("armor_cutout_no_cull", texture); }

    /**
     * u and v are ignored, so the offsets do not change the type; in the game they set the swirl's
     * texture scroll.
     */
    public static RenderType energySwirl(ResourceLocation texture, float u, float v) {
        return new RenderType("energy_swirl", texture);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType other && name.equals(other.name) && Objects.equals(texture, other.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
