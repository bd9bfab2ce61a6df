/*
 * Before the game boots, registers a rank-7 legend profile for the wither skeleton, ranks for two
 * items (the sword twice) and one extra Legend Slot item. It then checks that LegendRank, the
 * player's attack and defense ranks, and the Legend Slot all answer with what was registered.
 */
package com.jalberen.legendarybosses.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.inventory.LegendSlot;
import com.jalberen.legendarybosses.rank.LegendRank;
import host.Start;
import java.nio.file.Path;
import net.minecraft.ChatFormatting;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J58: what an add-on registers through the API is what the ranks and the Legend Slot answer. */
class LegendaryBossesApiTest {
    @Test
    void anAddOnsLegendRankedItemsAndSlotItem(@TempDir Path dir) {
        // An add-on registers while the game loads (its suppliers are resolved later, on first use).
        LegendaryBossesAPI.registerLegend(() -> EntityType.WITHER_SKELETON,
                LegendProfile.builder(7).color(ChatFormatting.DARK_RED).material(() -> Items.NETHER_STAR).build());
        LegendaryBossesAPI.registerRankedItem(() -> Items.NETHERITE_SWORD, 7);
        // A second, lower registration of the same sword does not pull its rank down: the attack
        // rank below is still 7.
        LegendaryBossesAPI.registerRankedItem(() -> Items.NETHERITE_SWORD, 2);
        LegendaryBossesAPI.registerRankedItem(() -> Items.NETHERITE_HELMET, 3);
        LegendaryBossesAPI.allowInLegendSlot(() -> Items.TOTEM_OF_UNDYING);
        // Rank 0 is refused at once, before boot; it is the rank an unregistered mob reads.
        assertThrows(IllegalArgumentException.class, () -> LegendaryBossesAPI.registerRankedItem(() -> Items.BONE, 0));
        Start game = Start.boot(dir, Dist.DEDICATED_SERVER);

        WitherSkeleton legend = EntityType.WITHER_SKELETON.create(game.level);
        // The profile is found by entity type, so a freshly created wither skeleton reads rank 7
        // while a plain skeleton reads 0.
        assertEquals(7, LegendRank.of(legend));
        assertEquals(0, LegendRank.of(EntityType.SKELETON.create(game.level)));
        assertEquals(7, LegendRank.top());
        assertEquals("Rank VII: entity.minecraft.wither_skeleton", LegendRank.describe(7).getString()); // no vanilla lang here
        assertEquals(ChatFormatting.DARK_RED, LegendRank.color(7));
        assertEquals(Items.NETHER_STAR, LegendaryBossesAPI.registeredProfile(7).material());

        // The player's ranks: the highest registration of his sword; his lowest armor piece.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SWORD));
        // The helmet item goes into all four slots: the rank is looked up by item, whatever slot
        // it sits in.
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            game.player.setItemSlot(slot, new ItemStack(Items.NETHERITE_HELMET));
        }
        assertEquals(7, LegendaryBossesAPI.attackRank(game.player));
        // All four pieces are rank 3, so the lowest is 3.
        assertEquals(3, LegendaryBossesAPI.defenseRank(game.player));
        game.player.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.NETHERITE_BOOTS));
        // The boots were never registered, so one unranked piece brings the whole defense rank to
        // 0.
        assertEquals(0, LegendaryBossesAPI.defenseRank(game.player));

        // The Legend Slot of the player's inventory takes the add-on's item, and still refuses others.
        Slot slot = game.player.inventoryMenu.slots.get(LegendSlot.indexIn(game.player.inventoryMenu));
        assertTrue(slot.mayPlace(new ItemStack(Items.TOTEM_OF_UNDYING)));
        // Being a ranked item does not let an item into the slot.
        assertFalse(slot.mayPlace(new ItemStack(Items.NETHERITE_SWORD)));
        // set writes the slot directly; legendSlotItem then reads it back through the API.
        slot.set(new ItemStack(Items.TOTEM_OF_UNDYING));
        assertEquals(Items.TOTEM_OF_UNDYING, LegendaryBossesAPI.legendSlotItem(game.player).getItem());
        game.stop();
    }
}
