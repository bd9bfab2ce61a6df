/*
 * Boots one client game for the whole class and drives the JEI and EMI plugins through the host
 * registration helpers, then checks what each viewer registers for the infusion recipes. Both
 * tests compare the registered ids with RECIPES, so the order of ranks one to six is itself
 * checked. The JEI test lays out the rank-4 display and inspects its slots. The EMI test samples
 * the rank-6 recipe's generated slots over twenty seeds. The game is booted in boot and stopped in
 * stop, so both tests read the same world.
 */
package com.jalberen.legendarybosses.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.jalberen.legendarybosses.compat.emi.LegendEmiPlugin;
import com.jalberen.legendarybosses.compat.jei.LegendJeiPlugin;
import com.jalberen.legendarybosses.rank.LegendRank;
import com.jalberen.legendarybosses.registry.ModItems;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.GeneratedSlotWidget;
import dev.emi.emi.api.widget.TextWidget;
import dev.emi.emi.host.EmiRegistrations;
import host.Start;
import java.nio.file.Path;
import java.util.List;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.host.JeiRegistrations;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J59, J60: JEI and EMI, calling the plugins as they do, show one infusion per recipe file, in rank order. */
class RecipeViewersTest {
    /**
     * Expected ids in display order, e.g. rank 4 gives "legendarybosses:legend_infusion_rank_4";
     * index 3 is therefore rank 4 and index 5 is rank 6.
     */
    private static final List<String> RECIPES = List.of(1, 2, 3, 4, 5, 6).stream()
            .map(rank -> "legendarybosses:legend_infusion_rank_" + rank).toList();
    private static Start game;

    @BeforeAll
    static void boot(@TempDir Path dir) {
        // A client boot is needed because the EMI test reads the recipe manager of
        // Minecraft.getInstance().level.
        game = Start.boot(dir, Dist.CLIENT);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    private static int rank(ItemStack stack) {
        return LegendRank.of(stack);
    }

    @Test
    @SuppressWarnings("unchecked")
    void jeiShowsTheInfusionCategoryWithEachRecipe() {
        JeiRegistrations jei = JeiRegistrations.run(new LegendJeiPlugin());

        // The category list is untyped here, hence the unchecked cast and the warning suppression
        // on the method.
        IRecipeCategory<InfusionDisplay> category = (IRecipeCategory<InfusionDisplay>) jei.categories().get(0);
        assertEquals(1, jei.categories().size());
        assertSame(LegendJeiPlugin.INFUSION, category.getRecipeType());
        assertEquals("Legend Infusion", category.getTitle().getString());
        assertEquals(List.of(Items.SMITHING_TABLE), jei.catalysts().get(LegendJeiPlugin.INFUSION).stream().map(ItemStack::getItem).toList());
        // The recipes are cast through List<?>, so a wrong element type only shows as a
        // ClassCastException when d.id() runs in the stream below.
        List<InfusionDisplay> displays = (List<InfusionDisplay>) (List<?>) jei.recipes().get(LegendJeiPlugin.INFUSION);
        assertEquals(RECIPES, displays.stream().map(d -> d.id().toString()).toList());

        // Rank 4: molten core raises gear of rank 3 (listed first) and below to 4; the base and output slots cycle together.
        InfusionDisplay four = displays.get(3);
        JeiRegistrations.LayoutBuilder layout = new JeiRegistrations.LayoutBuilder();
        category.setRecipe(layout, four, null);
        // Slots are read by position: setRecipe is expected to add material, base and output in
        // that order.
        JeiRegistrations.Slot material = layout.slots.get(0), base = layout.slots.get(1), output = layout.slots.get(2);
        assertEquals(List.of(ModItems.MOLTEN_CORE.get()), material.stacks.stream().map(ItemStack::getItem).toList());
        assertEquals(RecipeIngredientRole.OUTPUT, output.role);
        // A single focus group links base and output, so focusing one slot picks the matching
        // stack in the other.
        assertEquals(List.of(List.of(base, output)), layout.focusLinks);
        assertEquals(base.stacks.size(), output.stacks.size());
        assertSame(ModItems.DREAD_BLADE.get(), base.stacks.get(0).getItem());
        // Index i of base and output must be the same item, going from rank 3 to rank 4; the first
        // base stack is the dread blade.
        for (int i = 0; i < base.stacks.size(); i++) {
            assertSame(base.stacks.get(i).getItem(), output.stacks.get(i).getItem());
            assertEquals(3, rank(base.stacks.get(i)));
            assertEquals(4, rank(output.stacks.get(i)));
        }
        // Items whose built-in rank is already 4 or more must not appear as inputs.
        assertFalse(base.stacks.stream().anyMatch(s -> LegendRank.builtIn(s.getItem()) >= 4), "gear at the rank or above is left out");
    }

    @Test
    void emiShowsOneSmithingRecipePerInfusion() {
        // Runs the plugin against the live level's recipe manager, which exists only because the
        // class booted a client.
        EmiRegistrations emi = EmiRegistrations.run(new LegendEmiPlugin(), Minecraft.getInstance().level.getRecipeManager());

        assertEquals(RECIPES, emi.recipes().stream().map(r -> r.getId().toString()).toList());
        EmiRecipe six = emi.recipes().get(5);
        assertSame(VanillaEmiRecipeCategories.SMITHING, six.getCategory());
        assertFalse(six.supportsRecipeTree());
        assertSame(ModItems.CREATION_SHARD.get(), ((EmiStack) six.getInputs().get(0)).getItemStack().getItem());

        // The two generated slots share one seed: each refresh shows a base of rank 5 and that same item at rank 6.
        EmiRegistrations.Widgets widgets = EmiRegistrations.Widgets.of(six);
        // Widget 1 is the base slot, widget 3 the result slot, and widget 4 the text checked at
        // the end.
        GeneratedSlotWidget base = (GeneratedSlotWidget) widgets.widgets().get(1), result = (GeneratedSlotWidget) widgets.widgets().get(3);
        assertSame(six, result.getRecipe());
        // Each step is fed as the slot seed, so twenty different draws are compared pairwise for
        // the same item, rank 5 to rank 6.
        for (long step = 0; step < 20; step++) {
            ItemStack b = ((EmiStack) base.getStack(step)).getItemStack(), r = ((EmiStack) result.getStack(step)).getItemStack();
            assertSame(b.getItem(), r.getItem());
            assertEquals(5, rank(b));
            assertEquals(6, rank(r));
        }
        // The label text must equal the rank-6 description exactly.
        assertEquals(LegendRank.describe(6).getString(), ((TextWidget) widgets.widgets().get(4)).text.getString());
    }
}
