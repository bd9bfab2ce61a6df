// Stand-in for the world/GUI renderer: the main camera and the named core shaders.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    /**
     * Shaders exist from class load; the game's are null until resources load.
     */
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");

    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() { return mainCamera; }

    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }
    public static ShaderInstance getPositionTexColorShader() { return POSITION_TEX_COLOR; }
    public static ShaderInstance getPositionTexShader() { return POSITION_TEX; }
}
