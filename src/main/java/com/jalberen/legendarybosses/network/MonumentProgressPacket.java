/*
 * Sends the client a single restored count as a VarInt, which the handler passes to
 * MonumentClient.setRestored.
 */
package com.jalberen.legendarybosses.network;

import com.jalberen.legendarybosses.client.MonumentClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MonumentProgressPacket(int restored) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<MonumentProgressPacket> TYPE = new CustomPacketPayload.Type<>(
			ResourceLocation.fromNamespaceAndPath("legendarybosses", "monument_progress"));
	/**
	 * Single-field composite. A VarInt takes one byte for values 0 to 127, grows for larger
	 * values, and uses five bytes for any negative value.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, MonumentProgressPacket> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, MonumentProgressPacket::restored, MonumentProgressPacket::new);

	/**
	 * Runs on the client side and does not read the context.
	 */
	public static void handle(MonumentProgressPacket packet, IPayloadContext context) {
		MonumentClient.setRestored(packet.restored);
	}

	@Override
	public Type<MonumentProgressPacket> type() {
		return TYPE;
	}
}
