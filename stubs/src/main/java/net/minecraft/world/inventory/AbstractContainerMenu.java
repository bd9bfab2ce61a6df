// Stand-in for Minecraft's container menu: its slot list, the carried stack, shift-click moves, and
// sending each changed slot to its synchronizer.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { this.carried = stack; }

    /** The synchronizer is sent every slot now, then each slot that changes. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        for (int i = 0; i < slots.size(); i++) sendSlot(i);
    }

    /** Each slot whose stack changed since it was last sent goes to the synchronizer. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            if (!ItemStack.matches(lastSlots.get(i), slots.get(i).getItem())) sendSlot(i);
        }
    }

    private void sendSlot(int index) {
        ItemStack stack = slots.get(index).getItem().copy();
        lastSlots.set(index, stack);
        if (synchronizer != null) synchronizer.sendSlotChange(this, index, stack.copy());
    }

    public void removed(Player player) {}

    /**
     * Moves stack into the slots [start, end): first onto equal stacks, then into empty slots that
     * accept it. Returns true when anything moved; stack shrinks by what moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            int i = reverse ? end - 1 : start;
            while (!stack.isEmpty() && (reverse ? i >= start : i < end)) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int limit = slot.getMaxStackSize(here);
                    int move = Math.min(stack.getCount(), limit - here.getCount());
                    if (move > 0) {
                        here.grow(move);
                        stack.shrink(move);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            int i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = slots.get(i);
                if (!slot.hasItem() && slot.mayPlace(stack)) {
                    int limit = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), limit)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
