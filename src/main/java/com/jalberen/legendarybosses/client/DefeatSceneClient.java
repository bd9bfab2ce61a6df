package com.jalberen.legendarybosses.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client half of the defeat scene. While it runs after the player's death, the death screen
 * is held back, GUI layers are hidden, the view zooms in and turns toward the boss, and the
 * scene's line is drawn in the bottom letterbox bar. When the scene ends, the held death
 * screen is shown.
 */
@EventBusSubscriber(modid = "legendarybosses", value = Dist.CLIENT)
public final class DefeatSceneClient {

    /** Ticks to wait for the player's death before ending the scene. */
    private static final int DEATH_GRACE_TICKS = 40;
    /** Ticks the scene keeps running once the boss entity is gone. */
    private static final int AFTER_DEPARTURE_TICKS = 25;
    private static final int LINE_FADE_TICKS = 8;
    private static final float TURN_RATE = 2.5F;
    private static final float CLOSE_UP_FOV = 0.7F;

    /**
     * -1 while no scene runs.
     */
    private static int bossId = -1;
    private static int ticksLeft;
    private static int age;
    private static boolean sawDeath;
    private static boolean sawBoss;
    private static boolean skipRequested;
    @Nullable private static Screen deferredDeathScreen;
    @Nullable private static Component line;
    private static int lineAge;

    private DefeatSceneClient() {}

    public static boolean isActive() { return ticksLeft > 0; }

    public static void receive(int id, int ticks, @Nullable Component text) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (ticks > 0) {
            // Per-scene state is reset only on a fresh start. A repeat message during a scene
            // keeps its progress.
            if (!isActive()) { age = 0; sawDeath = false; sawBoss = false; skipRequested = false; cameraSet = false; line = null; }
            bossId = id;
            // Max stops a shorter repeat from ending the scene early.
            ticksLeft = Math.max(ticksLeft, ticks);
        }
        // Text that arrives with no active scene is dropped.
        if (text != null && isActive()) {
            // New text replaces the previous line.
            line = text;
            lineAge = 0;
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Saved before the early return so the FOV interpolation has a start value.
        previousZoom = zoom;
        if (mc.level == null || mc.player == null) {
            ticksLeft = 0; deferredDeathScreen = null; line = null; zoom = 0f; previousZoom = 0f;
            return;
        }
        // Rises by 0.025 per tick, reaching 1 in 40 ticks, and falls by 0.1, reaching 0 in 10.
        zoom = Mth.clamp(zoom + (isShowing() ? 0.025f : -0.1f), 0f, 1f);
        if (!isActive()) return;
        age++;
        lineAge++;

        if (mc.player.isDeadOrDying() || deferredDeathScreen != null) {
            sawDeath = true;
        } else if (sawDeath || age > DEATH_GRACE_TICKS) {
            finish(mc); // the player is alive again, or didn't die within the grace period
            return;
        }
        // Once the boss entity disappears, cut the remaining time short.
        Entity standing = mc.level.getEntity(bossId);
        if (standing != null) sawBoss = true;
        else if (sawBoss) {
            sawBoss = false;
            // Only the first disappearance shortens the remaining time. Clearing sawBoss lets a
            // returning boss count again.
            ticksLeft = Math.min(ticksLeft, AFTER_DEPARTURE_TICKS);
        }
        if (skipRequested || --ticksLeft <= 0) finish(mc);
    }

    /** Ends the scene and shows the held death screen if the player is still dead and no
     *  other screen is open. */
    private static void finish(Minecraft mc) {
        ticksLeft = 0;
        bossId = -1;
        line = null;
        skipRequested = false;
        // ticksLeft is already 0 here. The setScreen below fires ScreenEvent.Opening, which then
        // lets the death screen through instead of holding it again.
        Screen death = deferredDeathScreen;
        deferredDeathScreen = null;
        // The held screen is shown only if the player is still dead and no other screen is open.
        if (mc.player != null && mc.player.isDeadOrDying() && mc.screen == null) {
            mc.setScreen(death);
        }
    }

    /** Holds back the death screen while the scene runs; opening the pause screen after the
     *  death skips the scene instead. */
    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (!isActive()) return;
        Screen next = event.getNewScreen();
        if (next instanceof DeathScreen) {
            // Keeps the first death screen if more than one opens.
            if (deferredDeathScreen == null) deferredDeathScreen = next;
            sawDeath = true;
            event.setCanceled(true);
        } else if (next instanceof PauseScreen && sawDeath) {
            // Esc skips the scene instead of pausing.
            event.setCanceled(true);
            skipRequested = true;
        }
    }

    // ── the close-in ─────────────────────────────────────────────────────────

    /** Close-in zoom, 0..1: rises slowly while the scene shows and falls quickly after. */
    private static float zoom;
    private static float previousZoom;

    /** Scales the event's current FOV, so other FOV changes still apply. */
    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        float t = Mth.lerp((float) event.getPartialTick(), previousZoom, zoom);
        if (t <= 0f) return;
        float eased = t * t * (3f - 2f * t);   // smoothstep: the lens settles, it doesn't click
        // At full zoom the FOV is multiplied by 0.7, so 70 becomes 49.
        event.setFOV(event.getFOV() * Mth.lerp(eased, 1f, CLOSE_UP_FOV));
    }

    // ── the camera ───────────────────────────────────────────────────────────

    /** Smoothed camera angles; the first frame starts from the current view. */
    private static boolean cameraSet;
    private static float cameraYaw, cameraPitch;
    private static long lastFrameNanos;

    /** Turns the camera toward the boss while the scene shows, eased by real frame time. */
    @SubscribeEvent(receiveCanceled = true)
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        if (!isShowing() || mc.level == null) { cameraSet = false; return; }
        long now = System.nanoTime();
        // The first frame gets dt 0, so the camera does not jump. A 0.1 s cap stops a stall from
        // snapping the view around.
        float dt = cameraSet ? Math.min((now - lastFrameNanos) / 1e9f, 0.1f) : 0f;
        lastFrameNanos = now;
        if (!cameraSet) { cameraSet = true; cameraYaw = event.getYaw(); cameraPitch = event.getPitch(); }
        Entity e = mc.level.getEntity(bossId);
        if (e != null) {
            Vec3 eye = event.getCamera().getPosition();
            Vec3 at = e.getPosition((float) event.getPartialTick())
                    .add(0, e.getBbHeight() * 0.75, 0);
            Vec3 to = at.subtract(eye);
            // atan2(z, x) minus 90 converts to Minecraft yaw, where 0 faces +Z.
            float wantYaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90f;
            // Negated because negative pitch looks up.
            float wantPitch = (float) -(Mth.atan2(to.y, to.horizontalDistance()) * Mth.RAD_TO_DEG);
            // At 60 fps, dt ≈ 0.0167 gives alpha ≈ 0.041 of the remaining angle per frame.
            float alpha = 1f - (float) Math.exp(-dt * TURN_RATE); // frame-rate independent easing
            // wrapDegrees makes the camera turn the shorter way round.
            cameraYaw += Mth.wrapDegrees(wantYaw - cameraYaw) * alpha;
            cameraPitch += (wantPitch - cameraPitch) * alpha;
        }
        event.setYaw(cameraYaw);
        event.setPitch(cameraPitch);
    }

    /** Hides the GUI layers while the scene shows. */
    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiLayerEvent.Pre event) {
        if (isShowing()) event.setCanceled(true);
    }

    static boolean isShowing() { return isActive() && sawDeath; }

    /** Draws the line centred in the bottom letterbox bar, fading in. */
    static void renderLine(GuiGraphics g, int w, int h, int bar, float partialTick) {
        if (line == null || !isShowing()) return;
        float fade = Mth.clamp((lineAge + partialTick) / LINE_FADE_TICKS, 0f, 1f);
        int alpha = (int) (fade * 255f);
        // The font renderer draws colours with the top alpha bits all zero as fully opaque.
        // Skipping very low alpha avoids a bright frame at the start of the fade.
        if (alpha < 8) return;
        Font font = Minecraft.getInstance().font;
        // Wraps at 80% of the screen width.
        List<FormattedCharSequence> rows = font.split(line, (int) (w * 0.8f));
        // Centres the block of rows in the bottom bar. Each row takes lineHeight + 2 pixels.
        int y = h - bar / 2 - rows.size() * (font.lineHeight + 2) / 2 + 1;
        for (FormattedCharSequence row : rows) {
            g.drawString(font, row, (w - font.width(row)) / 2, y, (alpha << 24) | 0xFFFFFF, true);
            y += font.lineHeight + 2;
        }
    }
}
