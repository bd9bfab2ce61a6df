// Stand-in for LWJGL's GLFW binding (client library, taken by the CLIENT area): the key codes the mod reads.
package org.lwjgl.glfw;

public final class GLFW {
    private GLFW() {}

    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_RIGHT = 262;
    public static final int GLFW_KEY_LEFT = 263;
    public static final int GLFW_KEY_DOWN = 264;
    public static final int GLFW_KEY_UP = 265;
    public static final int GLFW_KEY_PAGE_UP = 266;
    public static final int GLFW_KEY_PAGE_DOWN = 267;
}
