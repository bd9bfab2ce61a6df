package com.jalberen.legendarybosses.item;

import com.jalberen.legendarybosses.client.ShowcaseClient;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Showcase wand (Creator Kit only): using it opens the wand GUI for the boss in view. The GUI's
 * actions are checked again on the server by ShowcaseKit, which wants the wand in hand.
 */
public class ShowcaseWandItem extends Item {

    public ShowcaseWandItem(Item.Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // ShowcaseClient picks the boss under the crosshair, or the nearest one, and says so when
        // there is none. It is only reached on the client side.
        if (level.isClientSide) ShowcaseClient.openWand();
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
