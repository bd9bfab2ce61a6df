package com.jalberen.legendarybosses.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.client.DefeatSceneClient;
import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.boss.LegendFight;
import com.jalberen.legendarybosses.entity.boss.NaeusEntity;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J20: a legend that kills a fighter gloats; once it has killed its last one it plays its victory scene and departs. */
class LegendVictoryTest {
    @TempDir
    static Path dir;
    static LegendFight fight;

    @BeforeAll
    static void boot() {
        fight = new LegendFight(dir, Dist.CLIENT);
        fight.keepPlayerUp = false;
    }

    @AfterAll
    static void stop() {
        fight.game.stop();
    }

    @Test
    void gloatsWhileFightersAreLeftThenWinsAndDeparts() {
        ServerPlayer first = join("Second", 0), last = fight.player;
        NaeusEntity naeus = fight.spawn(ModEntityTypes.NAEUS.get(), 6);
        fight.tickUntil(() -> false, 5);

        // A fighter falls to him while another still fights: a gloat, told to both, and he stays.
        slay(first, naeus);
        assertTrue(said(last, "gloat", first));
        assertTrue(said(first, "gloat", first));
        fight.sturdyPlayer();
        fight.tickUntil(() -> false, 200);
        assertFalse(naeus.isRemoved());
        assertFalse(said(last, "victory", first));
        assertFalse(DefeatSceneClient.isActive());

        // The last fighter falls: the victory scene starts on his client, the victory line, the farewell, then he departs and is gone.
        slay(last, naeus);
        fight.game.tick(1);
        assertTrue(DefeatSceneClient.isActive());
        assertTrue(fight.tickUntil(() -> said(last, "victory", last), 30));
        assertTrue(fight.tickUntil(() -> said(last, "farewell", last), 60));
        // Dead, he still sees the world round him: his client holds the scene and shows the farewell in its letterbox.
        fight.game.tick(10);
        GuiGraphics[] gui = new GuiGraphics[1];
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Pre e) -> gui[0] = e.getGuiGraphics());
        Minecraft.getInstance().renderFrame(0);
        List<String> farewells = lines("farewell", last);
        assertTrue(gui[0].drawn().stream().anyMatch(d -> d.kind().equals("text") && !d.what().isEmpty()
                && farewells.stream().anyMatch(f -> f.startsWith(d.what()))));
        assertTrue(fight.tickUntil(naeus::isRemoved, 120));
        assertEquals(Component.translatable("message.legendarybosses.victory.departed", naeus.getDisplayName()).getString(),
                last.getChatMessages().getLast().getString());
    }

    @Test
    void withLegendLeavesAfterWinOffHeOnlyGloatsOverHisLastFighter() {
        LBConfig.LEGEND_LEAVES_AFTER_WIN.set(false);
        try {
            ServerPlayer only = join("Lone", 20);
            NaeusEntity naeus = fight.spawn(ModEntityTypes.NAEUS.get(), 26);
            fight.tickUntil(() -> false, 5);
            // A death with no killer (his wither) is his too, as he is fighting the player.
            slay(only, fight.level.damageSources().wither());
            assertTrue(said(only, "gloat", only));
            fight.tickUntil(() -> false, 200);
            assertFalse(naeus.isRemoved());
            assertFalse(said(only, "victory", only));
            naeus.discard();
        } finally {
            LBConfig.LEGEND_LEAVES_AFTER_WIN.set(true);
        }
    }

    private static ServerPlayer join(String name, double dx) {
        ServerPlayer player = new ServerPlayer(fight.game.server, fight.level, new GameProfile(UUID.randomUUID(), name));
        player.moveTo(fight.player.getX() + dx, fight.player.getY(), fight.player.getZ() + 2);
        fight.game.server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** The legend's blows (or the source given) kill the player. */
    private static void slay(ServerPlayer victim, NaeusEntity naeus) {
        slay(victim, fight.level.damageSources().mobAttack(naeus));
    }

    private static void slay(ServerPlayer victim, DamageSource source) {
        for (int i = 0; i < 20 && victim.isAlive(); i++) {
            victim.invulnerableTime = 0;
            victim.hurt(source, 10_000f);
        }
        assertTrue(victim.isDeadOrDying());
    }

    /** Whether the player was told one of Naeus' lines of this kind about the victim. */
    private static boolean said(ServerPlayer player, String kind, ServerPlayer victim) {
        return player.getChatMessages().stream().anyMatch(m -> lines(kind, victim).contains(m.getString()));
    }

    /** Naeus' lines of this kind about the victim. */
    private static List<String> lines(String kind, ServerPlayer victim) {
        return IntStream.range(0, 3).mapToObj(i -> Component.translatable(
                "message.legendarybosses.naeus." + kind + "." + i, victim.getDisplayName()).getString()).toList();
    }
}
