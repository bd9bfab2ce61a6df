package com.jalberen.legendarybosses.item;

import com.jalberen.legendarybosses.client.ShowcaseClient;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Showcase guide (Creator Kit only): using it opens the showcase guide screen.
 */
public class ShowcaseGuideItem extends Item {

    public ShowcaseGuideItem(Item.Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // ShowcaseClient is only reached on the client side, so a dedicated server never loads it.
        if (level.isClientSide) ShowcaseClient.openGuide();
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
