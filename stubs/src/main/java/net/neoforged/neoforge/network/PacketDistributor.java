// Stand-in for NeoForge's packet distributor: each payload goes through its StreamCodec (a real netty buffer) to its handler.
package net.neoforged.neoforge.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * NeoForge sends payloads over the network, but this stub encodes and decodes each payload in
 * memory, logs it, and hands it to its registered handler on the calling thread.
 */
public final class PacketDistributor {
    /** Hook: the client-side player that receives client-bound payloads for a server player (null: no client). */
    public static volatile Function<ServerPlayer, Player> clientPlayerOf = p -> null;
    /** Hook: the server player that the local client's server-bound payloads come from (null: not connected). */
    public static volatile Supplier<ServerPlayer> serverPlayerOfClient = () -> null;

    private static final List<Delivery> DELIVERIES = Collections.synchronizedList(new ArrayList<>());

    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toClient(player, payload);
        for (CustomPacketPayload p : payloads) toClient(player, p);
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.getPlayersTracking(entity)) {
            if (player == entity) continue;
            sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer sender = serverPlayerOfClient.get();
        if (sender == null) throw new IllegalStateException("Cannot send a payload to the server: not connected");
        toServer(sender, payload);
        for (CustomPacketPayload p : payloads) toServer(sender, p);
    }

    /** Every payload delivered so far, in order (after its codec round trip). */
    public static List<Delivery> deliveries() {
        synchronized (DELIVERIES) {
            return List.copyOf(DELIVERIES);
        }
    }

    public static void clearDeliveries() {
        DELIVERIES.clear();
    }

    private static void toClient(ServerPlayer target, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> reg = registrationFor(payload, true);
        CustomPacketPayload copy = roundTrip(reg, payload, target.level().registryAccess());
        DELIVERIES.add(new Delivery(target, true, copy));
        Player receiver = clientPlayerOf.apply(target);
        // A client-bound payload whose target gets no player from clientPlayerOf is still logged
        // but reaches no handler.
        if (receiver != null) handle(reg, copy, new Context(receiver, true));
    }

    private static void toServer(ServerPlayer sender, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> reg = registrationFor(payload, false);
        CustomPacketPayload copy = roundTrip(reg, payload, sender.level().registryAccess());
        DELIVERIES.add(new Delivery(sender, false, copy));
        handle(reg, copy, new Context(sender, false));
    }

    private static PayloadRegistrar.Registration<?> registrationFor(CustomPacketPayload payload, boolean toClient) {
        PayloadRegistrar.Registration<?> reg = PayloadRegistrar.registration(payload.type().id());
        if (reg == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        if (toClient ? !reg.toClient() : !reg.toServer()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go to the "
                    + (toClient ? "client" : "server"));
        }
        return reg;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(PayloadRegistrar.Registration<T> reg,
            CustomPacketPayload payload, RegistryAccess access) {
        ByteBuf raw = Unpooled.buffer();
        try {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw, access);
            reg.codec().encode(buf, (T) payload);
            T copy = reg.codec().decode(buf);
            // Leftover bytes after decoding make the send fail.
            if (raw.isReadable()) {
                throw new IllegalStateException("Payload " + reg.type().id() + " left " + raw.readableBytes()
                        + " unread bytes");
            }
            return copy;
        } finally {
            raw.release();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(PayloadRegistrar.Registration<T> reg,
            CustomPacketPayload payload, IPayloadContext context) {
        reg.handler().handle((T) payload, context);
    }

    /** One delivered payload: to (client-bound) or from (server-bound) this server player. */
    public record Delivery(ServerPlayer player, boolean clientbound, CustomPacketPayload payload) {
    }

    private record Context(Player player, boolean isClientbound) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            // Runs the work at once on the caller's thread, where NeoForge queues it for the
            // receiving side's main thread.
            work.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
