// Stand-in for Minecraft's armor trim pattern (registry entry named by its asset id; decal patterns draw unlit).
package net.minecraft.world.item.armortrim;

import net.minecraft.resources.ResourceLocation;

public record TrimPattern(ResourceLocation assetId, boolean decal) {}
