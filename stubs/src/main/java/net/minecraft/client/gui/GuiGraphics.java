// Stand-in for the GUI draw context: its size and pose stack are real; draw calls draw nothing, each fill,
// blit and text is kept in drawn() so a run can read what was laid out.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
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
    private final List<Drawn> drawn = new ArrayList<>();

    /** One draw call: kind "fill", "blit" or "text"; what = texture or text; the box; the texture's u, v; the colour. */
    public record Drawn(String kind, String what, int x, int y, int width, int height, float u, float v, int color) {}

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
    public List<Drawn> drawn() { return drawn; }

    private int text(Font font, String text, int x, int y, int color) {
        // Coordinates are stored as passed: translations and scales pushed on pose() are not
        // applied, while the game moves what it draws by the pose matrix.
        drawn.add(new Drawn("text", text, x, y, font.width(text), font.lineHeight, 0, 0, color));
        return x + font.width(text);
    }

    public void flush() {}
    public void setColor(float r, float g, float b, float a) {}

    public void fill(int x1, int y1, int x2, int y2, int color) {
        drawn.add(new Drawn("fill", null, x1, y1, x2 - x1, y2 - y1, 0, 0, color));
    }
    /** Kept as kind "gradient" with the top colour as what (hex) and the bottom colour as color. */
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        drawn.add(new Drawn("gradient", Integer.toHexString(colorFrom), x1, y1, x2 - x1, y2 - y1, 0, 0, colorTo));
    }
    /**
     * Records nothing, so outlines never appear in drawn(); the game draws the four edges.
     */
    public void renderOutline(int x, int y, int width, int height, int color) {}

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        drawn.add(new Drawn("blit", texture.toString(), x, y, width, height, u, v, 0));
    }
    /**
     * uWidth and vHeight are dropped, so the texture region that the game would stretch into the
     * box is not kept.
     */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int texWidth, int texHeight) {
        drawn.add(new Drawn("blit", texture.toString(), x, y, width, height, u, v, 0));
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return text(font, text, x, y, color);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return text(font, text.getString(), x, y, color);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return text(font, Font.plain(text), x, y, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }
    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, Font.plain(text), x, y, color);
    }

    public void renderItem(ItemStack stack, int x, int y) {}
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {}
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {}
}
