// Stand-in for JEI's drawable factory.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import net.minecraft.world.item.ItemStack;

/**
 * Declares only three of the many drawable factories JEI's helper offers.
 */
public interface IGuiHelper {
    IDrawable createDrawableItemStack(ItemStack stack);

    IDrawableStatic getSlotDrawable();

    IDrawableStatic getRecipeArrow();
}
