/*
 * Boots one client game for all four tests and hangs lowest-priority listeners on the render
 * events, receiving cancelled ones too, so each copies the final values of the last frame into
 * static fields. Tests spawn bosses on the server, tick so the client copy exists, drive a phase
 * or move through the director methods, render a frame and read those fields or the list of what
 * the GUI drew. Since the game, player and fields are shared, the tests put back the effects,
 * health and camera they change.
 */
package com.jalberen.legendarybosses.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.entity.boss.BlackBoneEntity;
import com.jalberen.legendarybosses.entity.boss.Entity303Entity;
import com.jalberen.legendarybosses.entity.boss.HerobrineEntity;
import com.jalberen.legendarybosses.entity.boss.NullEntity;
import com.jalberen.legendarybosses.event.EqualityHandler;
import com.jalberen.legendarybosses.registry.ModEffects;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import host.Start;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphics.Drawn;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J62, J63, J65–J69: bosses near the player (their client copies) and effects on the player change what each
 * frame computes: the boss bar, camera angles, letterbox, fog, the player's look and the HUD.
 */
class ClientOverlaysTest {
    /**
     * Static because JUnit's BeforeAll and AfterAll run once for the class; every test uses this
     * one game.
     */
    private static Start game;
    private static final Minecraft mc = Minecraft.getInstance();
    // What the last frame computed, read after every handler (lowest priority, cancelled ones too).
    private static GuiGraphics gui;
    /**
     * Only overwritten when their event fires, so a value can be left over from an earlier frame.
     */
    private static float yaw, pitch, roll, fogRed, fogGreen, fogBlue, fogFar, fogNear;
    private static boolean handCancelled;
    /**
     * Emptied at the start of each frame() so it holds only that frame's cancelled layers.
     */
    private static List<ResourceLocation> hiddenLayers = new ArrayList<>();
    /**
     * Read inside the player render event, so it shows the armor while the player is drawn, not
     * after.
     */
    private static List<Item> armorWhileDrawn;

    @BeforeAll
    static void boot(@TempDir Path dir) {
        game = Start.boot(dir, Dist.CLIENT);
        game.player.getAbilities().invulnerable = true; // the bosses' blows leave the player, in survival, unhurt
        // Sends the changed abilities to the client.
        game.player.onUpdateAbilities();
        game.player.getInventory().selected = 1; // an empty hand: the codex given at login is in the first slot
        // LOWEST runs after the mod's own handlers, and true lets the listener see events they
        // cancelled, so it records what the frame actually uses.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderGuiEvent.Pre.class, e -> gui = e.getGuiGraphics());
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, ViewportEvent.ComputeCameraAngles.class, e -> {
            yaw = e.getYaw();
            pitch = e.getPitch();
            roll = e.getRoll();
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, ViewportEvent.ComputeFogColor.class, e -> {
            fogRed = e.getRed();
            fogGreen = e.getGreen();
            fogBlue = e.getBlue();
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, ViewportEvent.RenderFog.class, e -> {
            fogFar = e.getFarPlaneDistance();
            fogNear = e.getNearPlaneDistance();
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderHandEvent.class, e -> {
            // Only the main hand is kept, so the off hand's event cannot overwrite the result.
            if (e.getHand() == InteractionHand.MAIN_HAND) handCancelled = e.isCanceled();
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderGuiLayerEvent.Pre.class, e -> {
            if (e.isCanceled()) hiddenLayers.add(e.getName());
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderPlayerEvent.Pre.class, e ->
                armorWhileDrawn = e.getEntity().getInventory().armor.stream().map(s -> s.getItem()).toList());
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /** A boss spawned on the server ten blocks from the player; one tick later the client has its copy. */
    private static <T extends AbstractLegendBoss> T spawn(Supplier<EntityType<T>> type) {
        T boss = type.get().create(game.level);
        boss.moveTo(10.5, Start.GROUND_TOP + 1, 0.5);
        game.level.addFreshEntity(boss);
        if (!(boss instanceof BlackBoneEntity)) boss.directorHold(true); // Blackbone's entrance is wanted
        game.tick(1);
        return boss;
    }

    private static void remove(AbstractLegendBoss boss) {
        boss.discard();
        // The tick lets the removal reach the client, which then drops the entity and its boss
        // bar.
        game.tick(1);
    }

    private static List<Drawn> frame() {
        hiddenLayers.clear();
        // Partial tick 0 renders the state exactly at the last tick; the returned list comes from
        // the GuiGraphics captured in RenderGuiEvent.Pre during this frame.
        mc.renderFrame(0.0F);
        return gui.drawn();
    }

    private static List<Drawn> blits(List<Drawn> drawn, String texture) {
        return drawn.stream().filter(d -> d.kind().equals("blit") && d.what().equals(texture)).toList();
    }

    @Test
    void bossBarFollowsHealthAndPhaseWhileTheLetterboxAndShakeFollowThePulses() {
        BlackBoneEntity boss = spawn(ModEntityTypes.BLACKBONE);
        assertEquals(1, mc.bossEvents.size(), "the client shows the boss's bar");
        String atlas = "legendarybosses:textures/gui/bossbar/blackbone.png";
        List<Drawn> bar = blits(frame(), atlas);
        // At full health the fill spans its whole 182 px width.
        assertEquals(List.of(224, 182, 24), bar.stream().map(Drawn::width).toList(), "frame, full fill, head icon");
        assertEquals(32.0F, bar.get(1).v(), "phase 0 fill band");

        // The entrance is cinematic: the letterbox bars rise to 11% of the 240 px screen in about 13 ticks.
        game.tick(14);
        List<Drawn> bars = frame().stream().filter(d -> d.kind().equals("fill") && d.x() == 0 && d.width() == gui.guiWidth()).toList();
        // 11% of 240 is 26.4, drawn as 26 px, so the top bar starts at 0 and the bottom one at 240
        // − 26 = 214.
        assertEquals(List.of(0, 214), bars.stream().map(Drawn::y).toList());
        assertEquals(List.of(26, 26), bars.stream().map(Drawn::height).toList());

        // A pulse shakes the camera; it settles once the trauma has run out.
        int pulse = boss.getPulse();
        // Waits at most 80 ticks for the pulse counter to change.
        for (int i = 0; i < 80 && boss.getPulse() == pulse; i++) game.tick(1);
        assertNotEquals(pulse, boss.getPulse(), "the entrance pulses");
        // Held right after the pulse, so the shake seen next comes from this one pulse alone.
        boss.directorHold(true);
        frame();
        assertTrue(yaw != 0 || pitch != 0 || roll != 0, "shaken");
        int shaken = boss.getPulse();
        game.tick(26); // held, he makes no further pulse
        assertEquals(shaken, boss.getPulse());
        frame();
        // After 26 ticks with no new pulse, every angle the shake added is back to zero.
        assertEquals(List.of(0.0F, 0.0F, 0.0F), List.of(yaw, pitch, roll));

        // A staggering blow (a kind-3 pulse) flashes the screen: one full-screen quad more in the next frame.
        int before = BufferUploader.draws();
        frame();
        int plain = BufferUploader.draws() - before;
        boss.directorMove("STAGGERED");
        game.tick(1);
        before = BufferUploader.draws();
        frame();
        assertEquals(plain + 1, BufferUploader.draws() - before, "the flash");
        // Twenty ticks later the flash is gone and the draw count is back to the plain one.
        game.tick(20);
        before = BufferUploader.draws();
        frame();
        assertEquals(plain, BufferUploader.draws() - before, "faded out");

        // Half health and the last stand: the fill halves and shows the third phase's band and head.
        boss.setHealth(boss.getMaxHealth() / 2);
        boss.directorPhase(BlackBoneEntity.Phase.LAST_STAND);
        game.tick(1);
        bar = blits(frame(), atlas);
        Drawn fill = bar.stream().filter(d -> d.v() >= 32 && d.v() < 64).findFirst().orElseThrow();
        // Half of the 182 px fill is 91.
        assertEquals(91, fill.width());
        assertEquals(48.0F, fill.v());
        // With 24 px head icons, u 48 is the third icon from the left edge of the row.
        assertEquals(48.0F, bar.stream().filter(d -> d.v() == 64).findFirst().orElseThrow().u(), "the third head");
        assertTrue(bar.stream().anyMatch(d -> d.v() == 96), "the phase change makes the frame glow");

        remove(boss);
        assertTrue(mc.bossEvents.isEmpty(), "the bar goes with its boss");
        // The client's copy of the boss is gone too, not only its bar.
        assertNull(mc.level.getEntity(boss.getId()));
    }

    @Test
    void entity303InfernoCorruptsTheSkyAndAbsentNullDrownsTheViewInVoid() {
        Entity303Entity entity303 = spawn(ModEntityTypes.ENTITY_303);
        frame();
        assertEquals(List.of(0.7F, 0.8F, 1.0F), List.of(fogRed, fogGreen, fogBlue), "the base form leaves the sky alone");
        entity303.directorPhase(Entity303Entity.Phase.INFERNO);
        game.tick(55); // 0.02 a tick
        frame();
        // At 0.02 a tick, 55 ticks pass 1.0, so the red sky is fully blended in.
        assertEquals(0.22F, fogRed, 1e-5);
        assertEquals(0.02F, fogGreen, 1e-5);
        assertEquals(0.05F, fogBlue, 1e-5);
        // Shader texture slot 0 still holds the corrupted sky texture after the frame.
        assertEquals(ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/environment/corrupted_sky.png"),
                RenderSystem.getShaderTexture(0));
        remove(entity303);
        // Fifty ticks at 0.02 is exactly the 1.0 needed to blend the sky back.
        game.tick(50);
        frame();
        assertEquals(List.of(0.7F, 0.8F, 1.0F), List.of(fogRed, fogGreen, fogBlue), "the sky clears once he is gone");

        NullEntity nul = spawn(ModEntityTypes.NULL);
        nul.directorPhase(NullEntity.Phase.ABSENT);
        game.tick(45); // 0.025 a tick
        frame();
        // 45 ticks at 0.025 is over 1.0, so the void fog is at full strength: black, from 2 to 20
        // blocks.
        assertEquals(20.0F, fogFar, 1e-4);
        assertEquals(2.0F, fogNear, 1e-4);
        assertEquals(List.of(0.0F, 0.0F, 0.0F), List.of(fogRed, fogGreen, fogBlue));
        remove(nul);
        // 40 ticks at 0.025 is 1.0, enough for the fog to return to its far plane of 192.
        game.tick(40);
        frame();
        assertEquals(192.0F, fogFar, 1e-4);

        // Erased, the player loses the HUD (the boss bars among it); the camera overlays stay.
        game.player.addEffect(new MobEffectInstance(ModEffects.ERASED, 100));
        frame();
        assertTrue(hiddenLayers.containsAll(List.of(VanillaGuiLayers.HOTBAR, VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.BOSS_OVERLAY)));
        assertFalse(hiddenLayers.contains(VanillaGuiLayers.CAMERA_OVERLAYS));
        // Removed so the HUD is back for the tests that follow.
        game.player.removeEffect(ModEffects.ERASED);
    }

    @Test
    void equalityDressesPlayersInTheKitOnlyWhileTheyAreDrawn() {
        HerobrineEntity herobrine = spawn(ModEntityTypes.HEROBRINE);
        frame();
        assertFalse(handCancelled);
        herobrine.directorMove("EQUALITY");
        // Up to 40 ticks for the move to take effect, then one tick more before checking.
        for (int i = 0; i < 40 && !herobrine.isEqualityActive(); i++) game.tick(1);
        game.tick(1);
        assertTrue(herobrine.isEqualityActive());

        frame();
        assertTrue(handCancelled, "the empty main hand shows the kit sword instead");
        // Only in third person is the local player's own model drawn, which fires the player
        // render event; first person is set back afterwards so later frames are as before.
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        frame();
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        assertTrue(armorWhileDrawn.containsAll(List.of(EqualityHandler.KIT_ARMOR)), "drawn in the kit: " + armorWhileDrawn);
        // The kit is put on only for the draw: the client player's real chest slot holds nothing
        // once the frame is done.
        assertTrue(game.localPlayer.getItemBySlot(EquipmentSlot.CHEST).isEmpty(), "and given back after");
        remove(herobrine);
        game.tick(1);
        frame();
        // With Herobrine gone, equality ends and the hand is drawn normally again.
        assertFalse(handCancelled);
    }

    @Test
    void scorchGlowsAndDeepWoundCracksEachFilledHeart() {
        frame();
        // No effect yet, so no gradient is drawn at all.
        assertTrue(gui.drawn().stream().noneMatch(d -> d.kind().equals("gradient")));
        game.player.addEffect(new MobEffectInstance(ModEffects.SCORCH, 40));
        List<Drawn> glow = frame().stream().filter(d -> d.kind().equals("gradient")).toList();
        assertEquals(3, glow.size(), "two bands rising from the bottom, one from the top");
        // The two lower bands start 76 and 25 px above the bottom edge, and the top band starts at
        // 0.
        assertEquals(List.of(gui.guiHeight() - 76, gui.guiHeight() - 25, 0), glow.stream().map(Drawn::y).toList());
        game.player.removeEffect(ModEffects.SCORCH);

        String crack = "legendarybosses:textures/gui/deep_wound_heart.png";
        assertTrue(blits(frame(), crack).isEmpty());
        game.player.addEffect(new MobEffectInstance(ModEffects.DEEP_WOUND, 100));
        // 7 health is three and a half hearts: three full cracks and one half crack.
        game.player.setHealth(7.0F);
        game.tick(1);
        List<Drawn> cracks = blits(frame(), crack);
        // The hearts start 91 px left of centre, half of the 182 px hotbar, and step 8 px each.
        int left = gui.guiWidth() / 2 - 91;
        assertEquals(List.of(left, left + 8, left + 16, left + 24), cracks.stream().map(Drawn::x).toList());
        assertEquals(List.of(9, 9, 9, 5), cracks.stream().map(Drawn::width).toList(), "the fourth heart is half");
        // All on one row, 39 px above the GUI's bottom edge.
        assertTrue(cracks.stream().allMatch(d -> d.y() == gui.guiHeight() - 39));
        game.player.removeEffect(ModEffects.DEEP_WOUND);
        // Health set back to 20 for the shared player.
        game.player.setHealth(20.0F);
    }
}
