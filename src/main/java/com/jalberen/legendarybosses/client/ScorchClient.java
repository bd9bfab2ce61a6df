package com.jalberen.legendarybosses.client;

import com.jalberen.legendarybosses.registry.ModEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Screen overlay for the Scorch effect: a warm glow rising from the bottom of
 * the screen and a faint band at the top, fading with the effect's remaining
 * duration and flickering slightly. First person only.
 */
@EventBusSubscriber(modid = "legendarybosses", value = Dist.CLIENT)
public final class ScorchClient {
    private ScorchClient() {
    }

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiLayerEvent.Post event) {
        // Drawn right after the camera overlays layer.
        if (!event.getName().equals(VanillaGuiLayers.CAMERA_OVERLAYS)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn in third person or when there is no player.
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        MobEffectInstance scorch = mc.player.getEffect(ModEffects.SCORCH);
        if (scorch == null) {
            return;
        }
        draw(event.getGuiGraphics(), scorch,
                mc.player.tickCount + event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    private static void draw(GuiGraphics graphics, MobEffectInstance scorch, float time) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // Fade out over the last second of the effect, with a gentle flicker.
        float strength = Math.min(1.0F, scorch.getDuration() / 20.0F) * (0.8F + 0.2F * Mth.sin(time * 0.25F));

        // Glow rising from the bottom of the screen.
        int bottom = (int) (height * 0.32F);
        // The top byte is zero, so this is the glow's hue at full transparency and each gradient
        // fades in from nothing.
        int clear = 0xFF6A1A;
        // With 10 ticks left and the flicker at its peak, strength is 0.5 and this alpha is 0.15,
        // about 38 of 255. The flicker scales strength between 0.6 and 1.0.
        int glow = argb(strength * 0.30F, 0xFF8A1E);
        // The first two thirds of the bottom 32% fade in. The last third deepens to a darker
        // orange at up to 0.55 alpha.
        graphics.fillGradient(0, height - bottom, width, height - bottom / 3, clear, glow);
        graphics.fillGradient(0, height - bottom / 3, width, height, glow,
                argb(strength * 0.55F, 0xD8380A));
        // Faint band along the top.
        graphics.fillGradient(0, 0, width, (int) (height * 0.16F),
                argb(strength * 0.35F, 0xB8300A), clear);
    }

    private static int argb(float alpha, int rgb) {
        // Clamping keeps the alpha byte within 0 to 255. rgb must have its top byte zero.
        return (int) (Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F) << 24 | rgb;
    }
}
