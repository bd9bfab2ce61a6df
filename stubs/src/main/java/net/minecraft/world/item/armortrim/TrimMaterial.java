// Stand-in for Minecraft's armor trim material (registry entry named by its asset id).
package net.minecraft.world.item.armortrim;

public record TrimMaterial(String assetName) {}
