// Stand-in for NeoForge's payload registrar: keeps each payload type with its codec, handler and direction.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Every registrar writes into one static map for the whole run, and PacketDistributor reads that
 * map through registration to find a payload's codec, handler and directions.
 */
public class PayloadRegistrar {
    private static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new ConcurrentHashMap<>();
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, true, false);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, false, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, true, true);
    }

    private <T extends CustomPacketPayload> PayloadRegistrar add(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toClient, boolean toServer) {
        // Version and optional are only stored here, while NeoForge checks them when client and
        // server agree on payloads.
        Registration<T> reg = new Registration<>(type, codec, handler, toClient, toServer, version, optional);
        if (REGISTRATIONS.putIfAbsent(type.id(), reg) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
        return this;
    }

    public PayloadRegistrar versioned(String version) {
        return new PayloadRegistrar(version, optional);
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    /** The registration of a payload id, or null. */
    public static Registration<?> registration(ResourceLocation id) {
        return REGISTRATIONS.get(id);
    }

    public static Map<ResourceLocation, Registration<?>> registrations() {
        return Map.copyOf(REGISTRATIONS);
    }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toClient, boolean toServer, String version, boolean optional) {
    }
}
