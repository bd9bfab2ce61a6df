// Stand-in for Minecraft's title text packet (kept by the connection so a run can read it).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
}
