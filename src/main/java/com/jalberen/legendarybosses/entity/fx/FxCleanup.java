package com.jalberen.legendarybosses.entity.fx;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * The one tag that keeps spawned display entities from surviving a save:
 * tagged entities loaded from disk are refused when they join a level.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class FxCleanup {

    /**
     * Displays saved under an earlier value of this string would no longer be refused, so it must
     * stay fixed.
     */
    public static final String TAG = "legendarybosses.fx";

    public static ListTag tagList() {
        ListTag tag = new ListTag();
        tag.add(StringTag.valueOf(TAG));
        return tag;
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only entities loaded from disk are refused. Freshly spawned displays carry the same tag
        // and join normally.
        if (event.loadedFromDisk() && event.getEntity().getTags().contains(TAG)) {
            event.setCanceled(true);
        }
    }

    private FxCleanup() {}
}
