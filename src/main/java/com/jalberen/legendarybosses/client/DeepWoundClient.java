package com.jalberen.legendarybosses.client;

import com.jalberen.legendarybosses.registry.ModEffects;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Draws a crack over the HUD hearts while the player has {@code deep_wound}.
 */
@EventBusSubscriber(modid = "legendarybosses", value = Dist.CLIENT)
public final class DeepWoundClient {
    private static final ResourceLocation CRACK =
            ResourceLocation.fromNamespaceAndPath("legendarybosses",
                    "textures/gui/deep_wound_heart.png");

    private DeepWoundClient() {}

    /** After the health layer: each filled heart, laid out as the HUD lays it out, gets its crack. */
    @SubscribeEvent
    public static void onHealthLayer(RenderGuiLayerEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !event.getName().equals(VanillaGuiLayers.PLAYER_HEALTH)) return;
        GuiGraphics g = event.getGuiGraphics();
        int health = Mth.ceil(mc.player.getHealth());
        int rows = Mth.ceil((mc.player.getMaxHealth() + mc.player.getAbsorptionAmount()) / 2.0F / 10.0F);
        int rowHeight = Math.max(10 - (rows - 2), 3);
        for (int i = 0; i < (health + 1) / 2; i++) {
            crackHeart(g, g.guiWidth() / 2 - 91 + i % 10 * 8, g.guiHeight() - 39 - i / 10 * rowHeight, i * 2 + 1 == health);
        }
    }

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
