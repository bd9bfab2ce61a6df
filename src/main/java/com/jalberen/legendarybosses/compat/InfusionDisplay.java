package com.jalberen.legendarybosses.compat;

import com.jalberen.legendarybosses.rank.LegendInfusionRecipe;
import com.jalberen.legendarybosses.rank.LegendRank;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipe;

/**
 * One Legend infusion exposed to the recipe viewers: the material it takes, the rank it grants, and the gear it
 * accepts together with the rank-bearing result each piece becomes. Gear is enumerated from the item registry.
 */
public record InfusionDisplay(
        ResourceLocation id,
        List<ItemStack> materials,
        int rank,
        List<ItemStack> bases,
        List<ItemStack> outputs) {
    /** Every Legend infusion recipe in the given recipe manager, in ascending rank order. */
    public static List<InfusionDisplay> collect(RecipeManager recipes) {
        // The registry is scanned once here and the result is shared by every recipe.
        List<Item> gear = infusableItems();
        List<InfusionDisplay> out = new ArrayList<>();
        for (RecipeHolder<SmithingRecipe> holder : recipes.getAllRecipesFor(RecipeType.SMITHING)) {
            // Only Legend infusions are kept. Other smithing recipes are left out.
            if (holder.value() instanceof LegendInfusionRecipe infusion) {
                out.add(of(holder.id(), infusion, gear));
            }
        }
        // Sorted by rank only. Recipes of equal rank keep the order the recipe manager gave them.
        out.sort(Comparator.comparingInt(InfusionDisplay::rank));
        return out;
    }

    /** Gear whose built-in rank is {@code rank - 1} comes first, then lower-ranked gear raised to {@code rank - 1}. */
    private static InfusionDisplay of(ResourceLocation id, LegendInfusionRecipe recipe, List<Item> gear) {
        int rank = recipe.rank();
        List<ItemStack> bases = new ArrayList<>();
        List<ItemStack> outputs = new ArrayList<>();
        for (Item item : gear) {
            // Two passes put gear already one rank below first. For rank 3, built-in rank 2 comes
            // first, then 0 and 1. Gear at or above the recipe's rank never appears.
            if (LegendRank.builtIn(item) == rank - 1) add(item, rank, bases, outputs);
        }
        for (Item item : gear) {
            if (LegendRank.builtIn(item) < rank - 1) add(item, rank, bases, outputs);
        }
        return new InfusionDisplay(id, Arrays.asList(recipe.material().getItems()), rank, bases, outputs);
    }

    private static void add(Item item, int rank, List<ItemStack> bases, List<ItemStack> outputs) {
        ItemStack base = new ItemStack(item);
        // The base is shown at rank minus one, the level the infusion starts from.
        if (LegendRank.of(base) < rank - 1) LegendRank.set(base, rank - 1);
        // The result is a copy, so setting its rank leaves the base stack unchanged.
        ItemStack result = base.copy();
        LegendRank.set(result, rank);
        bases.add(base);
        outputs.add(result);
    }

    private static List<Item> infusableItems() {
        List<Item> items = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            // An item whose stack or check throws is skipped, so one item cannot abort the whole
            // list.
            try {
                if (LegendRank.isInfusable(new ItemStack(item))) items.add(item);
            } catch (RuntimeException ignored) {
            }
        }
        return items;
    }
}
