// Stand-in for the death screen: the cause of death and hardcore flag.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/**
 * Adds no respawn or title buttons, unlike the game's death screen.
 */
public class DeathScreen extends Screen {
    private final Component causeOfDeath;
    private final boolean hardcore;

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.translatable(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.causeOfDeath = causeOfDeath;
        this.hardcore = hardcore;
    }

    public Component getCauseOfDeath() { return causeOfDeath; }
    public boolean isHardcore() { return hardcore; }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
