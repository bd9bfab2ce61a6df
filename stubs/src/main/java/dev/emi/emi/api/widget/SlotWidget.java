// Stand-in for a slot widget: the ingredient it shows and, for outputs, its recipe.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;

public class SlotWidget extends Widget {
    protected final EmiIngredient stack;
    protected EmiRecipe recipe;

    public SlotWidget(EmiIngredient stack, int x, int y) {
        super(x, y);
        this.stack = stack;
    }

    public EmiIngredient getStack() { return stack; }
    public EmiRecipe getRecipe() { return recipe; }

    public SlotWidget recipeContext(EmiRecipe recipe) {
        this.recipe = recipe;
        return this;
    }
}
