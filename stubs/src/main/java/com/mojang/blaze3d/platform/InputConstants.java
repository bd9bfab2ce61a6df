// Stand-in for the keyboard constants: GLFW key codes of the keys the mod binds.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public static final int UNKNOWN = -1;
    public static final int KEY_G = 71;
    public static final int KEY_R = 82;

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    /** A key: its type and code, with a plain display name. */
    public record Key(Type type, int value) {
        public String getName() {
            return type == Type.KEYSYM && value >= 32 && value < 127 ? String.valueOf((char) value) : "key." + value;
        }
    }

    public static Key getKey(int keyCode) {
        return new Key(Type.KEYSYM, keyCode);
    }
}
