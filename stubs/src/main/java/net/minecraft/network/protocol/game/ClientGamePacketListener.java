// Stand-in for Minecraft's client game packet listener type.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
