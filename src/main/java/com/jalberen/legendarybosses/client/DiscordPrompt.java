package com.jalberen.legendarybosses.client;

import com.jalberen.legendarybosses.LegendaryBossesMod;
import com.jalberen.legendarybosses.config.LBClientConfig;

import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * An invitation to the Discord, shown in place of the first title screen of
 * a session while enabled in the client config.
 */
@EventBusSubscriber(modid = LegendaryBossesMod.MOD_ID, value = Dist.CLIENT)
public final class DiscordPrompt {

    /**
     * Set on the first title screen even when the prompt is off, so it is considered only once per
     * session.
     */
    private static boolean checked;

    private DiscordPrompt() {
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (checked || !(event.getNewScreen() instanceof TitleScreen titleScreen)) {
            return;
        }
        checked = true;
        // Skip rather than read a value before the client spec has loaded.
        if (!LBClientConfig.SPEC.isLoaded() || !LBClientConfig.SHOW_DISCORD_PROMPT.get()) {
            return;
        }
        // The title screen is handed to the prompt in place of being shown.
        event.setNewScreen(new DiscordPromptScreen(titleScreen));
    }

    /** Turns the prompt off for good. */
    static void disable() {
        // Saved to the file, so later sessions skip the prompt as well.
        LBClientConfig.SHOW_DISCORD_PROMPT.set(false);
        LBClientConfig.SPEC.save();
    }
}
