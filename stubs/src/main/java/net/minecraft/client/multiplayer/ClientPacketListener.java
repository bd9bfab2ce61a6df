// Stand-in for the client's server connection: commands the player sends are kept in order.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

public class ClientPacketListener {
    private final List<String> sentCommands = new ArrayList<>();
    private final List<String> sentChat = new ArrayList<>();

    public void sendCommand(String command) {
        sentCommands.add(command);
    }

    public void sendChat(String message) {
        sentChat.add(message);
    }

    public List<String> sentCommands() { return sentCommands; }
    public List<String> sentChat() { return sentChat; }
}
