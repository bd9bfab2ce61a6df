// Stand-in for a text widget: the text, colour and shadow flag.
package dev.emi.emi.api.widget;

import net.minecraft.network.chat.Component;

public class TextWidget extends Widget {
    public final Component text;
    public final int color;
    public final boolean shadow;

    public TextWidget(Component text, int x, int y, int color, boolean shadow) {
        super(x, y);
        this.text = text;
        this.color = color;
        this.shadow = shadow;
    }
}
