/*
 * Builds the wand panel for one boss. init reads the boss's current phase, phase count and move
 * list, sizes one column per phase, and places each move as a button in the column of its minimum
 * phase, with a four-button utility row below. Each action button sends a ShowcaseActionPacket
 * carrying the boss's entity id through ModNetwork. Cast, next phase and defeat then close the
 * screen, while hold leaves it open. render draws the title, the current readout and the phase
 * headers from the layout fields that init sets. Each tick closes the screen once the boss is
 * gone, and rebuilds every widget when the boss's phase no longer matches the one the layout was
 * built for.
 */
package com.jalberen.legendarybosses.client;

import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.entity.boss.ShowcaseMove;
import com.jalberen.legendarybosses.event.ShowcaseKit;
import com.jalberen.legendarybosses.network.ModNetwork;
import com.jalberen.legendarybosses.network.ShowcaseActionPacket;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The wand's operating panel: every move of the boss as a button in the column of the phase that
 * unlocks it, the phases laid out as column headers, and the utility row. Everything operates on
 * the exact boss the wand was aimed at.
 */
public class ShowcaseWandScreen extends Screen {
    private static final int BUTTON_HEIGHT = 18;
    /**
     * Buttons are 18 high on a 20-pixel row pitch, which leaves a 2-pixel gap between stacked
     * moves.
     */
    private static final int ROW = 20;
    private static final int GAP = 6;
    private static final int MAX_COLUMN_WIDTH = 140;
    // Height reserved above the move grid for the title, the current readout and the phase headers.
    private static final int HEADER = 58;

    /**
     * The boss the wand was aimed at, held for the screen's whole life and read live by both tick
     * and render.
     */
    private final AbstractLegendBoss boss;
    /**
     * The registry path of the boss's entity type, used as the per-boss segment of every move,
     * hint and form translation key.
     */
    private final String bossId;

    /**
     * The phase the current layout was built for, which tick compares against the boss to detect a
     * change.
     */
    private int shownPhase;
    /**
     * Layout coordinates are recomputed on every init and read by render, so the headers drawn
     * there stay aligned with the buttons.
     */
    private int top;
    private int gridTop;
    private int footerTop;
    private int columnLeft;
    private int columnWidth;
    private Button holdButton;

    public ShowcaseWandScreen(AbstractLegendBoss boss) {
        super(boss.getDisplayName());
        this.boss = boss;
        this.bossId = BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType()).getPath();
    }

    @Override
    protected void init() {
        // Reading the phase here, rather than in the constructor, means each rebuild picks up the
        // new phase.
        shownPhase = boss.showcasePhase();
        int phases = boss.showcasePhaseCount();
        List<ShowcaseMove> moves = boss.showcaseMoves();

        int[] perPhase = new int[phases];
        for (ShowcaseMove move : moves) {
            // A move whose minimum phase is past the last phase is counted in the last column, so
            // the index never exceeds phases - 1.
            perPhase[Math.min(move.minPhase(), phases - 1)]++;
        }
        int rows = 1; // the grid keeps at least one row even with no buttons
        // The tallest column sets the row count, so with column sizes 3, 5 and 2 the grid is 5
        // rows high.
        for (int count : perPhase) rows = Math.max(rows, count);

        // With a width of 480 and 3 phases, (480 - 20 - 12) / 3 = 149 is capped to 140, giving a
        // grid width of 3 * 140 + 12 = 432 and a left edge of (480 - 432) / 2 = 24.
        columnWidth = Math.min(MAX_COLUMN_WIDTH, (this.width - 20 - (phases - 1) * GAP) / phases);
        int gridWidth = phases * columnWidth + (phases - 1) * GAP;
        columnLeft = (this.width - gridWidth) / 2;

        // The entire panel is centered vertically as a block.
        int contentHeight = HEADER + rows * ROW + GAP + ROW + 26;
        // For 4 rows the block is 58 + 80 + 6 + 20 + 26 = 190 high. At a screen height of 270 that
        // gives top = 40, gridTop = 98 and footerTop = 184. On short screens the block is pinned 4
        // pixels from the top instead of going negative.
        this.top = Math.max(4, (this.height - contentHeight) / 2);
        this.gridTop = top + HEADER;
        this.footerTop = gridTop + rows * ROW + GAP;

        int[] filled = new int[phases];
        for (ShowcaseMove move : moves) {
            int column = Math.min(move.minPhase(), phases - 1);
            // The same clamp as the counting pass. filled[column]++ stacks each move directly
            // below the previous one in its column. Casting closes the screen.
            Button button = Button.builder(moveName(move),
                            b -> send(ShowcaseActionPacket.Action.CAST, move.id(), true))
                    .bounds(columnLeft + column * (columnWidth + GAP),
                            gridTop + (filled[column]++) * ROW, columnWidth, BUTTON_HEIGHT)
                    .build();
            // Moves of later phases stay visible but refuse the click until the phase unlocks them.
            button.active = move.minPhase() <= shownPhase;
            Component tooltip = moveTooltip(move);
            if (tooltip != null) button.setTooltip(Tooltip.create(tooltip));
            addRenderableWidget(button);
        }

        // Four equal buttons with three gaps share the footer. A 432-wide grid gives (432 - 18) /
        // 4 = 103 per button, and wide grids stop growing at 458, which gives 110.
        int footerWidth = Math.min(gridWidth, 458);
        int utilityWidth = (footerWidth - 3 * GAP) / 4;
        int utilityX = (this.width - footerWidth) / 2;

        // The field is kept so that tick can relabel it, since toggling hold sends with closeAfter
        // false and the screen stays open.
        holdButton = addRenderableWidget(Button.builder(holdLabel(),
                        b -> send(ShowcaseActionPacket.Action.TOGGLE_HOLD, "", false))
                .bounds(utilityX, footerTop, utilityWidth, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.legendarybosses.showcase.hold.tooltip")))
                .build());
        utilityX += utilityWidth + GAP;

        Button next = addRenderableWidget(Button.builder(
                        Component.translatable("gui.legendarybosses.showcase.next_phase"),
                        b -> send(ShowcaseActionPacket.Action.NEXT_PHASE, "", true))
                .bounds(utilityX, footerTop, utilityWidth, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.legendarybosses.showcase.next_phase.tooltip")))
                .build());
        // On the last phase there is nothing to advance to, so the button is disabled.
        next.active = shownPhase < phases - 1;
        utilityX += utilityWidth + GAP;

        addRenderableWidget(Button.builder(
                        Component.translatable("gui.legendarybosses.showcase.defeat"),
                        b -> send(ShowcaseActionPacket.Action.DEFEAT, "", true))
                .bounds(utilityX, footerTop, utilityWidth, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.legendarybosses.showcase.defeat.tooltip")))
                .build());
        utilityX += utilityWidth + GAP;

        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> this.onClose())
                .bounds(utilityX, footerTop, utilityWidth, 20)
                .build());
    }

    private Component moveName(ShowcaseMove move) {
        // The label key combines the boss id with the move's nameKey, not its id.
        return Component.translatable("move.legendarybosses." + bossId + "." + move.nameKey());
    }

    // What a locked button says from its tooltip: which phase it is waiting for. Unlocked buttons
    // carry the optional per-move hint where one is authored.
    @Nullable
    private Component moveTooltip(ShowcaseMove move) {
        // Phases are 0-based, so a move that needs phase 2 tells the player it is waiting for the
        // label of phase "3".
        if (move.minPhase() > shownPhase) {
            return Component.translatable("gui.legendarybosses.showcase.locked", phaseLabel(move.minPhase()));
        }
        // Hint keys use the move id lowercased with the root locale. When no translation exists
        // the button gets no tooltip at all.
        String hintKey = "gui.legendarybosses.showcase.hint." + bossId + "." + move.id().toLowerCase(Locale.ROOT);
        return I18n.exists(hintKey) ? Component.translatable(hintKey) : null;
    }

    private Component phaseLabel(int phase) {
        // The key number is phase + 1, so phase 0 reads from the ".phase.1" key.
        return Component.translatable("gui.legendarybosses.showcase.phase." + (phase + 1));
    }

    private Component formName(int phase) {
        // Unlike phaseLabel, form keys keep the 0-based phase number.
        return Component.translatable("gui.legendarybosses.showcase.form." + bossId + "." + phase);
    }

    private Component holdLabel() {
        return Component.translatable(boss.isShowcaseHeld()
                ? "gui.legendarybosses.showcase.resume" : "gui.legendarybosses.showcase.hold");
    }

    private void send(ShowcaseActionPacket.Action action, String moveId, boolean closeAfter) {
        // The boss is identified by its entity id. Non-cast actions pass an empty move id.
        ModNetwork.sendToServer(new ShowcaseActionPacket(boss.getId(), action, moveId));
        if (closeAfter) this.onClose();
    }

    @Override
    public void tick() {
        // Closing on death or removal keeps the buttons from sending actions for an entity that is
        // no longer there.
        if (!boss.isAlive() || boss.isRemoved()) {
            this.onClose();
            return;
        }
        // A forced (or self-driven) phase change must reflow the move buttons immediately.
        if (boss.showcasePhase() != shownPhase) this.rebuildWidgets();
        // The label is read again every tick, so Hold and Resume track whatever the boss currently
        // reports.
        holdButton.setMessage(holdLabel());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        int center = this.width / 2;
        graphics.drawCenteredString(this.font, this.title.copy().withStyle(ChatFormatting.BOLD),
                center, top + 4, 0xFFFFFF);

        // A boss at 150 of 400 health shows Math.round(37.5f) = 38 percent.
        int percent = Math.round(100f * boss.getHealth() / boss.getMaxHealth());
        graphics.drawCenteredString(this.font, Component.translatable(
                        "gui.legendarybosses.showcase.current", phaseLabel(shownPhase), formName(shownPhase), percent),
                center, top + 16, 0xFFD27F);

        // Both header lines fall inside the 58-pixel HEADER band above gridTop.
        int labelY = top + 34;
        int formY = top + 45;
        for (int phase = 0; phase < boss.showcasePhaseCount(); phase++) {
            // This uses the same column formula as the buttons, so each header sits centered over
            // its column.
            int columnCenter = columnLeft + phase * (columnWidth + GAP) + columnWidth / 2;
            boolean reached = phase <= shownPhase;
            graphics.drawCenteredString(this.font, phaseLabel(phase),
                    columnCenter, labelY, reached ? 0xFFFFFF : 0x808080);
            graphics.drawCenteredString(this.font, formName(phase),
                    columnCenter, formY, reached ? 0xC8A2FF : 0x606060);
        }
        // Sits below the utility row.
        int warningY = footerTop + ROW + 6;
        if (minecraft != null && minecraft.player != null) {
            // The creative warning takes precedence, so the amulet warning only appears for a
            // player who is not in creative mode.
            if (minecraft.player.isCreative()) {
                graphics.drawCenteredString(this.font,
                        Component.translatable("gui.legendarybosses.showcase.warn_creative"),
                        center, warningY, 0xFF5555);
            } else if (!ShowcaseKit.hasAmulet(minecraft.player)) {
                graphics.drawCenteredString(this.font,
                        Component.translatable("gui.legendarybosses.showcase.warn_amulet"),
                        center, warningY, 0xFFFF55);
            }
        }
    }

    // The boss keeps doing its thing (and the player keeps watching) while this is open.
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
