// Stand-in for a single EMI stack wrapping an item stack.
package dev.emi.emi.api.stack;

import java.util.List;
import net.minecraft.world.item.ItemStack;

/**
 * Concrete here; EMI's EmiStack is abstract, and of() returns an item subclass.
 */
public class EmiStack implements EmiIngredient {
    private final ItemStack stack;

    protected EmiStack(ItemStack stack) {
        this.stack = stack;
    }

    public static EmiStack of(ItemStack stack) {
        return new EmiStack(stack);
    }

    public ItemStack getItemStack() { return stack; }

    @Override
    public List<EmiStack> getEmiStacks() { return List.of(this); }

    @Override
    public boolean isEmpty() { return stack.isEmpty(); }

    @Override
    public String toString() { return "EmiStack(" + stack + ")"; }
}
