/*
 * Defines an item that always shows the enchantment glint and adds three styled, translatable
 * lines to its tooltip.
 */
package com.jalberen.legendarybosses.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Showcase amulet: always rendered with the enchantment glint, with a
 * descriptive tooltip.
 */
public class ShowcaseAmuletItem extends Item {

    public ShowcaseAmuletItem(Item.Properties props) {
        super(props);
    }

    /**
     * Returning true means the glint renders on every stack of this item, whether or not it
     * carries any enchantments.
     */
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // Lines show in the order they are added: the effect line in light purple, then a gray
        // note, then a dark gray italic line whose key has no amulet segment.
        tooltip.add(Component.translatable("tooltip.legendarybosses.showcase_amulet.effect")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.translatable("tooltip.legendarybosses.showcase_amulet.note")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.legendarybosses.showcase.kit")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
