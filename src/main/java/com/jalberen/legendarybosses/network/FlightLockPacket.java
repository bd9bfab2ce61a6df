/*
 * Carries a flight lock as a duration in ticks plus a displaced flag, written on the wire as a
 * varint followed by a boolean. On receipt the handler passes both values straight to
 * FlightLockHandler.applyClientLock without checking the context.
 */
package com.jalberen.legendarybosses.network;

import com.jalberen.legendarybosses.event.FlightLockHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Блокування польоту для клієнта: тривалість у тіках і ознака {@code displaced}.
 * Клієнт передає їх у {@link FlightLockHandler#applyClientLock}.
 */
public record FlightLockPacket(int ticks, boolean displaced)
        implements CustomPacketPayload {

    public static final Type<FlightLockPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("legendarybosses", "flight_lock"));

    /**
     * Fields are written and read in the same order, ticks then displaced, and decoding rebuilds
     * the record through its canonical constructor. VAR_INT keeps small tick counts to one or two
     * bytes.
     */
    public static final StreamCodec<ByteBuf, FlightLockPacket> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, FlightLockPacket::ticks,
            ByteBufCodecs.BOOL, FlightLockPacket::displaced,
            FlightLockPacket::new);

    @Override
    public Type<FlightLockPacket> type() {
        return TYPE;
    }

    /**
     * The context is unused, so nothing here checks which side or which player received the
     * packet.
     */
    public static void handle(FlightLockPacket packet, IPayloadContext context) {
        FlightLockHandler.applyClientLock(packet.ticks, packet.displaced);
    }
}
