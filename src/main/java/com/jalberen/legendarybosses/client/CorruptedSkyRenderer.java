package com.jalberen.legendarybosses.client;

import com.jalberen.legendarybosses.LegendaryBossesMod;
import com.jalberen.legendarybosses.entity.boss.Entity303Entity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

/**
 * Overlays a corrupted sky while a living Entity 303 in its Inferno phase is
 * nearby: two scrolling, flickering layers of
 * {@code textures/environment/corrupted_sky.png} drawn as boxes around the
 * camera, plus a dark red fog tint.
 *
 * <p>The strength fades in while such a boss is in range and drains back out
 * once it is gone. It is purely visual.</p>
 */
@EventBusSubscriber(modid = LegendaryBossesMod.MOD_ID, value = Dist.CLIENT)
public final class CorruptedSkyRenderer {

    private static final ResourceLocation TEXTURE = ResourceLocation
            .fromNamespaceAndPath(LegendaryBossesMod.MOD_ID, "textures/environment/corrupted_sky.png");

    /** How close the boss must be, in blocks. */
    private static final double SEARCH_RADIUS = 256.0;

    /** Fade step per tick. */
    private static final float FADE_PER_TICK = 0.02F;

    // Fog tint while the sky is active.
    private static final float FOG_R = 0.22F;
    private static final float FOG_G = 0.02F;
    private static final float FOG_B = 0.05F;

    private static final RandomSource RANDOM = RandomSource.create();

    private static float intensity;
    private static float previousIntensity;
    /** Per-tick brightness flicker — the "burning" of the backdrop. */
    private static float flicker = 1F;
    /** Random uv offset, re-rolled now and then. */
    private static float tearOffset;

    private CorruptedSkyRenderer() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Stored before this tick's change so rendering can interpolate.
        previousIntensity = intensity;
        boolean active = false;
        // The scan runs only in a world while not paused, and stops at the first match.
        if (mc.level != null && mc.player != null && !mc.isPaused()) {
            for (Entity entity : mc.level.entitiesForRendering()) {
                if (entity instanceof Entity303Entity boss
                        && boss.isAlive()
                        && boss.getPhase() == Entity303Entity.Phase.INFERNO
                        && boss.distanceToSqr(mc.player) < SEARCH_RADIUS * SEARCH_RADIUS) {
                    active = true;
                    break;
                }
            }
        }
        // Leaving the world drops the sky at once; while paused intensity holds.
        if (mc.level == null) {
            intensity = 0;
        } else if (!mc.isPaused()) {
            // 0.02 per tick: 50 ticks (2.5 s) to fade fully in or out.
            intensity = Mth.clamp(intensity + (active ? FADE_PER_TICK : -FADE_PER_TICK), 0F, 1F);
        }

        // Burning backdrop: full brightness most ticks with occasional dips,
        // and a uv offset re-rolled now and then.
        flicker = RANDOM.nextFloat() < 0.06F ? 0.45F + RANDOM.nextFloat() * 0.3F : 1F;
        // An 8% chance per tick to jump the texture offset.
        if (RANDOM.nextFloat() < 0.08F) {
            tearOffset = RANDOM.nextFloat();
        }
    }

    private static float intensity(float partialTick) {
        return Mth.lerp(partialTick, previousIntensity, intensity);
    }

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // Only after the sky pass, so the layers cover the sky and the terrain draws over them.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float strength = intensity(partialTick);
        if (strength <= 0.001F) return;

        // Time in seconds for the scrolling, counted from the render tick.
        float time = (event.getRenderTick() + partialTick) / 20F;
        // Only the view rotation, no camera translation, so the box stays centred on the camera.
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(event.getModelViewMatrix());

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // No depth writes, so the box never hides the world drawn later. No culling, so its faces
        // show from inside.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, TEXTURE);

        // Two layers of the texture at different tilings, scrolling against
        // each other; the second is fainter and tinted.
        drawBox(poseStack, 4F,
                time * 0.02F, tearOffset * 0.1F,
                (int) (235F * strength * flicker), 0xFF, 0xFF, 0xFF);
        drawBox(poseStack, 9F,
                -time * 0.11F + tearOffset, time * 0.05F,
                (int) (110F * strength * flicker), 0xFF, 0x78, 0xA0);

        // Restore the state changed above for later render passes.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    /**
     * One sky layer as a box around the camera: {@code tiles} repetitions of
     * the texture over each face, scrolled by the uv offsets, tinted.
     */
    private static void drawBox(PoseStack poseStack, float tiles, float scrollU, float scrollV,
                                int alpha, int r, int g, int b) {
        // Fully faded: skip all six draws.
        if (alpha <= 0) return;
        // The quad is the y = -100 face; face 0 draws it as is and the rotations turn it into the
        // other five.
        for (int face = 0; face < 6; face++) {
            poseStack.pushPose();
            switch (face) {
                case 1 -> poseStack.mulPose(Axis.XP.rotationDegrees(90F));
                case 2 -> poseStack.mulPose(Axis.XP.rotationDegrees(-90F));
                case 3 -> poseStack.mulPose(Axis.XP.rotationDegrees(180F));
                case 4 -> poseStack.mulPose(Axis.ZP.rotationDegrees(90F));
                case 5 -> poseStack.mulPose(Axis.ZP.rotationDegrees(-90F));
                default -> {
                }
            }
            Matrix4f pose = poseStack.last().pose();
            // Offsets per face so adjacent faces don't show the same pattern.
            float u0 = scrollU + face * 0.37F; // Distinct uv phase per face.
            float v0 = scrollV + face * 0.61F;
            BufferBuilder buf = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // Each face spans 200 units with uvs spanning tiles, so the texture repeats tiles
            // times per edge.
            buf.addVertex(pose, -100, -100, -100).setUv(u0, v0).setColor(r, g, b, alpha);
            buf.addVertex(pose, -100, -100, 100).setUv(u0, v0 + tiles).setColor(r, g, b, alpha);
            buf.addVertex(pose, 100, -100, 100).setUv(u0 + tiles, v0 + tiles).setColor(r, g, b, alpha);
            buf.addVertex(pose, 100, -100, -100).setUv(u0 + tiles, v0).setColor(r, g, b, alpha);
            BufferUploader.drawWithShader(buf.buildOrThrow());
            poseStack.popPose();
        }
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        // Blends the fog toward dark red in proportion to strength; at strength 1 it is fully the
        // tint.
        float strength = intensity((float) event.getPartialTick());
        if (strength <= 0.001F) return;
        event.setRed(Mth.lerp(strength, event.getRed(), FOG_R));
        event.setGreen(Mth.lerp(strength, event.getGreen(), FOG_G));
        event.setBlue(Mth.lerp(strength, event.getBlue(), FOG_B));
    }
}
