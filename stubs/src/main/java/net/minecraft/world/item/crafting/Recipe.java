// Stand-in for Minecraft's recipe: matches an input and assembles a result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Minecraft's interface also declares getIngredients and other default methods, which this stub
 * leaves out.
 */
public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);

    ItemStack assemble(T input, HolderLookup.Provider registries);

    boolean canCraftInDimensions(int width, int height);

    ItemStack getResultItem(HolderLookup.Provider registries);

    default boolean isSpecial() { return false; }

    RecipeSerializer<?> getSerializer();

    RecipeType<?> getType();
}
