// Stand-in for Minecraft's menu slot: one index of a container at a screen position.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Lacks Minecraft's safeTake, tryRemove and count-limited safeInsert overload, so callers get only
 * the members shown here.
 */
public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x;
    public final int y;
    private ResourceLocation backgroundAtlas;
    private ResourceLocation backgroundSprite;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() { return slot; }

    public ItemStack getItem() { return container.getItem(slot); }

    public boolean hasItem() { return !getItem().isEmpty(); }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setByPlayer(ItemStack stack) { set(stack); }

    public void setByPlayer(ItemStack stack, ItemStack previous) { set(stack); }

    public void setChanged() { container.setChanged(); }

    public boolean mayPlace(ItemStack stack) { return true; }

    public boolean mayPickup(Player player) { return true; }

    public boolean isActive() { return true; }

    public int getMaxStackSize() { return container.getMaxStackSize(); }

    public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    public void onTake(Player player, ItemStack stack) { setChanged(); }

    public ItemStack remove(int amount) { return container.removeItem(slot, amount); }

    /** Puts as much of stack as fits into this slot; returns what is left of it. */
    public ItemStack safeInsert(ItemStack stack) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack here = getItem();
        int room = getMaxStackSize(stack) - here.getCount();
        int move = Math.min(stack.getCount(), room);
        if (move <= 0) return stack;
        // Calls set directly, where Minecraft's safeInsert calls setByPlayer, so a subclass
        // overriding setByPlayer is not reached from here.
        if (here.isEmpty()) set(stack.split(move));
        else if (ItemStack.isSameItemSameComponents(here, stack)) {
            stack.shrink(move);
            here.grow(move);
            set(here);
        }
        return stack;
    }

    public Slot setBackground(ResourceLocation atlas, ResourceLocation sprite) {
        this.backgroundAtlas = atlas;
        this.backgroundSprite = sprite;
        return this;
    }

    public ResourceLocation getBackgroundAtlas() { return backgroundAtlas; }

    public ResourceLocation getBackgroundSprite() { return backgroundSprite; }
}
