// Stand-in for the builder a category lays its slots out with.
package mezz.jei.api.gui.builder;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeLayoutBuilder {
    IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y);

    void createFocusLink(IRecipeSlotBuilder... slots);
}
