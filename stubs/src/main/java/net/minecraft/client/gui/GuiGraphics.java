// Stand-in for the GUI draw context: its size and pose stack are real, every draw call does nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.width = guiWidth;
        this.height = guiHeight;
    }

    public GuiGraphics(Minecraft minecraft) {
        this(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public PoseStack pose() { return pose; }

    public void flush() {}
    public void setColor(float r, float g, float b, float a) {}

    public void fill(int x1, int y1, int x2, int y2, int color) {}
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}
    public void renderOutline(int x, int y, int width, int height, int color) {}

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {}
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int texWidth, int texHeight) {}

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return x + font.width(text);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return x + font.width(text);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {}
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {}
    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {}

    public void renderItem(ItemStack stack, int x, int y) {}
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {}
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {}
}
