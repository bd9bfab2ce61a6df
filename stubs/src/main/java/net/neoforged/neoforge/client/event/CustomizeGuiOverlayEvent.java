// Stand-in for the HUD customisation events; BossEventProgress lets a handler draw a boss bar itself.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class CustomizeGuiOverlayEvent extends Event {
    private final GuiGraphics guiGraphics;
    private final DeltaTracker partialTick;

    /**
     * NeoForge's overlay events also carry the game window and offer getWindow; this stub keeps no
     * window.
     */
    protected CustomizeGuiOverlayEvent(GuiGraphics guiGraphics, DeltaTracker partialTick) {
        this.guiGraphics = guiGraphics;
        this.partialTick = partialTick;
    }

    public GuiGraphics getGuiGraphics() { return guiGraphics; }
    public DeltaTracker getPartialTick() { return partialTick; }

    public static class BossEventProgress extends CustomizeGuiOverlayEvent implements ICancellableEvent {
        private final LerpingBossEvent bossEvent;
        private final int x;
        private final int y;
        private int increment;

        public BossEventProgress(GuiGraphics guiGraphics, DeltaTracker partialTick, LerpingBossEvent bossEvent, int x, int y, int increment) {
            super(guiGraphics, partialTick);
            this.bossEvent = bossEvent;
            this.x = x;
            this.y = y;
            this.increment = increment;
        }

        public LerpingBossEvent getBossEvent() { return bossEvent; }
        public int getX() { return x; }
        public int getY() { return y; }
        public int getIncrement() { return increment; }

        public void setIncrement(int increment) {
            this.increment = increment;
        }
    }
}
