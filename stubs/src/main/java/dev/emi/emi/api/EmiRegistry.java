// Stand-in for what an EMI plugin registers into: recipes, categories, workstations.
package dev.emi.emi.api;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiIngredient;
import net.minecraft.world.item.crafting.RecipeManager;

public interface EmiRegistry {
    RecipeManager getRecipeManager();

    void addRecipe(EmiRecipe recipe);

    void addCategory(EmiRecipeCategory category);

    void addWorkstation(EmiRecipeCategory category, EmiIngredient workstation);
}
