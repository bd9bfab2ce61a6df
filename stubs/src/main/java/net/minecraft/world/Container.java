// Stand-in for Minecraft's item container: indexed stacks.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    ItemStack removeItem(int slot, int amount);

    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    void setChanged();

    /**
     * Defaults to true here, whereas in Minecraft each container must implement this itself.
     */
    default boolean stillValid(Player player) { return true; }

    default int getMaxStackSize() { return 99; }

    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }

    void clearContent();
}
