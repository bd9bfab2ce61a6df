/*
 * Drives three client screens on one booted client game. The codex book is opened by using the
 * item and paged with its next button, and its drawn text is read back. The defeat scene follows a
 * boss kill: it holds back the death screen while two lowest-priority viewport listeners record
 * the camera yaw and FOV. The community prompt replaces the first title screen. The press and
 * texts helpers simulate a click and collect rendered text; config, codex kills and the current
 * screen are shared, so tests set the screen back to null at their end.
 */
package com.jalberen.legendarybosses.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.codex.LegendCodex;
import com.jalberen.legendarybosses.config.LBClientConfig;
import com.jalberen.legendarybosses.entity.boss.BlackBoneEntity;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.jalberen.legendarybosses.registry.ModItems;
import host.Start;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J61, J64, J70: the codex book, the defeat scene over the death screen, the community prompt. */
class ClientScreensTest {
    private static Start game;
    private static Path dir;
    private static final Minecraft mc = Minecraft.getInstance();
    /**
     * Written by the lowest-priority listeners, so they hold the values after all other handlers
     * have run.
     */
    private static float yaw;
    private static double fov;

    @BeforeAll
    static void boot(@TempDir Path tmp) {
        dir = tmp;
        game = Start.boot(dir, Dist.CLIENT);
        // The true argument makes the listener receive events even when they are canceled.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, ViewportEvent.ComputeCameraAngles.class, e -> yaw = e.getYaw());
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, ViewportEvent.ComputeFov.class, e -> fov = e.getFOV());
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    private static void press(Screen screen, AbstractWidget button) {
        // Left button (0), one pixel inside the widget's top-left corner.
        screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
    }

    private static List<String> texts(Screen screen) {
        GuiGraphics graphics = new GuiGraphics(mc);
        screen.render(graphics, 0, 0, 0.0F);
        // This GuiGraphics records its draw calls; only those of kind "text" are kept, as the
        // drawn strings.
        return graphics.drawn().stream().filter(d -> d.kind().equals("text")).map(GuiGraphics.Drawn::what).toList();
    }

    @Test
    void theCodexOpensFromTheBookAndPagesThroughItsSpreadsWithUnslainLegendsSealed() {
        LegendCodex.recordKill(game.player, 1); // Entity 303 slain: rank 2 is known too, rank 3 on sealed
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LEGEND_CODEX.get()));
        game.tick(1);
        ItemStack book = game.localPlayer.getMainHandItem();
        // Using the item on the client level is what opens the codex screen.
        book.getItem().use(game.clientLevel, game.localPlayer, InteractionHand.MAIN_HAND);
        LegendCodexScreen codex = assertInstanceOf(LegendCodexScreen.class, mc.screen);
        // Child 0 is the previous button and child 1 the next button.
        AbstractWidget previous = codex.children().get(0), next = codex.children().get(1);

        assertFalse(previous.visible, "the cover comes first");
        List<String> cover = texts(codex);
        assertTrue(cover.contains("I  Entity 303 ✔"), cover.toString());
        assertTrue(cover.contains("III  ???"), cover.toString());
        // Starting from the cover, three presses reach spread 3.
        for (int spread = 1; spread <= 3; spread++) press(codex, next);
        assertTrue(texts(codex).contains("Entity 303"), "spread 3: the first legend's summoning");
        // Four more presses reach spread 7.
        for (int spread = 4; spread <= 7; spread++) press(codex, next);
        List<String> sealed = texts(codex);
        assertTrue(sealed.contains("Sealed") && sealed.contains("???"), "spread 7: the third legend, sealed: " + sealed);
        // Thirteen more reach spread 20, where next hides.
        for (int spread = 8; spread <= 20; spread++) press(codex, next);
        assertFalse(next.visible, "the last spread");
        assertTrue(previous.visible);
        // Closing returns to no screen at all.
        codex.onClose();
        assertNull(mc.screen);
    }

    @Test
    void theDefeatSceneHoldsTheDeathScreenAndTurnsTheCameraToTheBoss() throws Exception {
        BlackBoneEntity boss = ModEntityTypes.BLACKBONE.get().create(game.level);
        // The boss stands at x 10.5, which the yaw check below places at -90 degrees.
        boss.moveTo(10.5, Start.GROUND_TOP + 1, 0.5);
        game.level.addFreshEntity(boss);
        boss.directorHold(true);
        game.tick(1);
        boss.setTarget(game.player);

        // The boss kills the player: the server stages the scene on the victim's client.
        game.player.hurt(boss.damageSources().mobAttack(boss), 100000.0F);
        assertTrue(game.player.isDeadOrDying());
        assertTrue(DefeatSceneClient.isActive(), "the scene packet reached the client");
        // The client learns of its death and opens the death screen: the scene holds it back.
        assertTrue(game.localPlayer.isDeadOrDying());
        // Even though the client player is dead, no screen is open yet.
        assertNull(mc.screen);

        // At that rate, five ticks give a zoom of 0.125.
        game.tick(5); // the zoom rises 0.025 a tick
        mc.renderFrame(0.0F);
        for (int i = 0; i < 5; i++) {
            // Five more frames, 30 ms apart; the listeners keep the values of the last one.
            Thread.sleep(30);
            mc.renderFrame(0.0F);
        }
        // Strictly between the two bounds: the camera has started turning but has not reached the
        // boss.
        assertTrue(yaw < -1.0F && yaw > -90.0F, "the camera turns from 0 toward the boss at -90: " + yaw);
        // 70.0 * 0.7 = 49, so the FOV must lie between 49 and 70.
        assertTrue(fov < 70.0 && fov > 70.0 * 0.7, "closing in: " + fov);

        // Esc after the death skips the scene: the held death screen is shown.
        mc.setScreen(new PauseScreen(true));
        // The pause screen is refused; the next tick shows the held death screen instead.
        assertNull(mc.screen);
        game.tick(1);
        assertInstanceOf(DeathScreen.class, mc.screen);
        assertFalse(DefeatSceneClient.isActive());
        mc.setScreen(null);
        // Discarded so the boss does not stay in the shared level.
        boss.discard();
    }

    @Test
    void theCommunityPromptTakesTheFirstTitleScreenOnceAndJoiningTurnsItOff() throws Exception {
        TitleScreen title = new TitleScreen();
        // Setting the first title screen is intercepted and the prompt is shown instead.
        mc.setScreen(title);
        DiscordPromptScreen prompt = assertInstanceOf(DiscordPromptScreen.class, mc.screen);
        AbstractWidget join = prompt.children().get(0);
        assertEquals("Join the Discord", join.getMessage().getString());
        press(prompt, join);
        // The platform records opened URIs: exactly the invite, once.
        assertEquals(List.of(DiscordPromptScreen.INVITE), Util.getPlatform().openedUris());
        // After joining, the title screen the prompt held back is shown.
        assertSame(title, mc.screen);
        assertFalse(LBClientConfig.SHOW_DISCORD_PROMPT.get());
        // The change is also written to the client TOML in the mod's config folder.
        assertTrue(Files.readString(dir.resolve("config/Legendary Bosses/legendarybosses-client.toml"))
                .contains("showDiscordPrompt = false"));

        mc.setScreen(new TitleScreen());
        assertInstanceOf(TitleScreen.class, mc.screen, "once per session");
        mc.setScreen(null);
    }
}
