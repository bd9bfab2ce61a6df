package com.jalberen.legendarybosses.item;

import com.jalberen.legendarybosses.client.CodexClient;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Legend Codex. Using it opens the codex screen; its pages come from the kill counts the
 * server syncs to CodexClient.
 */
public class LegendCodexItem extends Item {

    public LegendCodexItem(Item.Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // CodexClient is only reached on the client side, so a dedicated server never loads it.
        if (level.isClientSide) CodexClient.open();
        // The book is not used up.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
