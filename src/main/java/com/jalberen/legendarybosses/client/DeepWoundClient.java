package com.jalberen.legendarybosses.client;

import com.jalberen.legendarybosses.registry.ModEffects;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a crack over the HUD hearts while the player has {@code deep_wound}.
 */
public final class DeepWoundClient {
    private static final ResourceLocation CRACK =
            ResourceLocation.fromNamespaceAndPath("legendarybosses",
                    "textures/gui/deep_wound_heart.png");

    private DeepWoundClient() {}

    /** HUD heart icons are 9px; the crack overlays the whole thing, or just its left half. */
    public static void crackHeart(GuiGraphics g, int x, int y, boolean halfHeart) {
        Minecraft mc = Minecraft.getInstance();
        // Draws nothing without a player or while the effect is absent.
        if (mc.player == null || !mc.player.hasEffect(ModEffects.DEEP_WOUND)) return;
        RenderSystem.enableBlend();
        // Takes 5 or 9 columns from the 9×9 texture. A half heart gets only the left 5 columns.
        g.blit(CRACK, x, y, 0, 0, halfHeart ? 5 : 9, 9, 9, 9);
        RenderSystem.disableBlend();
    }
}
