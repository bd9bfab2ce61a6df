// Stand-in for Minecraft's shared GUI components.
package net.minecraft.network.chat;

/**
 * Holds only a few of the shared components that Minecraft's class defines.
 */
public final class CommonComponents {
    public static final Component EMPTY = Component.empty();
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component GUI_BACK = Component.translatable("gui.back");
    public static final Component SPACE = Component.literal(" ");

    private CommonComponents() {
    }
}
