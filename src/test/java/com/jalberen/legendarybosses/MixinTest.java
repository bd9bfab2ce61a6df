package com.jalberen.legendarybosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.entity.boss.NotchEntity;
import com.jalberen.legendarybosses.inventory.LegendSlot;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModItems;
import host.Start;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J57, J51: the mod's mixins, woven into the game's classes by the start's mixin service. (Not in the
 * mixin package: Mixin lets no class of a mixin package be loaded as a class.)
 */
class MixinTest {
    @TempDir
    static Path dir;
    private static Start game;

    @BeforeAll
    static void boot() {
        game = Start.boot(dir, Dist.DEDICATED_SERVER);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @Test
    void bossKeepsMaxHealthAboveTheVanillaCap() {
        NotchEntity notch = ModEntityTypes.NOTCH.get().create(game.level);
        notch.moveTo(6.5, Start.GROUND_TOP + 1, 0.5);
        game.level.addFreshEntity(notch);
        game.tick(1);
        // Notch's 10300 base health times the default profile's 0.3: above vanilla's cap of 1024.
        assertEquals(10300.0, notch.getAttribute(Attributes.MAX_HEALTH).getBaseValue());
        assertEquals(3090.0, notch.getMaxHealth());
        assertEquals(3090.0, notch.getHealth());
        // Only max_health is lifted, up to 1,000,000; every other attribute keeps its vanilla clamp.
        notch.getAttribute(Attributes.MAX_HEALTH).setBaseValue(5e6);
        assertEquals(1_000_000.0, notch.getMaxHealth());
        notch.getAttribute(Attributes.ARMOR).setBaseValue(500.0);
        assertEquals(30.0, notch.getAttributeValue(Attributes.ARMOR));
    }

    @Test
    void shiftClickMovesACharmIntoTheLegendSlotAndBack() {
        ServerPlayer player = game.player;
        InventoryMenu menu = player.inventoryMenu;
        assertEquals(46, LegendSlot.indexIn(menu));
        player.getInventory().clearContent();
        LegendSlot.set(player, ItemStack.EMPTY);
        player.getInventory().setItem(9, new ItemStack(ModItems.DREAD_SIGIL.get()));

        // Shift-click on the charm in the backpack: into the legend slot (vanilla would move it to the hotbar).
        assertTrue(menu.quickMoveStack(player, 9).is(ModItems.DREAD_SIGIL.get()));
        assertTrue(LegendSlot.get(player).is(ModItems.DREAD_SIGIL.get()));
        assertTrue(menu.getSlot(9).getItem().isEmpty());

        // Shift-click on the legend slot: back into the backpack's first free slot.
        assertTrue(menu.quickMoveStack(player, 46).is(ModItems.DREAD_SIGIL.get()));
        assertTrue(LegendSlot.get(player).isEmpty());
        assertTrue(menu.getSlot(9).getItem().is(ModItems.DREAD_SIGIL.get()));
    }

    @Test
    void shiftClickLeavesATakenSlotToVanillaAndKeepsTheCharmWhenNothingFits() {
        ServerPlayer player = game.player;
        InventoryMenu menu = player.inventoryMenu;
        player.getInventory().clearContent();
        LegendSlot.set(player, new ItemStack(ModItems.DREAD_SIGIL.get()));

        // The legend slot is taken: vanilla moves a second charm from the backpack to the hotbar.
        player.getInventory().setItem(9, new ItemStack(ModItems.MOLTEN_HEART.get()));
        menu.quickMoveStack(player, 9);
        assertTrue(player.getInventory().getItem(0).is(ModItems.MOLTEN_HEART.get()));

        // Backpack and hotbar full: the charm stays in the legend slot, and nothing is reported moved.
        for (int i = 0; i < 36; i++) player.getInventory().setItem(i, new ItemStack(Items.OBSIDIAN, 64));
        assertTrue(menu.quickMoveStack(player, 46).isEmpty());
        assertTrue(LegendSlot.get(player).is(ModItems.DREAD_SIGIL.get()));
    }
}
