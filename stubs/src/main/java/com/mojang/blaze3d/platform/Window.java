// Stand-in for the game window: framebuffer size and GUI scale, settable.
package com.mojang.blaze3d.platform;

public class Window {
    private int width;
    private int height;
    private double guiScale = 2.0;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /**
     * Screen size and framebuffer size are the same value in this stub, while the game's Window
     * tracks the window size and the framebuffer size separately.
     */
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public double getGuiScale() { return guiScale; }

    public void setGuiScale(double scale) {
        this.guiScale = scale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}
