// Stand-in for Minecraft's criteria triggers (only those the mod fires).
package net.minecraft.advancements;

import net.minecraft.advancements.critereon.UsedTotemTrigger;

public final class CriteriaTriggers {
    public static final UsedTotemTrigger USED_TOTEM = new UsedTotemTrigger();

    private CriteriaTriggers() {
    }
}
