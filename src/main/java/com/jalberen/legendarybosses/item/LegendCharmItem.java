/*
 * Defines charms that take effect only from the Legend Slot. Each item holds one Kind. worn
 * reports whether the slot holds a charm of that exact Kind. The tooltip reads the countered
 * rank's name key and colour from LegendRank.
 */
package com.jalberen.legendarybosses.item;

import com.jalberen.legendarybosses.inventory.LegendSlot;
import com.jalberen.legendarybosses.rank.LegendRank;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Counter charms worn in the Legend Slot; the tooltip names the legend rank each one counters.
 */
public class LegendCharmItem extends Item {

    /**
     * Each kind carries the rank number that its tooltip names as countered.
     */
    public enum Kind {
        DREAD_SIGIL(3, 4),
        MOLTEN_HEART(4, 5),
        HEROBRINE_EYE(5, 6);

        public final int from;
        /** Legend rank named in the tooltip as countered. */
        public final int counters;

        Kind(int from, int counters) {
            this.from = from;
            this.counters = counters;
        }

        /**
         * DREAD_SIGIL becomes "dread_sigil" and is used in the tooltip keys; Locale.ROOT keeps the
         * lowercasing independent of the system language.
         */
        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    private final Kind kind;

    public LegendCharmItem(Kind kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Kind kind() { return kind; }

    /** True when {@code player} wears exactly this charm. */
    public static boolean worn(Player player, Kind kind) {
        // This is false when the slot holds anything other than a charm, or a charm of another
        // kind.
        return LegendSlot.get(player).getItem() instanceof LegendCharmItem charm
                && charm.kind == kind;
    }

    @Override
    public boolean isFoil(ItemStack stack) { return true; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // For example, MOLTEN_HEART passes 5, so the line names rank 5 in that rank's colour.
        tooltip.add(Component.translatable("tooltip.legendarybosses.charm.counters",
                Component.translatable(LegendRank.legendKey(kind.counters)))
                .withStyle(LegendRank.color(kind.counters)));
        tooltip.add(Component.translatable("tooltip.legendarybosses." + kind.key() + ".effect")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.legendarybosses.legend_slot")
                .withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable("tooltip.legendarybosses." + kind.key() + ".lore")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
