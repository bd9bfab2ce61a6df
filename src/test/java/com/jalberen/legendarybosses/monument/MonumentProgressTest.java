/*
 * Checks that restored legends reach the client as MonumentProgressPacket payloads, by booting a
 * client-side game and reading back what PacketDistributor recorded for a player. The client's
 * view is rebuilt from MonumentClient, one legend at a time. Login sends a packet with an empty
 * mask. Each new restore sends a packet, and a repeated restore returns false and sends none.
 * After the player leaves and rejoins, a single login packet carries the whole restored set as a
 * bitmask.
 */
package com.jalberen.legendarybosses.monument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalberen.legendarybosses.client.MonumentClient;
import com.jalberen.legendarybosses.network.MonumentProgressPacket;
import host.Start;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J26: the restored legends reach the client: on each restore, and in full when the player logs in. */
class MonumentProgressTest {

    /**
     * Keeps only clientbound MonumentProgressPacket deliveries addressed to this exact player
     * instance (reference equality), so the rejoined player's list starts empty.
     */
    static List<MonumentProgressPacket> sent(ServerPlayer player) {
        return PacketDistributor.deliveries().stream()
                .filter(d -> d.clientbound() && d.player() == player && d.payload() instanceof MonumentProgressPacket)
                .map(d -> (MonumentProgressPacket) d.payload()).toList();
    }

    /**
     * Asks MonumentClient about each legend in turn and collects the ones it reports as restored.
     */
    static Set<Legend> client() {
        Set<Legend> out = EnumSet.noneOf(Legend.class);
        for (Legend legend : Legend.values()) if (MonumentClient.isRestored(legend)) out.add(legend);
        return out;
    }

    @Test
    void restoredLegendsReachTheClientAndComeBackAtLogin(@TempDir Path dir) {
        Start game = Start.boot(dir, Dist.CLIENT);
        ServerPlayer player = game.player;
        // The login packet comes first, with mask 0.
        assertEquals(List.of(new MonumentProgressPacket(0)), sent(player), "at login, nothing restored yet");

        assertTrue(MonumentProgress.restore(player, Legend.HEROBRINE));
        assertTrue(MonumentProgress.restore(player, Legend.NULL));
        assertEquals(EnumSet.of(Legend.HEROBRINE, Legend.NULL), client());
        assertFalse(MonumentProgress.restore(player, Legend.NULL), "a repeat is no news");
        // Three packets in all: the login's and one for each of the two new restores, none for the
        // repeat.
        assertEquals(3, sent(player).size());

        // The player leaves and comes back: the login brings the whole set.
        game.server.getPlayerList().remove(player);
        // A fresh ServerPlayer with the same game profile stands for the returning player.
        ServerPlayer back = new ServerPlayer(game.server, game.level, player.getGameProfile());
        game.server.getPlayerList().placeNewPlayer(back);
        // One bit per legend, at its ordinal; both restored legends' bits are set.
        int mask = (1 << Legend.HEROBRINE.ordinal()) | (1 << Legend.NULL.ordinal());
        assertEquals(List.of(new MonumentProgressPacket(mask)), sent(back));
        assertEquals(MonumentProgress.restored(back), client());
        // One tick, then the game stops.
        game.tick(1).stop();
    }
}
