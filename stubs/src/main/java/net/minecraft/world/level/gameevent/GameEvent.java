// Stand-in for Minecraft's game event (vibrations): only a named kind; nothing listens here.
package net.minecraft.world.level.gameevent;

public class GameEvent {
    private final String name;

    public GameEvent(String name) { this.name = name; }

    @Override
    public String toString() { return "GameEvent{" + name + "}"; }
}
