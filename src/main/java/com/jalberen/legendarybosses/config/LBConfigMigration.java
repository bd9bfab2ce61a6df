package com.jalberen.legendarybosses.config;

import com.mojang.logging.LogUtils;

import java.util.List;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;

/**
 * Upgrades of the common config file generated with older defaults. This only rewrites values
 * that exactly match a past default, so real player edits are never overwritten.
 */
@EventBusSubscriber(modid = "legendarybosses", bus = EventBusSubscriber.Bus.MOD)
public final class LBConfigMigration {

    /** The previous strongModList default. */
    private static final List<String> STRONG_MODS_V1 = List.of(
            "avaritia", "draconicevolution", "mekanism", "apotheosis", "tconstruct");

    private LBConfigMigration() {
    }

    @SubscribeEvent
    public static void onLoad(ModConfigEvent.Loading event) {
        // Loading fires for every config file of this mod, the client one included. Files with any
        // other spec are ignored.
        if (event.getConfig().getSpec() != LBConfig.SPEC) {
            return;
        }
        // The list is copied so equality compares elements in order. A reordered or edited list
        // won't match and is left alone.
        if (STRONG_MODS_V1.equals(List.copyOf(LBConfig.STRONG_MODS.get()))) {
            LBConfig.STRONG_MODS.set(LBConfig.STRONG_MODS_DEFAULT);
            // Saving writes the new list, so on later loads it no longer equals the old default
            // and this is skipped.
            LBConfig.STRONG_MODS.save();
            LogUtils.getLogger().info(
                    "Legendary Bosses: strongModList updated to the new default {}",
                    LBConfig.STRONG_MODS_DEFAULT);
        }
    }
}
