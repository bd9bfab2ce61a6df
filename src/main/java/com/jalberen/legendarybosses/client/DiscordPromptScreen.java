/*
 * Builds a prompt screen that wraps a fixed number of translated perk strings into bulleted lines,
 * then sizes and centres the whole block from those lines. init fills perkLines and the layout
 * fields top, perkLeft and bulletWidth, which render reads afterwards, so render depends on init
 * having run for the current window size. The join button opens the invite and disables future
 * prompts, the never button only disables them, and all three buttons then return to the parent
 * screen through onClose.
 */
package com.jalberen.legendarybosses.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Invites the player to the Discord: the perks of joining, a join button, and buttons to
 * continue or never be asked again (see {@link DiscordPrompt}).
 */
public class DiscordPromptScreen extends Screen {

    public static final String INVITE = "https://invite.example/community";

    private static final ResourceLocation LOGO =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/gui/logo.png");

    /** Drawn beside the join button's label. */
    private static final ResourceLocation DISCORD_MARK =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/gui/discord.png");

    /** Discord's brand colour for the join button. */
    private static final int BLURPLE = 0xFF5865F2;
    private static final int BLURPLE_HOVER = 0xFF7480F6;
    private static final int BLURPLE_EDGE = 0xFF3C45A5;

    /**
     * Perk keys are numbered from 1 up to PERKS, so each of perk.1 to perk.3 needs a translation.
     */
    private static final int PERKS = 3;
    private static final int LINE = 11;
    private static final int BUTTON_WIDTH = 210;
    private static final int JOIN_HEIGHT = 24;
    /**
     * Vertical space above the perks for the 32-pixel logo at top, the title at top+38 and the
     * bold headline at top+54.
     */
    private static final int HEADER = 70;

    private final Screen parent;

    /**
     * first marks the opening wrapped line of a perk, the only line given a bullet, so
     * continuation lines align with the text rather than the bullet.
     */
    private record PerkLine(FormattedCharSequence text, boolean first) {}

    private static final Component BULLET = Component.literal("• ");
    private final List<PerkLine> perkLines = new ArrayList<>();
    private int top;
    private int perkLeft;
    private int bulletWidth;

    public DiscordPromptScreen(Screen parent) {
        super(Component.translatable("gui.legendarybosses.discord.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init runs again on every resize, so old lines are dropped before rewrapping; without
        // this, the perks would repeat.
        perkLines.clear();
        this.bulletWidth = this.font.width(BULLET);
        // Caps the wrap at 360 and keeps 20 pixels of margin per side, minus the bullet; a width
        // of 300 gives min(360, 260) = 260 minus the bullet width.
        int wrap = Math.min(360, this.width - 40) - this.bulletWidth;
        for (int i = 1; i <= PERKS; i++) {
            List<FormattedCharSequence> split = this.font.split(
                    Component.translatable("gui.legendarybosses.discord.perk." + i), wrap);
            for (int j = 0; j < split.size(); j++) {
                perkLines.add(new PerkLine(split.get(j), j == 0));
            }
        }

        // Indent the column so the block is centred, then centre the block vertically.
        int perkWidth = 0;
        for (PerkLine line : perkLines) {
            perkWidth = Math.max(perkWidth, bulletWidth + this.font.width(line.text()));
        }
        // Centres the widest line, bullet included, and every line shares this left edge so the
        // bullets stay in one column.
        this.perkLeft = (this.width - perkWidth) / 2;

        // Header, perk lines, a 14-pixel gap, the join button, a 4-pixel gap and the 20-pixel row
        // of small buttons.
        int contentHeight = HEADER + perkLines.size() * LINE + 14 + JOIN_HEIGHT + 4 + 20;
        // With three lines the content is 70+33+14+24+4+20 = 165, so a height of 200 gives top 17;
        // on short windows top stays at 6 and the bottom may overflow.
        this.top = Math.max(6, (this.height - contentHeight) / 2);

        // Uses the same terms as contentHeight, so the buttons start right after the last perk
        // line.
        int buttonsTop = this.top + HEADER + perkLines.size() * LINE + 14;
        int left = (this.width - BUTTON_WIDTH) / 2;
        // Two buttons share the width with a 4-pixel gap: (210-4)/2 = 103 each, the second
        // starting at left+107.
        int half = (BUTTON_WIDTH - 4) / 2;

        addRenderableWidget(new JoinButton(left, buttonsTop, BUTTON_WIDTH, JOIN_HEIGHT,
                b -> join()));
        addRenderableWidget(Button.builder(
                        Component.translatable("gui.legendarybosses.discord.continue"),
                        b -> onClose())
                .bounds(left, buttonsTop + JOIN_HEIGHT + 4, half, 20).build());
        addRenderableWidget(Button.builder(
                        Component.translatable("gui.legendarybosses.discord.never"),
                        b -> { DiscordPrompt.disable(); onClose(); })
                .bounds(left + half + 4, buttonsTop + JOIN_HEIGHT + 4, half, 20).build());
    }

    private void join() {
        Util.getPlatform().openUri(INVITE);
        DiscordPrompt.disable();
        this.onClose();
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The widgets are drawn first, so the logo and text are drawn after them.
        super.render(graphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        // Scales the 64x64 texture into a 32x32 box centred horizontally.
        graphics.blit(LOGO, centerX - 16, this.top, 32, 32, 0.0F, 0.0F, 64, 64, 64, 64);
        graphics.drawCenteredString(this.font, this.title, centerX, this.top + 38, 0xFFAA00);
        graphics.drawCenteredString(this.font,
                Component.translatable("gui.legendarybosses.discord.headline")
                        .withStyle(ChatFormatting.BOLD),
                centerX, this.top + 54, 0xFFFFFF);

        int y = this.top + HEADER;
        for (PerkLine line : perkLines) {
            if (line.first()) {
                graphics.drawString(this.font, BULLET, this.perkLeft, y, 0xFFAA00);
            }
            graphics.drawString(this.font, line.text(), this.perkLeft + this.bulletWidth, y, 0xFFFFFF);
            y += LINE;
        }
    }

    /**
     * A wide button filled in Discord's colour, with the Discord mark beside its label.
     */
    private static final class JoinButton extends Button {
        JoinButton(int x, int y, int width, int height, OnPress onPress) {
            super(x, y, width, height,
                    Component.translatable("gui.legendarybosses.discord.join"),
                    onPress, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Hover and keyboard focus both brighten the fill and switch the outline to white.
            boolean lit = isHoveredOrFocused();
            int fill = lit ? BLURPLE_HOVER : BLURPLE;
            graphics.fill(getX(), getY(), getX() + this.width, getY() + this.height, fill);
            graphics.renderOutline(getX(), getY(), this.width, this.height,
                    lit ? 0xFFFFFFFF : BLURPLE_EDGE);

            Font font = Minecraft.getInstance().font;
            int labelWidth = font.width(getMessage());
            // The mark is drawn at 16x16 from its 32x32 texture.
            int markSize = 16;
            // Centres the mark, a 4-pixel gap and the label as one group; a 60-pixel label in the
            // 210-wide button gives x + (210-80)/2 = x+65.
            int contentLeft = getX() + (this.width - (markSize + 4 + labelWidth)) / 2;
            graphics.blit(DISCORD_MARK, contentLeft, getY() + (this.height - markSize) / 2,
                    markSize, markSize, 0.0F, 0.0F, 32, 32, 32, 32);
            graphics.drawString(font, getMessage(), contentLeft + markSize + 4,
                    getY() + (this.height - 8) / 2, 0xFFFFFF);
        }
    }
}
