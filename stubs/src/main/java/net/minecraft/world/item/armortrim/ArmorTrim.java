// Stand-in for Minecraft's armor trim component: a material and a pattern holder, naming the trim textures.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorMaterial;

public record ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {
    /** The leggings-layer trim sprite for armor of the given material. */
    public ResourceLocation innerTexture(Holder<ArmorMaterial> armorMaterial) {
        return texture("_leggings_");
    }

    /** The outer-layer trim sprite for armor of the given material. */
    public ResourceLocation outerTexture(Holder<ArmorMaterial> armorMaterial) {
        return texture("_");
    }

    private ResourceLocation texture(String infix) {
        ResourceLocation id = pattern.value().assetId();
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                "trims/models/armor/" + id.getPath() + infix + material.value().assetName());
    }
}
