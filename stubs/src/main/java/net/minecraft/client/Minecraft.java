// Stand-in for the client singleton: level, player, options, screen, font, window and the client
// services; setScreen posts ScreenEvent.Opening and initialises the screen; tick posts ClientTickEvent.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();

    private final Window window = new Window(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(font, itemRenderer);
    private ClientPacketListener connection;
    private MinecraftServer singleplayerServer;
    private boolean pause;
    private boolean pauseRequested;
    /** The boss bars the client shows, by id (the boss overlay). */
    public final Map<UUID, LerpingBossEvent> bossEvents = new LinkedHashMap<>();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Drops the client so the next getInstance() starts a fresh one (a new game run). */
    public static void reset() {
        instance = null;
    }

    /**
     * A null screen stays null here, while Minecraft opens the title screen when there is no level
     * or the death screen for a dead player; opening a screen here also does not release held keys
     * through KeyMapping.releaseAll() as Minecraft does.
     */
    public void setScreen(Screen next) {
        Screen old = this.screen;
        if (next != null) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(old, next));
            if (opening.isCanceled()) return;
            next = opening.getNewScreen();
        }
        if (old != null && next != old) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.removed();
        }
        this.screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /**
     * One client tick: pause is worked out (a pausing screen in singleplayer, or a requested pause),
     * then the pre event, the open screen, the level and its entities, particles, the post event.
     */
    public void tick() {
        // Minecraft also requires that the integrated server is not opened to LAN before it
        // pauses, and this stub does not check that.
        pause = pauseRequested || (screen != null && screen.isPauseScreen() && singleplayerServer != null);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        if (!pause && level != null) {
            level.tick();
            particleEngine.tick();
            levelRenderer.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * One frame, in the game's order: camera/fog events, the level stages with every entity drawn
     * through its renderer (players inside RenderPlayerEvent), the hands, the HUD events and its
     * layers (the boss overlay posts BossEventProgress per bar), then the open screen. Nothing is drawn.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void renderFrame(float partialTick) {
        IEventBus bus = NeoForge.EVENT_BUS;
        DeltaTracker delta = DeltaTracker.fixed(partialTick);
        Camera camera = gameRenderer.getMainCamera();
        if (player != null) camera.setup(player.getEyePosition(partialTick), player.getViewYRot(partialTick), player.getViewXRot(partialTick));
        ViewportEvent.ComputeCameraAngles angles = bus.post(new ViewportEvent.ComputeCameraAngles(gameRenderer, camera, partialTick,
                camera.getYRot(), camera.getXRot(), 0.0F));
        // Passes the FOV option as set, while Minecraft first scales it by the player's FOV
        // modifiers, such as speed or drawing a bow.
        bus.post(new ViewportEvent.ComputeFov(gameRenderer, camera, partialTick, options.fov().get(), true));
        // The fog colour and distances here are fixed numbers, while Minecraft works them out from
        // biome, weather, fluid and render distance.
        bus.post(new ViewportEvent.ComputeFogColor(gameRenderer, camera, partialTick, 0.7F, 0.8F, 1.0F));
        bus.post(new ViewportEvent.RenderFog(gameRenderer, camera, partialTick, 0.0F, 192.0F));

        if (level != null) {
            Matrix4f modelView = new Matrix4f().rotationZYX((float) Math.toRadians(angles.getRoll()),
                    (float) Math.toRadians(angles.getYaw() + 180.0F), (float) Math.toRadians(angles.getPitch()));
            Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(options.fov().get()),
                    (float) window.getWidth() / window.getHeight(), 0.05F, 512.0F);
            Frustum frustum = new Frustum();
            PoseStack poseStack = new PoseStack();
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) renderEntities(camera, frustum, partialTick);
                bus.post(new RenderLevelStageEvent(stage, levelRenderer, poseStack, modelView, projection,
                        levelRenderer.getTicks(), delta, camera, frustum));
            }
            if (player != null && options.getCameraType().isFirstPerson()) {
                for (InteractionHand hand : InteractionHand.values()) {
                    PoseStack handPose = new PoseStack();
                    // Equip and swing progress are passed as 0, while Minecraft passes the hand's
                    // current animation values.
                    bus.post(new RenderHandEvent(hand, handPose, bufferSource, LevelRenderer.getLightColor(level, player.blockPosition()),
                            partialTick, player.getXRot(), 0.0F,
                            0.0F, player.getItemInHand(hand)));
                }
            }
        }

        GuiGraphics graphics = new GuiGraphics(this);
        if (!options.hideGui && player != null) {
            if (!bus.post(new RenderGuiEvent.Pre(graphics, delta)).isCanceled()) {
                // Only this subset of layers is walked, while Minecraft's HUD also has later
                // layers such as chat, title, tab list and the debug overlay.
                for (ResourceLocation layer : GUI_LAYERS) {
                    if (bus.post(new RenderGuiLayerEvent.Pre(graphics, delta, layer)).isCanceled()) continue;
                    if (layer.equals(VanillaGuiLayers.BOSS_OVERLAY)) {
                        int y = 12;
                        // Every bar is visited, while Minecraft's boss overlay stops once y
                        // reaches a third of the GUI height.
                        for (LerpingBossEvent bar : bossEvents.values()) {
                            int x = graphics.guiWidth() / 2 - 91;
                            CustomizeGuiOverlayEvent.BossEventProgress progress = bus.post(
                                    new CustomizeGuiOverlayEvent.BossEventProgress(graphics, delta, bar, x, y, 10 + font.lineHeight));
                            y += progress.getIncrement();
                        }
                    }
                    bus.post(new RenderGuiLayerEvent.Post(graphics, delta, layer));
                }
                bus.post(new RenderGuiEvent.Post(graphics, delta));
            }
        }
        // The mouse position is always 0,0 here, while Minecraft passes the scaled cursor
        // position.
        if (screen != null) screen.render(graphics, 0, 0, partialTick);
    }

    private static final ResourceLocation[] GUI_LAYERS = {
            VanillaGuiLayers.CAMERA_OVERLAYS, VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR, VanillaGuiLayers.JUMP_METER,
            VanillaGuiLayers.EXPERIENCE_BAR, VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.ARMOR_LEVEL,
            VanillaGuiLayers.FOOD_LEVEL, VanillaGuiLayers.VEHICLE_HEALTH, VanillaGuiLayers.AIR_LEVEL,
            VanillaGuiLayers.SELECTED_ITEM_NAME, VanillaGuiLayers.EXPERIENCE_LEVEL, VanillaGuiLayers.EFFECTS,
            VanillaGuiLayers.BOSS_OVERLAY };

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void renderEntities(Camera camera, Frustum frustum, float partialTick) {
        for (Entity entity : level.entitiesForRendering()) {
            if (entity == player && options.getCameraType().isFirstPerson()) continue;
            EntityRenderer renderer = entity instanceof AbstractClientPlayer p
                    ? entityRenderDispatcher.playerRenderers().get(p.getSkin().model())
                    : entityRenderDispatcher.getRenderer(entity);
            if (renderer == null) continue;
            double cx = camera.getPosition().x, cy = camera.getPosition().y, cz = camera.getPosition().z;
            if (!renderer.shouldRender(entity, frustum, cx, cy, cz)) continue;
            PoseStack poseStack = new PoseStack();
            poseStack.translate(entity.getX() - cx, entity.getY() - cy, entity.getZ() - cz);
            int light = LevelRenderer.getLightColor(level, entity.blockPosition());
            float yaw = entity.getYRot();
            if (entity instanceof AbstractClientPlayer p && renderer instanceof PlayerRenderer playerRenderer) {
                if (NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(p, playerRenderer, partialTick, poseStack, bufferSource, light)).isCanceled()) continue;
                renderer.render(entity, yaw, partialTick, poseStack, bufferSource, light);
                NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(p, playerRenderer, partialTick, poseStack, bufferSource, light));
            } else {
                renderer.render(entity, yaw, partialTick, poseStack, bufferSource, light);
            }
        }
    }

    public MultiBufferSource.BufferSource renderBuffers() { return bufferSource; }

    public boolean isPaused() { return pause; }

    /** Holds the game paused (or releases it) from the next tick on, whatever screen is open. */
    public void setPaused(boolean paused) {
        this.pauseRequested = paused;
        this.pause = paused;
    }

    public Window getWindow() { return window; }
    public Font getFont() { return font; }
    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public ModelManager getModelManager() { return modelManager; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    /** The connection to a server; null on the title screen. */
    public ClientPacketListener getConnection() { return connection; }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** The integrated server; null when connected to a remote one. */
    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }

    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }

    public boolean isSingleplayer() {
        return singleplayerServer != null;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }
}
