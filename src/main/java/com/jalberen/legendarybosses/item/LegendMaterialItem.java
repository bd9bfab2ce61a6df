/*
 * Rank-bound crafting material: the rank number is fixed when the item is constructed and is read
 * by rank() and by the hover tooltip. The tooltip adds LegendRank's description of that rank, then
 * a gray translated line given the numerals for rank minus one and for rank.
 */
package com.jalberen.legendarybosses.item;

import com.jalberen.legendarybosses.rank.LegendRank;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A rank-bound crafting material. Carries its rank so the tooltip can explain
 * where it sits and what it's for.
 */
public class LegendMaterialItem extends Item {

    private final int rank;

    public LegendMaterialItem(int rank, Properties props) {
        super(props);
        this.rank = rank;
    }

    public int rank() {
        return rank;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(LegendRank.describe(rank));
        // Both numerals come from LegendRank.numeral; at rank 1 the first argument is 0, so how
        // that renders is up to LegendRank.
        tooltip.add(Component.translatable("tooltip.legendarybosses.material.use",
                LegendRank.numeral(rank - 1), LegendRank.numeral(rank))
                .withStyle(ChatFormatting.GRAY));
    }
}
