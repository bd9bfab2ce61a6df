/*
 * Edits the difficulty mode and two custom multipliers in working copies, writing them to the
 * config only when Done is pressed. The constructor copies the current config values, and init
 * lays out the widgets from a vertical anchor and a centred column. The mode button cycles through
 * the modes, and refresh then shows or hides the sliders and disables the controls when remote.
 * The sliders report snapped values through callbacks that also mark them as moved. render draws
 * the mode description, the multipliers a preset mode resolves to, and a footer note.
 */
package com.jalberen.legendarybosses.client;

import com.jalberen.legendarybosses.config.LBConfig;

import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * In-game difficulty settings. While connected to a server that is not the integrated one, the
 * screen is read-only and nothing is saved.
 */
public class DifficultyScreen extends Screen {
    /**
     * Each Slider maps its 0–1 position linearly onto this range.
     */
    private static final double SLIDER_MIN = 0.1D, SLIDER_MAX = 5.0D;
    private static final int WIDTH = 220;

    private final Screen parent;

    /**
     * Working copies; save is the only place they reach the config.
     */
    private LBConfig.Mode mode;
    private double health, damage;
    /**
     * These are set only when a slider applies a value, so an untouched multiplier is never
     * rewritten. For example, a configured 7.0 shows as 5.00 after clamping but is still saved as
     * 7.0.
     */
    private boolean healthMoved, damageMoved;
    private boolean remote;

    private Button modeButton;
    private Slider healthSlider, damageSlider;

    /**
     * Vertical anchor that every widget and text row is offset from.
     */
    private int top;

    public DifficultyScreen(Screen parent) {
        super(Component.translatable("gui.legendarybosses.difficulty.title"));
        this.parent = parent;
        this.mode = LBConfig.MODE.get();
        this.health = LBConfig.CUSTOM.healthMultiplier.get();
        this.damage = LBConfig.CUSTOM.damageMultiplier.get();
    }

    /** Registers this screen as the mod's config screen. */
    public static void registerConfigButton(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (IConfigScreenFactory) (mod, parent) -> new DifficultyScreen(parent));
    }

    @Override
    protected void init() {
        // True when there is a connection but no integrated server. On the title screen the
        // connection is null, so the screen stays editable.
        remote = minecraft.getConnection() != null && minecraft.getSingleplayerServer() == null;
        // With height 240 this gives 120 - 90 = 30. With height 150 it gives -15, which is raised
        // to 10.
        top = Math.max(10, height / 2 - 90);
        int left = (width - WIDTH) / 2;

        modeButton = addRenderableWidget(Button.builder(modeLabel(), b -> {
            LBConfig.Mode[] all = LBConfig.Mode.values();
            // The modulo wraps the last mode back to the first.
            mode = all[(mode.ordinal() + 1) % all.length];
            refresh();
        }).bounds(left, top + 24, WIDTH, 20).build());

        healthSlider = addRenderableWidget(new Slider(left, top + 98, WIDTH, "health", health, v -> {
            health = v;
            healthMoved = true;
        }));
        damageSlider = addRenderableWidget(new Slider(left, top + 122, WIDTH, "damage", damage, v -> {
            damage = v;
            damageMoved = true;
        }));

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> save())
                .bounds(left, top + 158, WIDTH, 20).build());
        // This must run after both sliders exist, because refresh touches them.
        refresh();
    }

    private void refresh() {
        modeButton.setMessage(modeLabel());
        modeButton.active = !remote;
        boolean custom = mode == LBConfig.Mode.CUSTOM;
        // In preset modes the sliders are hidden, and render draws the resolved stats at top + 104
        // in their place.
        healthSlider.visible = custom;
        damageSlider.visible = custom;
        healthSlider.active = !remote;
        damageSlider.active = !remote;
    }

    private Component modeLabel() {
        return Component.translatable("gui.legendarybosses.difficulty.mode",
                Component.translatable("gui.legendarybosses.difficulty.mode." + mode.name().toLowerCase(Locale.ROOT)));
    }

    private void save() {
        // When remote, nothing is written and the screen just closes.
        if (!remote) {
            LBConfig.MODE.set(mode);
            if (healthMoved) LBConfig.CUSTOM.healthMultiplier.set(health);
            if (damageMoved) LBConfig.CUSTOM.damageMultiplier.set(damage);
            LBConfig.SPEC.save();
        }
        onClose();
    }

    @Override
    public void onClose() {
        // Done reaches this through save, and the inherited close path calls it directly, so
        // leaving this way discards the edits.
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, top + 6, 0xFFFFFF);

        // The description wraps at WIDTH + 40 = 260 pixels, one 10-pixel row per line.
        int y = top + 50;
        for (FormattedCharSequence line : font.split(Component.translatable(
                "gui.legendarybosses.difficulty.desc." + mode.name().toLowerCase(Locale.ROOT)), WIDTH + 40)) {
            graphics.drawCenteredString(font, line, width / 2, y, 0xC0C0C0);
            y += 10;
        }

        // The multipliers the current mode resolves to (Auto follows the strong-mod detection).
        if (mode != LBConfig.Mode.CUSTOM) {
            LBConfig.Profile p = switch (mode) {
                case VANILLA -> LBConfig.VANILLA;
                case MODDED -> LBConfig.MODDED;
                // This branch covers AUTO and picks whichever preset the strong-mod check selects.
                default -> LBConfig.strongModInstalled() ? LBConfig.MODDED : LBConfig.VANILLA;
            };
            Component stats = Component.translatable("gui.legendarybosses.difficulty.stats",
                    times(p.healthMultiplier.get()), times(p.damageMultiplier.get()));
            if (mode == LBConfig.Mode.AUTO) {
                stats = Component.translatable("gui.legendarybosses.difficulty.auto_now",
                        Component.translatable("gui.legendarybosses.difficulty.mode." + (p == LBConfig.MODDED ? "modded" : "vanilla")), stats);
            }
            graphics.drawCenteredString(font, stats.copy().withStyle(ChatFormatting.GOLD), width / 2, top + 104, 0xFFFFFF);
        }

        Component foot = Component.translatable(remote
                ? "gui.legendarybosses.difficulty.remote" : "gui.legendarybosses.difficulty.note");
        // This sits below the Done button, which ends at top + 178.
        int fy = top + 184;
        for (FormattedCharSequence line : font.split(foot, WIDTH + 80)) {
            graphics.drawCenteredString(font, line, width / 2, fy, remote ? 0xFF8080 : 0x808080);
            fy += 10;
        }
    }

    private static String times(double v) {
        // Locale.ROOT keeps the decimal point as '.'; for example, 1.5 becomes "×1.50".
        return String.format(Locale.ROOT, "×%.2f", v);
    }

    /** One linear 0.10–5.00 slider, snapped to steps of 0.05. */
    private static final class Slider extends AbstractSliderButton {
        private final String key;
        private final DoubleConsumer onChange;

        Slider(int x, int y, int w, String key, double initial, DoubleConsumer onChange) {
            // Normalizes the clamped start value; for example, 1.0 becomes (1.0 - 0.1) / 4.9 ≈
            // 0.184.
            super(x, y, w, 20, Component.empty(),
                    (Mth.clamp(initial, SLIDER_MIN, SLIDER_MAX) - SLIDER_MIN) / (SLIDER_MAX - SLIDER_MIN));
            this.key = key;
            this.onChange = onChange;
            updateMessage();
        }

        private double current() {
            double raw = SLIDER_MIN + value * (SLIDER_MAX - SLIDER_MIN);
            // Snaps to the nearest 0.05. For example, 1.03 × 20 = 20.6, which rounds to 21 and
            // gives 1.05.
            return Math.round(raw * 20D) / 20D;
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("gui.legendarybosses.difficulty." + key, times(current())));
        }

        @Override
        protected void applyValue() {
            // Sends the snapped value, not the raw position, to the screen's callback.
            onChange.accept(current());
        }
    }
}
