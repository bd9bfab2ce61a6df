/*
 * Opens the mod's config screen through the IConfigScreenFactory that the mod container provides
 * and drives it with simulated clicks. It then checks both the live LBConfig values and the TOML
 * file parsed back from disk. The test boots its own game on a temp directory seeded with an
 * out-of-range damage multiplier, so that value must survive a save. After leaving and joining
 * again as a remote client, it checks that the screen changes nothing.
 */
package com.jalberen.legendarybosses.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.jalberen.legendarybosses.config.LBConfig;
import host.Start;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.ClientStartup;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J3: the mod list's config button opens DifficultyScreen; Done writes the mode and only the moved sliders. */
class DifficultyScreenTest {
    /**
     * Relative to the game directory passed to Start.boot.
     */
    private static final String FILE = "config/Legendary Bosses/legendarybosses.toml";

    private static Screen open(Start game, Screen parent) {
        // orElseThrow fails the test if the container has no config screen factory.
        IConfigScreenFactory factory = game.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        Minecraft.getInstance().setScreen(factory.createScreen(game.container, parent));
        return Minecraft.getInstance().screen;
    }

    private static void click(Screen screen, AbstractWidget widget, double fraction) {
        // x = left + 4 + fraction * (width - 8), keeping 4 px from each edge: width 200 at 0.5
        // gives left + 100, the middle. Press and release are both sent, as in a real click.
        screen.mouseClicked(widget.getX() + 4 + fraction * (widget.getWidth() - 8), widget.getY() + 10, 0);
        screen.mouseReleased(widget.getX() + 4 + fraction * (widget.getWidth() - 8), widget.getY() + 10, 0);
    }

    private static Config saved(Path dir) throws Exception {
        // Parsed fresh from disk, independent of the in-memory LBConfig.
        return TomlFormat.instance().createParser().parse(Files.readString(dir.resolve(FILE)));
    }

    @Test
    void modeAndMovedSliderAreSavedReadOnlyOnARemoteServer(@TempDir Path dir) throws Exception {
        // The stored damage multiplier lies beyond the slider's 5.0: it must survive a save that did not move it.
        Files.createDirectories(dir.resolve(FILE).getParent());
        // Only the custom damage multiplier is written; every other setting starts at its default.
        Files.writeString(dir.resolve(FILE), "[difficulty.custom]\ndamageMultiplier = 7.0\n");
        Start game = Start.boot(dir, Dist.CLIENT);
        Screen parent = new Screen(Component.literal("Mods")) {};

        Screen screen = open(game, parent);
        List<AbstractWidget> widgets = screen.children();
        // Widget order: mode button, health slider, damage slider, Done.
        AbstractWidget mode = widgets.get(0), health = widgets.get(1), damage = widgets.get(2), done = widgets.get(3);
        assertEquals("Difficulty: Auto", mode.getMessage().getString());
        assertFalse(health.visible, "sliders show only in CUSTOM");
        for (int i = 0; i < 3; i++) click(screen, mode, 0.5); // AUTO -> VANILLA -> MODDED -> CUSTOM
        assertEquals("Difficulty: Custom", mode.getMessage().getString());
        assertTrue(health.visible && damage.visible);
        assertEquals("Boss damage: ×5.00", damage.getMessage().getString(), "7.0 shows clamped");
        click(screen, health, 0.5); // 0.10 + 0.5 * 4.90 = 2.55
        // getValue is the slider's fraction, not the multiplier it stands for.
        assertEquals(0.5, ((AbstractSliderButton) health).getValue(), 1e-9);
        click(screen, done, 0.5);

        assertSame(parent, Minecraft.getInstance().screen, "Done goes back to the mod list");
        assertEquals(LBConfig.Mode.CUSTOM, LBConfig.MODE.get());
        assertEquals(2.55, LBConfig.CUSTOM.healthMultiplier.get(), 1e-9);
        // Still 7.0 although the slider showed 5.00, because the damage slider was never moved.
        assertEquals(7.0, LBConfig.CUSTOM.damageMultiplier.get());
        Config file = saved(dir);
        // Keys are read as dotted paths into the TOML tables.
        assertEquals("CUSTOM", file.get("difficulty.mode").toString());
        assertEquals(2.55, ((Number) file.get("difficulty.custom.healthMultiplier")).doubleValue(), 1e-9);
        assertEquals(7.0, ((Number) file.get("difficulty.custom.damageMultiplier")).doubleValue());

        // On a remote server the screen shows the values but changes and saves nothing.
        ClientStartup.leave();
        ClientStartup.join(game.clientLevel, game.localPlayer, game.localPlayer.connection, null);
        screen = open(game, parent);
        widgets = screen.children();
        // The mode button and both sliders are inactive; Done (index 3) stays usable.
        assertFalse(widgets.get(0).active || widgets.get(1).active || widgets.get(2).active);
        click(screen, widgets.get(0), 0.5);
        click(screen, widgets.get(1), 0.9);
        // Done still returns to the parent, but the clicks above changed nothing.
        click(screen, widgets.get(3), 0.5);
        assertSame(parent, Minecraft.getInstance().screen);
        assertEquals(LBConfig.Mode.CUSTOM, LBConfig.MODE.get());
        assertEquals(2.55, LBConfig.CUSTOM.healthMultiplier.get(), 1e-9);
        // The whole parsed file equals the one read before, so nothing was written.
        assertEquals(file, saved(dir));
    }
}
