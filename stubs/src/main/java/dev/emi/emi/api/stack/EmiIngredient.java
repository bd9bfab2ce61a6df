// Stand-in for an EMI ingredient: one or more stacks it stands for.
package dev.emi.emi.api.stack;

import java.util.ArrayList;
import java.util.List;

public interface EmiIngredient {
    List<EmiStack> getEmiStacks();

    default boolean isEmpty() {
        return getEmiStacks().isEmpty();
    }

    static EmiIngredient of(List<? extends EmiIngredient> list) {
        if (list.size() == 1) return list.get(0);
        List<EmiStack> stacks = new ArrayList<>();
        for (EmiIngredient ingredient : list) stacks.addAll(ingredient.getEmiStacks());
        return new ListEmiIngredient(stacks);
    }
}
