// Stand-in for Minecraft's container synchronizer: where a server menu's slot changes go (the owner's client).
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface ContainerSynchronizer {
    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);
}
