package com.jalberen.legendarybosses.mixin;

import com.jalberen.legendarybosses.inventory.LegendSlot;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds Shift+click support for the legend slot in the player inventory.
 *
 * <ul>
 *   <li><b>out of the slot</b> — the stack moves into the backpack and hotbar (slots 9 to 44);
 *   <li><b>into the slot</b> — a stack from the backpack / hotbar fills the slot when the slot is
 *       empty and accepts it.
 * </ul>
 *
 * <p>Any other click is left to vanilla.
 */
@Mixin(InventoryMenu.class)
public abstract class InventoryMenuMixin extends AbstractContainerMenu {

    protected InventoryMenuMixin(MenuType<?> type, int containerId) {
        super(type, containerId);
    }

    /**
     * Runs before vanilla and can cancel it. Returning without setting a value lets vanilla's own
     * quickMoveStack handle the click.
     */
    @Inject(method = "quickMoveStack", at = @At("HEAD"), cancellable = true)
    private void legendarybosses$quickMoveLegend(
        Player player, int index, CallbackInfoReturnable<ItemStack> cir) {
        // A negative index means this menu has no legend slot, so every click is left to vanilla.
        int legend = LegendSlot.indexIn(this);
        if (legend < 0 || index < 0 || index >= this.slots.size()
            || !this.slots.get(index).hasItem()) {
            return;
        }

        Slot slot = this.slots.get(index);
        ItemStack stack = slot.getItem();
        // Copied before moveItemStackTo shrinks the stack in place. The non-empty copy tells the
        // caller that something moved.
        ItemStack original = stack.copy();
        if (index == legend) {
            // Out of the slot: into the backpack or the hotbar.
            if (!this.moveItemStackTo(stack, 9, 45, false)) {
                // Nothing fit into slots 9 to 44. Returning EMPTY still cancels vanilla, so the
                // stack stays in the legend slot.
                cir.setReturnValue(ItemStack.EMPTY);
                return;
            }
        } else if (index >= 9 && index < 45 && LegendSlot.accepts(stack)
            && !this.slots.get(legend).hasItem()) {
            // Into the slot — from the backpack / hotbar only, and only when the slot is free.
            if (!this.moveItemStackTo(stack, legend, legend + 1, false)) {
                // A failed move changed nothing, so vanilla handles the click as usual.
                return;
            }
        } else {
            return;
        }

        // The slot is cleared only when the whole stack moved. A partial move keeps the remainder
        // and just marks the slot changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, stack);
        cir.setReturnValue(original);
    }
}
