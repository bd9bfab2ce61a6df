package com.jalberen.legendarybosses.network;

import com.jalberen.legendarybosses.client.CodexClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sends the client an array of kill counts, which the handler hands to CodexClient.setKills in a
 * single call.
 */
public record CodexPacket(int[] kills) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<CodexPacket> TYPE = new CustomPacketPayload.Type<>(
			ResourceLocation.fromNamespaceAndPath("legendarybosses", "codex"));
	/**
	 * The array is written as a VarInt length followed by VarInt entries. Reading caps the length
	 * at 16, so an array of 17 or more entries is rejected on decode.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CodexPacket> STREAM_CODEC = StreamCodec.of(
			(buffer, packet) -> buffer.writeVarIntArray(packet.kills),
			buffer -> new CodexPacket(buffer.readVarIntArray(16)));

	public static void handle(CodexPacket packet, IPayloadContext context) {
		CodexClient.setKills(packet.kills);
	}

	@Override
	public Type<CodexPacket> type() {
		return TYPE;
	}
}
