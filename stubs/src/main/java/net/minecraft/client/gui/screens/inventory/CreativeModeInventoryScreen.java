// Stand-in for the creative inventory: which tab is open (the inventory tab or not) is settable.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    private boolean inventoryOpen;

    public CreativeModeInventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.empty());
        this.imageHeight = 136;
        this.imageWidth = 195;
    }

    public boolean isInventoryOpen() { return inventoryOpen; }

    public void setInventoryOpen(boolean open) {
        this.inventoryOpen = open;
    }
}
