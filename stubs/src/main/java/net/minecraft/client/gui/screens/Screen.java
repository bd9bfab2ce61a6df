// Stand-in for a GUI screen: init(minecraft, w, h) rebuilds the widgets through the subclass's init;
// widgets are kept so they can be clicked; mouse and key input go to them; rendering draws nothing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() { return title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    public void resize(Minecraft minecraft, int width, int height) {
        init(minecraft, width, height);
    }

    protected void init() {}

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends AbstractWidget> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void removeWidget(AbstractWidget widget) {
        renderables.remove(widget);
        children.remove(widget);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    /** The widgets that take input, in the order they were added. */
    public List<AbstractWidget> children() {
        return children;
    }

    public List<AbstractWidget> renderables() {
        return renderables;
    }

    public void tick() {}

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : new ArrayList<>(renderables)) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : new ArrayList<>(children)) {
            // Clicking does not focus the widget here, so keyPressed reaches a widget only after
            // setFocused(true) is called on it; the game focuses the clicked child.
            if (widget.mouseClicked(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : new ArrayList<>(children)) {
            if (widget.isMouseOver(mouseX, mouseY) && widget.mouseReleased(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Tab and arrow-key focus navigation are not handled here, unlike the game.
        for (AbstractWidget widget : new ArrayList<>(children)) {
            if (widget.isFocused() && widget.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        return false;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        return false;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public void removed() {}

    public boolean isPauseScreen() {
        return true;
    }
}
