package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.inventory.LegendSlot;
import com.jalberen.legendarybosses.rank.LegendRank;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Legendary ward: rank-bearing armor reduces incoming damage to players by a percentage.
 *
 * <p>Ward = {@value #BASE} + {@value #PER_RANK} per {@link LegendRank}, summed across all four
 * armor slots plus the {@link LegendSlot}, capped at {@value #MAX}%.
 *
 * <p>Hits that {@link EqualityHandler} treats as prices are not reduced.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class LegendWard {

    /** Base % for any armor carrying a rank at all. */
    public static final int BASE = 4;
    /** Added % per {@link LegendRank} level. */
    public static final int PER_RANK = 2;
    /**
     * Cap on the summed ward, so incoming damage is never cut by more than half.
     */
    public static final int MAX = 50;

    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private LegendWard() {}

    /** Ward contribution of one stack, % (0 for anything that isn't rank-bearing armor). */
    public static int of(ItemStack stack) {
        if (stack.isEmpty() || !LegendRank.isArmor(stack)) return 0;
        int rank = LegendRank.builtIn(stack.getItem());
        // Rank 0 or lower gives nothing; rank 3 gives 4 + 2 × 3 = 10%.
        return rank > 0 ? BASE + PER_RANK * rank : 0;
    }

    /** Total ward %, capped at {@link #MAX}. */
    public static int total(Player player) {
        int sum = 0;
        for (EquipmentSlot slot : ARMOR) sum += of(player.getItemBySlot(slot));
        sum += of(LegendSlot.get(player));
        // Five rank-3 pieces sum to exactly 50, so any ward above that is lost to the cap.
        return Math.min(sum, MAX);
    }

    /**
     * Reduces incoming damage by the player's total ward.
     * Bypasses-invulnerability sources and prices ({@link EqualityHandler}) are left whole.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Only the server adjusts damage.
        if (player.level().isClientSide) return;
        // Sources tagged as bypassing invulnerability always land in full.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        if (EqualityHandler.pricesHit(player, event.getSource())) return;
        int ward = total(player);
        if (ward <= 0) return;
        // Scales what earlier handlers left, so reductions stack multiplicatively; a 30% ward
        // turns 10 damage into 7.
        event.setNewDamage(event.getNewDamage() * (1f - ward / 100f));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTooltip(ItemTooltipEvent event) {
        int ward = of(event.getItemStack());
        if (ward <= 0) return;
        List<Component> tip = event.getToolTip();
        // Inserted as the third line, or appended when the tooltip has fewer than two lines.
        tip.add(Math.min(2, tip.size()), Component.translatable(
                "tooltip.legendarybosses.legend_ward", ward, MAX
        ).withStyle(ChatFormatting.DARK_AQUA));
    }
}
