// Stand-in for EMI's runtime side: runs a plugin and keeps its recipes, categories and
// workstations; Widgets keeps what a recipe's addWidgets places.
package dev.emi.emi.host;

import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.widget.Widget;
import dev.emi.emi.api.widget.WidgetHolder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.item.crafting.RecipeManager;

public class EmiRegistrations implements EmiRegistry {
    private final RecipeManager recipeManager;
    private final List<EmiRecipe> recipes = new ArrayList<>();
    private final List<EmiRecipeCategory> categories = new ArrayList<>();
    private final Map<EmiRecipeCategory, List<EmiIngredient>> workstations = new LinkedHashMap<>();

    public EmiRegistrations(RecipeManager recipeManager) {
        this.recipeManager = recipeManager;
    }

    public static EmiRegistrations run(EmiPlugin plugin, RecipeManager recipeManager) {
        EmiRegistrations registrations = new EmiRegistrations(recipeManager);
        plugin.register(registrations);
        return registrations;
    }

    @Override public RecipeManager getRecipeManager() { return recipeManager; }
    @Override public void addRecipe(EmiRecipe recipe) { recipes.add(recipe); }
    @Override public void addCategory(EmiRecipeCategory category) { categories.add(category); }

    @Override
    public void addWorkstation(EmiRecipeCategory category, EmiIngredient workstation) {
        workstations.computeIfAbsent(category, c -> new ArrayList<>()).add(workstation);
    }

    public List<EmiRecipe> recipes() { return recipes; }
    public List<EmiRecipeCategory> categories() { return categories; }
    public Map<EmiRecipeCategory, List<EmiIngredient>> workstations() { return workstations; }

    /** The widgets a recipe lays out in its display area. */
    public static final class Widgets implements WidgetHolder {
        private final int width;
        private final int height;
        private final List<Widget> widgets = new ArrayList<>();

        public Widgets(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public static Widgets of(EmiRecipe recipe) {
            Widgets holder = new Widgets(recipe.getDisplayWidth(), recipe.getDisplayHeight());
            recipe.addWidgets(holder);
            return holder;
        }

        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }

        @Override
        public <T extends Widget> T add(T widget) {
            widgets.add(widget);
            return widget;
        }

        public List<Widget> widgets() { return widgets; }
    }
}
