package com.jalberen.legendarybosses.codex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.client.CodexClient;
import com.jalberen.legendarybosses.registry.ModItems;
import com.mojang.authlib.GameProfile;
import host.Start;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J28: the codex book is handed out at a player's first login only, each login syncs the kill counts, and the codex recipe crafts it. */
class CodexTest {
    @Test
    void theFirstLoginGivesTheBookOnceAndEveryLoginSyncsTheKills(@TempDir Path dir) throws Exception {
        // A first session, in which the player logged in and got the book; the world was saved.
        Start.runFresh(dir, "CLIENT", 1);
        Start game = Start.boot(dir, Dist.CLIENT);
        assertEquals(1, books(game.player.getInventory()), "the first book is kept, and no second one after a restart");
        ServerPlayer newcomer = new ServerPlayer(game.server, game.level, new GameProfile(UUID.randomUUID(), "Newcomer"));
        game.server.getPlayerList().placeNewPlayer(newcomer);
        assertEquals(1, books(newcomer.getInventory()), "a newcomer's first login gives the book");
        for (int rank = 1; rank <= 6; rank++) assertEquals(0, CodexClient.kills(rank));

        // A kill is counted and synced at once.
        LegendCodex.recordKill(game.player, 1);
        assertEquals(1, CodexClient.kills(1));

        // The player logs out and in again, having earned the Null slayer advancement meanwhile.
        game.server.getPlayerList().remove(game.player);
        CodexClient.setKills(new int[6]);
        ServerPlayer back = new ServerPlayer(game.server, game.level, game.player.getGameProfile());
        AdvancementHolder nullSlayer = game.server.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("legendarybosses", "null_slayer"));
        back.getAdvancements().award(nullSlayer, "slay_null");
        game.server.getPlayerList().placeNewPlayer(back);

        assertEquals(1, books(back.getInventory()), "the saved book, and no second one");
        assertEquals(1, CodexClient.kills(1), "the counted kill is synced again");
        assertEquals(1, CodexClient.kills(2), "the slayer advancement seeds its rank");
        assertEquals(0, CodexClient.kills(3));

        // The codex recipe the config comment names, read at the start like a data pack.
        CraftingInput grid = new CraftingInput(List.of(new ItemStack(Items.GOLD_INGOT), ItemStack.EMPTY, new ItemStack(Items.BOOK)));
        ItemStack made = game.server.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid, game.level).orElseThrow()
                .value().assemble(grid, game.level.registryAccess());
        assertTrue(made.is(ModItems.LEGEND_CODEX.get()));
        assertTrue(game.server.getRecipeManager().getRecipeFor(RecipeType.CRAFTING,
                new CraftingInput(List.of(new ItemStack(Items.BOOK))), game.level).isEmpty(), "a book alone crafts nothing");
        game.tick(1).stop();
    }

    private static int books(Inventory inventory) {
        int n = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).is(ModItems.LEGEND_CODEX.get())) n += inventory.getItem(i).getCount();
        }
        return n;
    }
}
