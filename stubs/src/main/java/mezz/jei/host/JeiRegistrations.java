// Stand-in for JEI's runtime side: runs a plugin's registration hooks and keeps what it registers
// (categories, recipes per type, catalysts per type); the layout builder keeps each slot laid out.
package mezz.jei.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class JeiRegistrations implements IRecipeCategoryRegistration, IRecipeRegistration, IRecipeCatalystRegistration, IJeiHelpers {
    private final List<IRecipeCategory<?>> categories = new ArrayList<>();
    private final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    private final IGuiHelper guiHelper = new GuiHelper();

    /** Runs the plugin's hooks in JEI's order and returns what it registered. */
    public static JeiRegistrations run(IModPlugin plugin) {
        JeiRegistrations registrations = new JeiRegistrations();
        // Only these three hooks run, in the same relative order JEI uses; the plugin's other
        // hooks, such as subtypes, ingredients, transfer handlers, GUI handlers and runtime, are
        // never called here.
        plugin.registerCategories(registrations);
        plugin.registerRecipes(registrations);
        plugin.registerRecipeCatalysts(registrations);
        return registrations;
    }

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... added) {
        categories.addAll(List.of(added));
    }

    @Override
    public <T> void addRecipes(RecipeType<T> recipeType, List<T> added) {
        recipes.computeIfAbsent(recipeType, t -> new ArrayList<>()).addAll(added);
    }

    @Override
    public void addRecipeCatalyst(ItemStack catalyst, RecipeType<?>... recipeTypes) {
        for (RecipeType<?> type : recipeTypes) catalysts.computeIfAbsent(type, t -> new ArrayList<>()).add(catalyst);
    }

    @Override
    public void addRecipeCatalyst(ItemLike catalyst, RecipeType<?>... recipeTypes) {
        addRecipeCatalyst(new ItemStack(catalyst), recipeTypes);
    }

    @Override
    public IJeiHelpers getJeiHelpers() { return this; }

    @Override
    public IGuiHelper getGuiHelper() { return guiHelper; }

    public List<IRecipeCategory<?>> categories() { return categories; }
    public Map<RecipeType<?>, List<Object>> recipes() { return recipes; }
    public Map<RecipeType<?>, List<ItemStack>> catalysts() { return catalysts; }

    /** A plain drawable of a given size (or an item icon) that draws nothing. */
    public record Drawable(int width, int height, ItemStack stack) implements IDrawableStatic {
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        /**
         * Draws nothing, unlike JEI's drawables, which put their image or item on screen.
         */
        @Override public void draw(GuiGraphics guiGraphics, int xOffset, int yOffset) {}
    }

    static final class GuiHelper implements IGuiHelper {
        @Override
        public IDrawable createDrawableItemStack(ItemStack stack) {
            return new Drawable(16, 16, stack);
        }

        @Override
        public IDrawableStatic getSlotDrawable() {
            return new Drawable(18, 18, ItemStack.EMPTY);
        }

        @Override
        public IDrawableStatic getRecipeArrow() {
            return new Drawable(24, 17, ItemStack.EMPTY);
        }
    }

    /** One slot as the category laid it out. */
    public static final class Slot implements IRecipeSlotBuilder {
        public final RecipeIngredientRole role;
        public final int x;
        public final int y;
        public final List<ItemStack> stacks = new ArrayList<>();
        public IDrawable background;

        Slot(RecipeIngredientRole role, int x, int y) {
            this.role = role;
            this.x = x;
            this.y = y;
        }

        @Override
        public IRecipeSlotBuilder setBackground(IDrawable background, int xOffset, int yOffset) {
            // The offsets are ignored here, while JEI draws the background shifted by them.
            this.background = background;
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStacks(List<ItemStack> added) {
            stacks.addAll(added);
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStack(ItemStack stack) {
            stacks.add(stack);
            return this;
        }
    }

    /** Keeps the slots and focus links a category's setRecipe makes. */
    public static final class LayoutBuilder implements IRecipeLayoutBuilder {
        public final List<Slot> slots = new ArrayList<>();
        public final List<List<IRecipeSlotBuilder>> focusLinks = new ArrayList<>();

        @Override
        public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
            Slot slot = new Slot(role, x, y);
            slots.add(slot);
            return slot;
        }

        @Override
        public void createFocusLink(IRecipeSlotBuilder... linked) {
            focusLinks.add(List.of(linked));
        }
    }
}
