// Stand-in for a slider: value 0..1; clicks, arrow keys and setValue move it, then applyValue and
// updateMessage run as the game runs them.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    public double getValue() { return value; }

    /** Moves the slider as a drag would: clamps, applies when changed, refreshes the label. */
    public void setValue(double newValue) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, newValue));
        if (old != value) applyValue();
        updateMessage();
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / (double) (width - 8));
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible) return false;
        // Arrow keys move the value at once in this stub, while the game's slider first needs
        // Enter or Space to turn value changes on.
        if (keyCode == 263 || keyCode == 262) {
            float step = keyCode == 263 ? -1.0F : 1.0F;
            setValue(value + step / (width - 8));
            return true;
        }
        return false;
    }

    @Override
    public void playDownSound(SoundManager soundManager) {}

    @Override
    public void onRelease(double mouseX, double mouseY) {
        super.playDownSound(Minecraft.getInstance().getSoundManager());
    }

    /**
     * Draws nothing in this stub, while the game's slider draws its track, handle and message.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
