// Stand-in for the client's server connection: commands the player sends are kept in order, and the
// server it is connected to runs each as that player typed it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public class ClientPacketListener {
    private final List<String> sentCommands = new ArrayList<>();
    private final List<String> sentChat = new ArrayList<>();

    public void sendCommand(String command) {
        sentCommands.add(command);
        ServerPlayer sender = PacketDistributor.serverPlayerOfClient.get();
        if (sender != null) sender.server.getCommands().performPrefixedCommand(sender.createCommandSourceStack(), command);
    }

    public void sendChat(String message) {
        sentChat.add(message);
    }

    public List<String> sentCommands() { return sentCommands; }
    public List<String> sentChat() { return sentChat; }
}
