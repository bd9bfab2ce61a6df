package com.jalberen.legendarybosses.util;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The totems of undying a player carries, counted and spent one at a time for Null's SIGKILL.
 * Totems are looked for in the offhand and the main inventory, hotbar included.
 */
public final class TotemCompat {

    /** Every totem carried, whole stacks counted, so a hoard of stacked totems counts in full. */
    public static int countTotems(ServerPlayer player) {
        int count = 0;
        if (isTotem(player.getOffhandItem())) count += player.getOffhandItem().getCount();
        for (ItemStack stack : player.getInventory().items) {
            if (isTotem(stack)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Takes one totem from the player and returns it as a one-item stack, or
     * {@link ItemStack#EMPTY} when none is left.
     */
    public static ItemStack consumeTotem(ServerPlayer player) {
        ItemStack from = find(player);
        if (from.isEmpty()) return ItemStack.EMPTY;
        // The copy is taken before the shrink, so the spent stack still holds the totem.
        ItemStack spent = from.copyWithCount(1);
        from.shrink(1);
        return spent;
    }

    /** The stack a totem is taken from: the hands first, as a vanilla totem is, then the
     *  main inventory in slot order. */
    private static ItemStack find(ServerPlayer player) {
        if (isTotem(player.getMainHandItem())) return player.getMainHandItem();
        if (isTotem(player.getOffhandItem())) return player.getOffhandItem();
        for (ItemStack stack : player.getInventory().items) {
            if (isTotem(stack)) return stack;
        }
        return ItemStack.EMPTY;
    }

    private static boolean isTotem(ItemStack stack) {
        // An empty stack is air, never a totem.
        return stack.is(Items.TOTEM_OF_UNDYING);
    }

    private TotemCompat() {
    }
}
