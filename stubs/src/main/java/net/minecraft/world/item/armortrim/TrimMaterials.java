// Stand-in for Minecraft's trim material keys used by the mod.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the redstone and amethyst keys exist here, whereas Minecraft's class defines a key for
 * every vanilla trim material.
 */
public final class TrimMaterials {
    private TrimMaterials() {}

    public static final ResourceKey<TrimMaterial> REDSTONE = key("redstone");
    public static final ResourceKey<TrimMaterial> AMETHYST = key("amethyst");

    private static ResourceKey<TrimMaterial> key(String name) {
        return ResourceKey.create(Registries.TRIM_MATERIAL, ResourceLocation.withDefaultNamespace(name));
    }
}
