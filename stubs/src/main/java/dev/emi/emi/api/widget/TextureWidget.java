// Stand-in for a texture widget.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.render.EmiTexture;

/**
 * Records the texture and position only; it draws nothing.
 */
public class TextureWidget extends Widget {
    public final EmiTexture texture;

    public TextureWidget(EmiTexture texture, int x, int y) {
        super(x, y);
        this.texture = texture;
    }
}
