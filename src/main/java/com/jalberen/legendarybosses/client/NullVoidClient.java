/*
 * Keeps one shared fade value for the Null's void effect, plus a flag-free HUD filter for the
 * erased effect. Each client tick stores the previous value in previousIntensity and then moves
 * intensity toward 1 or 0, depending on whether a live, absent Null is within range. The
 * fog-colour, fog-distance and after-sky render hooks read these two fields and interpolate
 * between them by the frame's partial tick, so the fade stays smooth between ticks. The HUD filter
 * depends only on the player's effect, not on intensity.
 */
package com.jalberen.legendarybosses.client;

import com.jalberen.legendarybosses.config.LBClientConfig;
import com.jalberen.legendarybosses.entity.boss.NullEntity;
import com.jalberen.legendarybosses.registry.ModEffects;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix4f;

/**
 * Client side of the Null's absence. While the player is erased, the HUD layers
 * are hidden. While an absent Null is nearby, the fog is blackened and pulled in,
 * and a black cube is drawn around the camera after the sky. All world effects
 * fade in and out over time.
 */
@EventBusSubscriber(modid = "legendarybosses", value = Dist.CLIENT)
public final class NullVoidClient {
    /**
     * Only these vanilla layers are cancelled while erased; any layer not listed, such as chat,
     * still draws.
     */
    private static final Set<ResourceLocation> ERASED_OVERLAYS = Set.of(VanillaGuiLayers.HOTBAR,
            VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.ARMOR_LEVEL,
            VanillaGuiLayers.FOOD_LEVEL, VanillaGuiLayers.AIR_LEVEL, VanillaGuiLayers.VEHICLE_HEALTH,
            VanillaGuiLayers.JUMP_METER, VanillaGuiLayers.EXPERIENCE_BAR, VanillaGuiLayers.EXPERIENCE_LEVEL,
            VanillaGuiLayers.SELECTED_ITEM_NAME, VanillaGuiLayers.BOSS_OVERLAY, VanillaGuiLayers.EFFECTS);
    /**
     * Compared against squared distance, so the check is against 25600 and needs no square root.
     */
    private static final double SEARCH_RADIUS = 160.0;
    /**
     * A full fade from 0 to 1, or back, takes 40 ticks.
     */
    private static final float FADE_PER_TICK = 0.025F;
    /** Upper bound for the fog's far plane at full intensity. */
    private static final float VOID_FAR_PLANE = 20.0F;

    /**
     * Value as of the latest tick, always kept within 0 to 1.
     */
    private static float intensity;
    /**
     * Value from the tick before, used as the start point for per-frame interpolation.
     */
    private static float previousIntensity;

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiLayerEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is hidden unless a player exists and has the erased effect.
        if (mc.player == null || !mc.player.hasEffect(ModEffects.ERASED)) {
            return;
        }
        if (ERASED_OVERLAYS.contains(event.getName())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Copied before any early return, so each branch below leaves a valid start point for
        // interpolation.
        previousIntensity = intensity;
        if (mc.level == null || mc.player == null) {
            intensity = 0.0F;
            return;
        }
        // Because previousIntensity was just set equal to intensity, the interpolated value stays
        // flat while the game is paused.
        if (mc.isPaused()) {
            // Hold the current intensity while paused.
            return;
        }
        boolean active = false;
        // If the client config is not loaded yet, the effect counts as enabled.
        boolean enabled = !LBClientConfig.SPEC.isLoaded() || LBClientConfig.NULL_VOID_DARKNESS.get();
        for (Entity entity : mc.level.entitiesForRendering()) {
            // When disabled, no entity can match, so active stays false and the effect fades out
            // over the usual ticks rather than cutting off.
            if (enabled && entity instanceof NullEntity boss && boss.isAlive()
                    && boss.getPhase() == NullEntity.Phase.ABSENT
                    && boss.distanceToSqr(mc.player) < SEARCH_RADIUS * SEARCH_RADIUS) {
                active = true;
                break;
            }
        }
        // Example: at 0.5 with a nearby absent Null this becomes 0.525, and with none it becomes
        // 0.475. The clamp stops it from going past either end.
        intensity = Mth.clamp(intensity + (active ? FADE_PER_TICK : -FADE_PER_TICK), 0.0F, 1.0F);
    }

    /**
     * With partialTick 0.5, previous 0.4 and current 0.425, this gives 0.4125.
     */
    private static float intensity(float partialTick) {
        return Mth.lerp(partialTick, previousIntensity, intensity);
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        float strength = intensity((float) event.getPartialTick());
        // Near-zero strength leaves the vanilla fog colour untouched.
        if (strength <= 0.001F) {
            return;
        }
        // Each channel is blended toward black in proportion to strength.
        event.setRed(Mth.lerp(strength, event.getRed(), 0.0F));
        event.setGreen(Mth.lerp(strength, event.getGreen(), 0.0F));
        event.setBlue(Mth.lerp(strength, event.getBlue(), 0.0F));
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        float strength = intensity((float) event.getPartialTick());
        if (strength <= 0.001F) {
            return;
        }
        // The target is never farther than the current far plane. Example: a far plane of 192 at
        // strength 0.5 gives lerp(0.5, 192, 20) = 106, and the near plane then moves halfway
        // toward 10.6.
        float far = Mth.lerp(strength, event.getFarPlaneDistance(), Math.min(VOID_FAR_PLANE, event.getFarPlaneDistance()));
        event.setFarPlaneDistance(far);
        event.setNearPlaneDistance(Mth.lerp(strength, event.getNearPlaneDistance(), far * 0.1F));
        // Cancelling is what makes the changed fog distances take effect.
        event.setCanceled(true);
    }

    /**
     * Draws a translucent black cube around the camera after the sky, without
     * writing depth and with culling off, its opacity following the intensity.
     * Each face is the same quad rotated into place.
     */
    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float strength = intensity(partialTick);
        if (strength <= 0.001F) {
            return;
        }
        // Example: strength 0.5 gives alpha 127.
        int alpha = (int) (255.0F * strength);
        // Half-width of the cube, so each face is 200 units across.
        float extent = 100.0F;

        PoseStack poseStack = new PoseStack();
        // Only the view matrix is applied, with no world translation, so the cube stays centred on
        // the camera.
        poseStack.mulPose(event.getModelViewMatrix());

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With depth writes off, geometry drawn later is not hidden by the cube. With culling off,
        // the faces show from inside whatever their winding.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // Face 0 is the unrotated quad on the plane y = -extent. A 180° turn about X moves it to
        // the top, and the 90° turns about X and Z move it to the four sides.
        for (int face = 0; face < 6; face++) {
            poseStack.pushPose();
            switch (face) {
                case 1 -> poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
                case 2 -> poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
                case 3 -> poseStack.mulPose(Axis.XP.rotationDegrees(180.0F));
                case 4 -> poseStack.mulPose(Axis.ZP.rotationDegrees(90.0F));
                case 5 -> poseStack.mulPose(Axis.ZP.rotationDegrees(-90.0F));
                default -> {
                }
            }
            Matrix4f matrix = poseStack.last().pose();
            var builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);
            builder.addVertex(matrix, -extent, -extent, -extent).setColor(0, 0, 0, alpha);
            builder.addVertex(matrix, -extent, -extent, extent).setColor(0, 0, 0, alpha);
            builder.addVertex(matrix, extent, -extent, extent).setColor(0, 0, 0, alpha);
            builder.addVertex(matrix, extent, -extent, -extent).setColor(0, 0, 0, alpha);
            // Each face is built and drawn as its own batch.
            BufferUploader.drawWithShader(builder.buildOrThrow());
            poseStack.popPose();
        }

        // Puts back the cull, depth-write and blend state changed above, so later rendering is
        // unaffected.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    private NullVoidClient() {
    }
}
