/*
 * Tests of the creator kit run in a fixed order on one client game with its integrated server, and
 * later tests lean on earlier state. The amulet placed in the inventory by the first test is still
 * there when the second test's boss fight runs. A config file written before boot turns on move
 * names, so a cast move shows on the action bar. Helpers put an item in hand, tick so the client
 * holds it too, use it on the client and return the screen that opened. Buttons are found by their
 * label and clicked just inside their corner, and rendering keeps only text draws.
 */
package com.jalberen.legendarybosses.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.client.ShowcaseGuideScreen;
import com.jalberen.legendarybosses.client.ShowcaseWandScreen;
import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;
import com.jalberen.legendarybosses.network.ModNetwork;
import com.jalberen.legendarybosses.network.ShowcaseActionPacket;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModItems;
import host.Start;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** J76–J78: the creator kit's amulet, wand and guide, on a client with its integrated server; the player is its host. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShowcaseKitTest {
    @TempDir
    static Path dir;
    static Start game;
    static ServerPlayer player;

    @BeforeAll
    static void boot() throws Exception {
        // Move names on the action bar, so a cast move can be read.
        Path config = dir.resolve("config/Legendary Bosses/legendarybosses.toml");
        Files.createDirectories(config.getParent());
        // Written before boot, so the game reads the setting as it starts.
        Files.writeString(config, "[display]\nshowMoveNames = true\n");
        game = Start.boot(dir, Dist.CLIENT);
        player = game.player;
    }

    static String last(List<Component> messages) {
        // An empty list gives an empty string, so a comparison fails with its message instead of
        // throwing.
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }

    static void until(String what, int max, BooleanSupplier condition) {
        // Ticks one at a time until the condition holds or max ticks have passed, then asserts it;
        // with max 100 a phase that never comes fails after 100 ticks.
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) game.tick(1);
        assertTrue(condition.getAsBoolean(), what);
    }

    /** The item in the main hand (a tick later the client holds it too), used on the client. */
    static Screen use(Item item) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        game.tick(1);
        // The item is used by the client's own player in the client level, which is where the wand
        // and the guide open their screens.
        game.localPlayer.getMainHandItem().use(game.clientLevel, game.localPlayer, InteractionHand.MAIN_HAND);
        // Null when the use opened no screen.
        return Minecraft.getInstance().screen;
    }

    static void click(Screen screen, String label) {
        // The first child whose label matches exactly; orElseThrow fails the test when no such
        // button exists.
        AbstractWidget button = screen.children().stream().filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow();
        // Presses left button 0 one pixel inside the button's top-left corner, and asserts the
        // screen took the click.
        assertTrue(screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0), label + " takes the click");
    }

    static List<GuiGraphics.Drawn> render(Screen screen) {
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance());
        // Rendered with the mouse at (0, 0) and zero partial tick; only the recorded text draws
        // are returned.
        screen.render(graphics, 0, 0, 0);
        return graphics.drawn().stream().filter(d -> d.kind().equals("text")).toList();
    }

    @Test
    @Order(1)
    void amuletWearerTakesNoDamageAndDoesNotDie() {
        player.hurt(game.level.damageSources().generic(), 4);
        // Four damage from the player's 20 health leaves 16.
        assertEquals(16, player.getHealth(), "without the amulet a blow hurts");
        player.heal(4);
        // The amulet only sits in inventory slot 20, not in hand or in an armor slot, and still
        // guards the player.
        player.getInventory().setItem(20, new ItemStack(ModItems.SHOWCASE_AMULET.get()));
        player.hurt(game.level.damageSources().generic(), 10_000);
        assertEquals(20, player.getHealth());
        assertTrue(player.isAlive());
        // The void still hurts.
        player.hurt(game.level.damageSources().fellOutOfWorld(), 4);
        assertEquals(16, player.getHealth());
        // Healed back to 20 because the next test starts from this player's state.
        player.heal(4);
    }

    @Test
    @Order(2)
    void wandOpensOnTheBossInViewAndItsButtonsDriveTheFight() {
        // Herobrine eight blocks ahead; the client has it under the same id, as the server announced it.
        HerobrineEntity boss = ModEntityTypes.HEROBRINE.get().create(game.level);
        boss.getRandom().setSeed(303); // the same fight each run
        game.level.random.setSeed(303);
        // The boss stands eight blocks along +z from the player.
        boss.moveTo(player.getX(), player.getY(), player.getZ() + 8);
        game.level.addFreshEntity(boss);
        // Two ticks let the client learn of the new entity.
        game.tick(2);

        ShowcaseWandScreen screen = assertInstanceOf(ShowcaseWandScreen.class, use(ModItems.SHOWCASE_WAND.get()));
        assertEquals("Herobrine", screen.getTitle().getString());
        // Judgment is a third-phase move, so its button is inactive while the boss is in its first
        // phase.
        assertFalse(screen.children().stream().filter(w -> w.getMessage().getString().equals("Judgment")).findFirst().orElseThrow().active,
                "a third-phase move waits");
        click(screen, "Rising Dragon");
        // Clicking a move closes the wand screen.
        assertNull(Minecraft.getInstance().screen);
        assertEquals("« Rising Dragon »", last(player.getActionBarMessages()), "the move is cast");

        click(use(ModItems.SHOWCASE_WAND.get()), "Hold");
        assertTrue(boss.isShowcaseHeld());
        assertEquals("Boss held.", last(player.getActionBarMessages()));
        // Only with the wand in hand: another packet sent without it is ignored.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The hold toggle is sent straight to the server with the main hand empty; the boss stays
        // held, so the toggle was refused.
        ModNetwork.sendToServer(new ShowcaseActionPacket(boss.getId(), ShowcaseActionPacket.Action.TOGGLE_HOLD, ""));
        assertTrue(boss.isShowcaseHeld());

        float before = boss.getHealth();
        click(use(ModItems.SHOWCASE_WAND.get()), "Next Phase");
        assertTrue(boss.getHealth() < before, "health drops to the next phase");
        // Phases count from 0, so phase 1 is the second.
        until("the second phase", 100, () -> boss.showcasePhase() == 1);
        // Mid phase shift the boss cannot be defeated yet.
        click(use(ModItems.SHOWCASE_WAND.get()), "Defeat");
        assertEquals("The boss is busy; try again in a moment.", last(player.getActionBarMessages()));
        // Up to 400 ticks for the phase shift to end before Defeat is tried again.
        until("the phase shift ends", 400, () -> !boss.showcaseLocked());
        click(use(ModItems.SHOWCASE_WAND.get()), "Defeat");
        until("the boss is gone", 400, boss::isRemoved);
        assertTrue(player.getChatMessages().stream().anyMatch(m -> m.getString().equals("Herobrine has been defeated!")));
        assertTrue(player.isAlive(), "the amulet kept the player through the fight");

        assertNull(use(ModItems.SHOWCASE_WAND.get()), "no boss, no screen");
        // This message goes to the client's own player, as the use that failed ran on the client.
        assertEquals("No boss in sight.", last(game.localPlayer.getActionBarMessages()));
    }

    @Test
    @Order(3)
    void guidePagesThroughItsSpreadsAndBuildsTheAltar() {
        ShowcaseGuideScreen guide = assertInstanceOf(ShowcaseGuideScreen.class, use(ModItems.SHOWCASE_GUIDE.get()));
        // The first two children are the back and forward page buttons.
        AbstractWidget previous = guide.children().get(0), next = guide.children().get(1);
        assertFalse(previous.visible);
        // Nine forward clicks reach spreads 1 to 9, each showing pages 2s+1 and 2s+2; spread 1
        // shows pages 3 and 4.
        for (int spread = 1; spread < 10; spread++) {
            assertTrue(guide.mouseClicked(next.getX() + 1, next.getY() + 1, 0));
            List<String> texts = render(guide).stream().map(GuiGraphics.Drawn::what).toList();
            assertTrue(texts.contains(Integer.toString(spread * 2 + 1)) && texts.contains(Integer.toString(spread * 2 + 2)), texts.toString());
        }
        assertFalse(next.visible, "the rules close the book");
        // Eight back clicks return from spread 9 to spread 1, the summoning spread the build
        // button sits on.
        for (int spread = 9; spread > 1; spread--) assertTrue(guide.mouseClicked(previous.getX() + 1, previous.getY() + 1, 0));

        // Herobrine's summoning spread: the build button; without cheats it does nothing.
        GuiGraphics.Drawn build = render(guide).stream().filter(d -> d.what().startsWith("\u25B6 ")).findFirst().orElseThrow();
        assertFalse(guide.mouseClicked(build.x() + 1, build.y() + 1, 0));
        // The host with cheats: the server holds the player as an operator and tells its client.
        game.server.getPlayerList().op(player.getGameProfile());
        // The spread is rendered again so the button is found in the screen's current state now
        // that the player is an operator.
        build = render(guide).stream().filter(d -> d.what().startsWith("\u25B6 ")).findFirst().orElseThrow();
        assertTrue(guide.mouseClicked(build.x() + 1, build.y() + 1, 0));
        assertNull(Minecraft.getInstance().screen);
        // The build sends exactly one command from the client.
        assertEquals(List.of("legendarybosses altar herobrine"), game.localPlayer.connection.sentCommands());
        // The altar stands three blocks out in the direction the player faces: a gold block with
        // netherrack on top.
        BlockPos spot = player.blockPosition().relative(player.getDirection(), 3);
        assertTrue(game.level.getBlockState(spot).is(Blocks.GOLD_BLOCK) && game.level.getBlockState(spot.above()).is(Blocks.NETHERRACK));
        assertTrue(player.getInventory().hasAnyMatching(s -> s.is(Items.FLINT_AND_STEEL)));
        assertEquals("Altar for Herobrine built.", last(player.getChatMessages()));
    }
}
