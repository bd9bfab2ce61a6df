// Stand-in for Minecraft's per-player item cooldowns, counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>();
    private int tickCount;

    /** Whether the item still has ticks of cooldown left. */
    public boolean isOnCooldown(Item item) { return getCooldownPercent(item, 0.0F) > 0.0F; }

    /** The share of the cooldown still to run, 1 right after it starts, 0 when over. */
    public float getCooldownPercent(Item item, float partialTick) {
        int[] span = cooldowns.get(item);
        if (span == null) return 0.0F;
        float total = span[1] - span[0];
        float left = span[1] - (tickCount + partialTick);
        return total <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void addCooldown(Item item, int ticks) {
        cooldowns.put(item, new int[] {tickCount, tickCount + ticks});
        onCooldownStarted(item, ticks);
    }

    public void removeCooldown(Item item) {
        cooldowns.remove(item);
        onCooldownEnded(item);
    }

    /** Advances one tick and drops the cooldowns that ran out. */
    public void tick() {
        tickCount++;
        for (Iterator<Map.Entry<Item, int[]>> it = cooldowns.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Item, int[]> e = it.next();
            if (e.getValue()[1] <= tickCount) {
                it.remove();
                onCooldownEnded(e.getKey());
            }
        }
    }

    protected void onCooldownStarted(Item item, int ticks) {}

    protected void onCooldownEnded(Item item) {}
}
