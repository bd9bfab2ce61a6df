// Stand-in for a key binding: name, key, category; clicks are queued and consumed, down state is settable.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = new InputConstants.Key(type, keyCode);
        this.key = defaultKey;
        ALL.put(name, this);
    }

    /** Presses every mapping bound to the key once, as a key-down event does. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL.values()) {
            // Follows each mapping's current key, while Minecraft's key lookup follows setKey only
            // after resetMapping().
            if (mapping.key.equals(key)) mapping.clickCount++;
        }
    }

    /** Sets the held state of every mapping bound to the key. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key.equals(key)) mapping.setDown(down);
        }
    }

    public static void releaseAll() {
        for (KeyMapping mapping : ALL.values()) mapping.release();
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() { return isDown; }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    private void release() {
        clickCount = 0;
        isDown = false;
    }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public Component getTranslatedKeyMessage() {
        // Minecraft returns the key's translated display name, not a literal of its name.
        return Component.literal(key.getName());
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Compares raw strings, while Minecraft orders categories by a fixed list and names by
        // translation.
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }

    @Override
    public String toString() {
        return name + "(" + key.getName() + ")";
    }
}
