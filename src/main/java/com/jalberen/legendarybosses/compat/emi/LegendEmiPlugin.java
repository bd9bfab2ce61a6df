/*
 * Adds to EMI's smithing category one recipe for each infusion display that has at least one base.
 * Each recipe takes the material ingredient and all bases as inputs and every ranked result as
 * outputs. It draws the material, a generated base, an arrow, a generated result and the rank
 * line.
 */
package com.jalberen.legendarybosses.compat.emi;

import com.jalberen.legendarybosses.compat.InfusionDisplay;
import com.jalberen.legendarybosses.rank.LegendRank;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.BasicEmiRecipe;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.render.EmiTexture;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.List;
import java.util.Random;

/** EMI integration: one recipe per Legend infusion, with the ranked results cycling through the output slot. */
@EmiEntrypoint
public class LegendEmiPlugin implements EmiPlugin {
    @Override
    public void register(EmiRegistry registry) {
        for (InfusionDisplay display : InfusionDisplay.collect(registry.getRecipeManager())) {
            // Displays with no bases are skipped because nextInt(bases.size()) in addWidgets would
            // throw on an empty list.
            if (!display.bases().isEmpty()) registry.addRecipe(new InfusionRecipe(display));
        }
    }

    private static final class InfusionRecipe extends BasicEmiRecipe {
        private final InfusionDisplay display;
        private final List<EmiStack> bases;
        private final List<EmiStack> results;
        /**
         * Both generated slots share this seed, and bases and results have equal length, so they
         * pick the same index and show a matching base and result.
         */
        private final int unique = new Random().nextInt();

        InfusionRecipe(InfusionDisplay display) {
            // A 112 by 30 area, which leaves room for the result slot at x 78 and the rank line at
            // y 21.
            super(VanillaEmiRecipeCategories.SMITHING, display.id(), 112, 30);
            this.display = display;
            bases = display.bases().stream().map(EmiStack::of).toList();
            results = display.outputs().stream().map(EmiStack::of).toList();
            // The material ingredient must be added first, because addWidgets reads it back as
            // inputs.get(0).
            inputs.add(EmiIngredient.of(display.materials().stream().map(EmiStack::of).toList()));
            inputs.add(EmiIngredient.of(bases));
            outputs.addAll(results);
        }

        @Override
        public boolean supportsRecipeTree() {
            // Kept out of EMI's recipe tree.
            return false;
        }

        @Override
        public void addWidgets(WidgetHolder widgets) {
            widgets.addSlot(inputs.get(0), 0, 0);
            widgets.addGeneratedSlot(r -> bases.get(r.nextInt(bases.size())), unique, 18, 0);
            widgets.addTexture(EmiTexture.EMPTY_ARROW, 46, 1);
            // recipeContext ties the generated result slot to this recipe.
            widgets.addGeneratedSlot(r -> results.get(r.nextInt(results.size())), unique, 78, 0)
                    .recipeContext(this);
            widgets.addText(LegendRank.describe(display.rank()), 0, 21, 0xFFFFFF, true);
        }
    }
}
