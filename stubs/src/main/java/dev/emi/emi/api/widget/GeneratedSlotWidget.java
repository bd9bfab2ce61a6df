// Stand-in for a slot whose ingredient is generated from a seeded random.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.stack.EmiIngredient;
import java.util.Random;
import java.util.function.Function;

public class GeneratedSlotWidget extends SlotWidget {
    private final Function<Random, EmiIngredient> generator;
    private final int unique;

    public GeneratedSlotWidget(Function<Random, EmiIngredient> generator, int unique, int x, int y) {
        super(null, x, y);
        this.generator = generator;
        this.unique = unique;
    }

    /** The ingredient for one refresh step; the same step and seed always give the same ingredient. */
    public EmiIngredient getStack(long step) {
        return generator.apply(new Random(unique ^ step));
    }

    @Override
    public EmiIngredient getStack() {
        return getStack(0);
    }
}
