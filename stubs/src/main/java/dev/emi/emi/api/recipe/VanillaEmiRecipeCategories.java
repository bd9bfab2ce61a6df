// Stand-in for EMI's vanilla categories the mod adds to.
package dev.emi.emi.api.recipe;

import net.minecraft.resources.ResourceLocation;

public final class VanillaEmiRecipeCategories {
    private VanillaEmiRecipeCategories() {}

    public static final EmiRecipeCategory CRAFTING = new EmiRecipeCategory(ResourceLocation.withDefaultNamespace("crafting"));
    public static final EmiRecipeCategory SMITHING = new EmiRecipeCategory(ResourceLocation.withDefaultNamespace("smithing"));
}
