// Stand-in for the client's server connection: commands the player sends are kept in order, and the
// server it is connected to runs each as that player typed it; what the server tells the client of
// its player's death and of particles arrives here.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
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

    /** The client's player died: its health is gone and the death screen opens. */
    public void handlePlayerCombatKill(Component message) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        mc.player.setHealth(0.0F);
        mc.setScreen(new DeathScreen(message, false));
    }

    /** Particles the server sent: one moving by the deltas times the speed, or count spread round the place. */
    public void handleParticles(ParticleOptions options, double x, double y, double z, int count,
                                double dx, double dy, double dz, double speed) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        if (count == 0) {
            level.addParticle(options, x, y, z, dx * speed, dy * speed, dz * speed);
            return;
        }
        for (int i = 0; i < count; i++) {
            level.addParticle(options, x + level.random.nextGaussian() * dx, y + level.random.nextGaussian() * dy,
                    z + level.random.nextGaussian() * dz, level.random.nextGaussian() * speed,
                    level.random.nextGaussian() * speed, level.random.nextGaussian() * speed);
        }
    }

    public List<String> sentCommands() { return sentCommands; }
    public List<String> sentChat() { return sentChat; }
}
