// Stand-in for Minecraft's server-side player connection: keeps every packet sent to the player.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(net.minecraft.server.MinecraftServer server, ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) { sent.add(packet); }

    public List<Packet<?>> sentPackets() { return sent; }

    /** Moves the player to the position and rotation (the client would confirm it). */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }

    public void disconnect(net.minecraft.network.chat.Component reason) { sent.add(new Disconnect(reason)); }

    public record Disconnect(net.minecraft.network.chat.Component reason) implements Packet<Object> {
    }
}
