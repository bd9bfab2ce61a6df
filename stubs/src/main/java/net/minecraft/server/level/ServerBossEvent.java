// Stand-in for Minecraft's server boss bar: keeps the players who see it and its visibility; the client of
// each such player shows a copy (Minecraft.bossEvents) that follows its name, colour and progress, as the boss bar
// packets make it.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player)) sync(player);
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player)) sync(player);
    }

    public void removeAllPlayers() {
        for (ServerPlayer player : List.copyOf(players)) removePlayer(player);
    }

    public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableCollection(players); }
    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) {
        this.visible = visible;
        players.forEach(this::sync);
    }

    @Override
    public void setName(Component name) {
        super.setName(name);
        players.forEach(this::sync);
    }

    @Override
    public void setColor(BossBarColor color) {
        super.setColor(color);
        players.forEach(this::sync);
    }

    @Override
    public void setProgress(float progress) {
        super.setProgress(progress);
        players.forEach(this::sync);
    }

    /** The player's client (if it has one) shows the bar while the player sees it and it is visible, else drops it. */
    private void sync(ServerPlayer player) {
        if (PacketDistributor.clientPlayerOf.apply(player) == null) return;
        Map<UUID, LerpingBossEvent> shown = Minecraft.getInstance().bossEvents;
        if (!visible || !players.contains(player)) {
            shown.remove(getId());
            return;
        }
        LerpingBossEvent bar = shown.computeIfAbsent(getId(), id -> new LerpingBossEvent(id, name, progress, color, overlay,
                darkenScreen, playBossMusic, createWorldFog));
        bar.setName(name);
        bar.setColor(color);
        bar.setProgress(progress);
    }
}
