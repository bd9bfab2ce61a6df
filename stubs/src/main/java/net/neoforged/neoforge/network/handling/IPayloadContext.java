// Stand-in for NeoForge's payload context: the receiving side's player and a way to run work on its thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server the sending ServerPlayer; on the client the client's own player. */
    Player player();

    /** Whether the payload travelled to the client. */
    boolean isClientbound();

    /** Runs the work on the receiving side's main thread (here: at once). */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
