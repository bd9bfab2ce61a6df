// Stand-in for the view of a recipe's laid-out slots.
package mezz.jei.api.gui.ingredient;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotsView {
    List<List<ItemStack>> getSlotStacks();
}
