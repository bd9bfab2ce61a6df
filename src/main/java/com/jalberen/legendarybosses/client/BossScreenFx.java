package com.jalberen.legendarybosses.client;

import com.jalberen.legendarybosses.entity.boss.CinematicBoss;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

/**
 * Screen effects driven by nearby {@link CinematicBoss} pulses: camera shake, impact frames
 * (colour inversion or a tinted flash), a fading flash, and the cinematic letterbox bars.
 */
@EventBusSubscriber(modid = "legendarybosses", value = Dist.CLIENT)
public final class BossScreenFx {

    /**
     * Bosses farther than this from the player neither fire pulses nor hold the letterbox up; the
     * check compares squared distances, so 48 blocks means 2304.
     */
    private static final double RANGE = 48.0D;
    private static final int WHITE_FADE_TICKS = 16;
    /** Fraction of the screen each cinematic bar takes once fully risen. */
    private static final float BAR_FRACTION = 0.11f;

    /**
     * Last pulse value seen per boss entity id. An effect fires only when a boss's value changes
     * between ticks, so the map needs a baseline before it can detect a change.
     */
    private static final Map<Integer, Integer> lastPulse = new HashMap<>();
    private static float trauma;
    private static int invertTicks, whiteTicks;
    /** Cinematic letterbox, 0..1. Rises while a cinematic boss is in range or the defeat
     *  scene shows, and recedes otherwise. */
    private static float letterbox, previousLetterbox;
    private static boolean invertFrames;
    private static int flashRgb = 0xFFFFFF;

    private BossScreenFx() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Copied before either early return. While paused, the previous and current values match,
        // so the bars hold still instead of interpolating.
        previousLetterbox = letterbox;
        if (mc.level == null || mc.player == null) {
            lastPulse.clear();
            trauma = 0f;
            invertTicks = whiteTicks = 0;
            letterbox = 0f;
            return;
        }
        if (mc.isPaused()) return; // effects hold while the game is paused

        boolean cinematic = false;
        Set<Integer> seen = new HashSet<>();
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof CinematicBoss boss)
                    || entity.distanceToSqr(mc.player) > RANGE * RANGE) continue;
            seen.add(entity.getId());
            int pulse = boss.getPulse();
            Integer last = lastPulse.put(entity.getId(), pulse);
            // A boss seen for the first time, an unchanged value and a value of 0 never trigger,
            // so entering range does not replay an old pulse.
            if (last != null && last != pulse && pulse != 0) {
                invertFrames = boss.invertsImpactFrames();
                flashRgb = boss.flashColor();
                // Only the low two bits choose the kind. For example, pulses 2 and 6 are both kind
                // 2 but differ as values, so the same kind can fire twice in a row.
                trigger(pulse & 3);
            }
            cinematic |= boss.isCinematic();
        }
        // The defeat scene shows the bars too.
        cinematic |= DefeatSceneClient.isShowing();
        // Ids not seen this tick are dropped. A boss that comes back into range then starts again
        // from a fresh baseline.
        lastPulse.keySet().retainAll(seen);

        // 0.08 per tick takes the bars from 0 to 1 in about 13 ticks, and back down in the same
        // time.
        letterbox = Mth.clamp(letterbox + (cinematic ? 0.08f : -0.08f), 0f, 1f);

        // Trauma falls by 0.04 per tick, so full trauma lasts 25 ticks.
        trauma = Math.max(0f, trauma - 0.04f);
        if (invertTicks > 0) invertTicks--;
        if (whiteTicks > 0) whiteTicks--;
    }

    // kind 0 — no effect.
    // kind 1 — shake.
    // kind 2 — stronger shake plus impact frames.
    // kind 3 — full shake, impact frames and a fading flash.
    private static void trigger(int kind) {
        switch (kind) {
            case 1 -> { trauma = Math.min(1f, trauma + 0.35f); }
            // Max keeps a weaker pulse from cutting short a longer impact frame that is already
            // running.
            case 2 -> { trauma = Math.min(1f, trauma + 0.65f); invertTicks = Math.max(invertTicks, 2); }
            case 3 -> { trauma = 1f; invertTicks = Math.max(invertTicks, 3); whiteTicks = WHITE_FADE_TICKS; }
        }
    }

    /** Triggers a pulse with the given flash colour, without colour inversion. */
    static void scriptedPulse(int kind, int rgb) {
        invertFrames = false;
        flashRgb = rgb;
        trigger(kind);
    }

    // --- camera: sum-of-sines shake on yaw, pitch and roll ---

    static float effectScale() {
        return Minecraft.getInstance().options.screenEffectScale().get().floatValue();
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();

        if (trauma > 0f && mc.player != null) {
            // Shake is trauma squared, so 0.5 trauma gives 0.25 shake. A screen effect scale of 0
            // turns it off.
            float shake = trauma * trauma * effectScale();
            if (shake <= 0f) return;
            // The partial tick gives each frame its own phase, so the shake moves between ticks
            // too.
            float t = mc.player.tickCount + (float) event.getPartialTick();
            event.setYaw(event.getYaw() + shake * 2.6f * wave(t, 1.9f, 0f));
            event.setPitch(event.getPitch() + shake * 2.6f * wave(t, 2.3f, 1.7f));
            event.setRoll(event.getRoll() + shake * 3.5f * wave(t, 1.6f, 3.1f));
        } else {
            return;
        }
    }

    /** Multi-frequency sum that reads as handheld shake rather than a sine wave. */
    static float wave(float t, float freq, float seed) {
        // The weights sum to 1, so the result stays within -1..1. At full shake, yaw moves by at
        // most 2.6 degrees.
        return 0.6f * Mth.sin(t * freq + seed)
                + 0.4f * Mth.sin(t * freq * 2.37f + seed * 1.9f);
    }

    // --- screen: impact frames (tinted flash or colour inversion), then the fading flash ---

    @SubscribeEvent
    public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
        // && binds tighter than ||. The handler returns when no counter runs or when screen
        // effects are scaled to 0.
        if (invertTicks <= 0 && whiteTicks <= 0 || effectScale() <= 0f) return;
        GuiGraphics graphics = event.getGuiGraphics();
        int w = graphics.guiWidth(), h = graphics.guiHeight();
        graphics.flush(); // draw pending batched GUI geometry before drawing directly

        // Impact frames take priority over the fading flash while both counters run.
        if (invertTicks > 0 && !invertFrames) {
            // Bosses that don't invert get a tinted flash instead.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            fullScreenQuad(graphics, w, h, flashRgb,
                    (int) (200 * Math.min(1f, effectScale())));
            RenderSystem.disableBlend();
        } else if (invertTicks > 0) {
            // White drawn with ONE_MINUS_DST_COLOR / ZERO inverts what is already on the screen.
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR, GlStateManager.DestFactor.ZERO,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            fullScreenQuad(graphics, w, h, 0xFFFFFF, 0xFF);
            // The default blend is restored here so later GUI drawing is not inverted as well.
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        } else {
            // Fading flash after a kind-3 pulse.
            float alpha = whiteTicks / (float) WHITE_FADE_TICKS;
            // The fade is squared. With 8 of 16 ticks left, alpha is 0.25 × 220 = 55 at full
            // scale.
            int a = (int) (alpha * alpha * 220 * effectScale());
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            fullScreenQuad(graphics, w, h, flashRgb, a);
            RenderSystem.disableBlend();
        }
    }

    private static void fullScreenQuad(GuiGraphics graphics, int w, int h,
                                       int rgb, int a) {
        // Only the low 24 bits of rgb are read; alpha comes in separately.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Depth test and culling are off so the quad is never rejected. Both are turned back on
        // afterwards.
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = graphics.pose().last().pose();
        BufferBuilder buf = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        buf.addVertex(matrix, 0, 0, 0).setColor(r, g, b, a);
        buf.addVertex(matrix, 0, h, 0).setColor(r, g, b, a);
        buf.addVertex(matrix, w, h, 0).setColor(r, g, b, a);
        buf.addVertex(matrix, w, 0, 0).setColor(r, g, b, a);
        BufferUploader.drawWithShader(buf.buildOrThrow());
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
    }

    // --- letterbox: two bars easing in, and the defeat line laid over them ---

    @SubscribeEvent
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        float t = Mth.lerp(event.getPartialTick().getGameTimeDeltaPartialTick(true),
                previousLetterbox, letterbox);
        if (t <= 0.001f) return;
        GuiGraphics graphics = event.getGuiGraphics();
        int w = graphics.guiWidth(), h = graphics.guiHeight();
        // smoothstep so the bars don't ease in on a constant rate
        float ease = t * t * (3f - 2f * t);
        // For example, with h = 240 and ease 1, round(26.4) gives 26 pixels per bar.
        int bar = Math.round(h * BAR_FRACTION * ease);
        graphics.fill(0, 0, w, bar, 0xFF000000);
        graphics.fill(0, h - bar, w, h, 0xFF000000);
        // The line is drawn after the bars so it sits on top of the bottom bar.
        DefeatSceneClient.renderLine(graphics, w, h, bar,
                event.getPartialTick().getGameTimeDeltaPartialTick(true));
    }
}
