// Stand-in for Minecraft's wearable-item interface: the equipment slot an item goes to, and equipping by use.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    /** Right-click equip: the held stack goes to its slot, what was worn comes to the hand. */
    default InteractionResultHolder<ItemStack> swapWithEquipmentSlot(Item item, Level level, Player player,
                                                                     InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        EquipmentSlot slot = getEquipmentSlot();
        ItemStack worn = player.getItemBySlot(slot);
        if (ItemStack.matches(held, worn)) return InteractionResultHolder.fail(held);
        ItemStack toHand = worn.isEmpty() ? held : worn.copyAndClear();
        ItemStack toSlot = player.isCreative() ? held.copy() : held.copyAndClear();
        player.setItemSlot(slot, toSlot);
        return InteractionResultHolder.sidedSuccess(toHand, level.isClientSide());
    }

    static Equipable get(ItemStack stack) {
        return stack.getItem() instanceof Equipable e ? e : null;
    }
}
