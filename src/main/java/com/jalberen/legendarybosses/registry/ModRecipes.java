/*
 * Registers the single recipe serializer, for legend infusion recipes, under
 * legendarybosses:legend_infusion. Because it is passed as a constructor reference, a new
 * LegendInfusionRecipe.Serializer is created only when the recipe serializer registry fires.
 */
package com.jalberen.legendarybosses.registry;

import com.jalberen.legendarybosses.rank.LegendInfusionRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRecipes {
  public static final DeferredRegister<RecipeSerializer<?>>
      SERIALIZERS = DeferredRegister.create(
          Registries.RECIPE_SERIALIZER, "legendarybosses");

  private ModRecipes() {}

  public static final DeferredHolder<
          RecipeSerializer<?>, LegendInfusionRecipe.Serializer>
      LEGEND_INFUSION =
          SERIALIZERS.register(
              "legend_infusion", LegendInfusionRecipe.Serializer::new);
}
