// Stand-in for Minecraft's trim pattern keys used by the mod.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the silence and rib keys exist here, whereas Minecraft's class defines a key for every
 * vanilla trim pattern.
 */
public final class TrimPatterns {
    private TrimPatterns() {}

    public static final ResourceKey<TrimPattern> SILENCE = key("silence");
    public static final ResourceKey<TrimPattern> RIB = key("rib");

    private static ResourceKey<TrimPattern> key(String name) {
        return ResourceKey.create(Registries.TRIM_PATTERN, ResourceLocation.withDefaultNamespace(name));
    }
}
