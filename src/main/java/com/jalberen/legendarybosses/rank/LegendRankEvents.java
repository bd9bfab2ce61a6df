package com.jalberen.legendarybosses.rank;

import com.jalberen.legendarybosses.api.LegendProfile;
import com.jalberen.legendarybosses.api.LegendaryBossesAPI;
import com.jalberen.legendarybosses.codex.LegendCodex;
import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.registry.ModItems;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Ties rebirth materials into the rank system: when a boss falls, every fighting
 * player gets a share of that boss's material as a drop only they can pick up; and,
 * on every infusable item that carries a rank, the rank line is added to the tooltip.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class LegendRankEvents {

    private LegendRankEvents() {}

    /** Per fighting player: drop this many of the boss's material when it falls. */
    private static final int MATERIAL_MIN = 2, MATERIAL_MAX = 3;

    /**
     * The material dropped by a boss of the given rank, or {@code null} for a rank
     * that has none.
     */
    public static Item material(int bossRank) {
        return switch (bossRank) {
            case 1 -> ModItems.CORRUPTED_CODE.get();
            case 2 -> ModItems.VOID_FRAGMENT.get();
            case 3 -> ModItems.DREAD_SOUL.get();
            case 4 -> ModItems.MOLTEN_CORE.get();
            case 5 -> ModItems.WHITE_EMBER.get();
            case 6 -> ModItems.CREATION_SHARD.get();
            default -> null; // any other rank drops nothing
        };
    }
    /** Drops the boss's material for each fighting player when a recently hit boss dies. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Only a boss that the event reports as recently hit drops material. A boss that dies any
        // other way drops none.
        if (!(event.getEntity() instanceof AbstractLegendBoss boss) || !event.isRecentlyHit()) return;
        // The material this boss drops: a registered profile wins over the
        // boss's own rank.
        LegendProfile profile = LegendaryBossesAPI.profile(boss);
        Item material = profile != null ? profile.material() : material(LegendRank.of(boss));
        // A null material, whether from a profile or from a rank outside 1 to 6, ends the handler
        // here. It also runs before any kill is recorded in the codex.
        if (material == null) return;
        for (ServerPlayer player : boss.fightPlayers()) {
            // Spectators get no drop, no codex kill and no message.
            if (player.isSpectator()) continue;
            // Kills are recorded in the codex here only for bosses without a profile.
            if (profile == null) {
                LegendCodex.recordKill(player, LegendRank.of(boss));
            }
            // nextInt(2) gives 0 or 1, so the amount is 2 or 3. It is rolled separately for each
            // player.
            int amount = MATERIAL_MIN + boss.getRandom().nextInt(MATERIAL_MAX - MATERIAL_MIN + 1);
            // The drop spawns half a block above the boss's feet.
            ItemEntity drop = new ItemEntity(boss.level(), boss.getX(), boss.getY() + 0.5, boss.getZ(),
                    new ItemStack(material, amount));
            // Targeted at this player so others cannot take it, and it never despawns.
            drop.setDefaultPickUpDelay();
            drop.setTarget(player.getUUID());
            drop.setUnlimitedLifetime();
            event.getDrops().add(drop);
            // The message colour comes from the boss's own rank, even when a profile supplied the
            // material.
            player.sendSystemMessage(Component.translatable("message.legendarybosses.rank.material",
                    amount, new ItemStack(material).getHoverName())
                    .withStyle(LegendRank.color(LegendRank.of(boss))));
        }
    }

    /** Shows the rank line on every infusable item that carries a rank. */
    @SubscribeEvent(priority = EventPriority.LOW) // after other tooltip modifiers
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        int rebirths = LegendRank.of(stack);
        // A stack shows nothing if its rank is 0 or less or if it is not infusable.
        if (rebirths <= 0 || !LegendRank.isInfusable(stack)) return;
        List<Component> tooltip = event.getToolTip();
        // Index min(1, size) puts the line just below the item name. On an empty tooltip it goes
        // at index 0.
        tooltip.add(Math.min(1, tooltip.size()), LegendRank.describe(rebirths));
    }
}
