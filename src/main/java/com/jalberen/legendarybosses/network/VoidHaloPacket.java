/*
 * A client-to-server request carrying one int source. On the server, the sending player and that
 * source are passed to LegendGear.abilityKey.
 */
package com.jalberen.legendarybosses.network;

import com.jalberen.legendarybosses.item.LegendGear;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VoidHaloPacket(int source) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<VoidHaloPacket> TYPE = new CustomPacketPayload.Type<>(
			ResourceLocation.fromNamespaceAndPath("legendarybosses", "null_halo"));
	/**
	 * Encoded as a bare VarInt over a plain ByteBuf, since no registry access is needed.
	 */
	public static final StreamCodec<ByteBuf, VoidHaloPacket> STREAM_CODEC = ByteBufCodecs.VAR_INT
			.map(VoidHaloPacket::new, VoidHaloPacket::source);

	public static void handle(VoidHaloPacket packet, IPayloadContext context) {
		// The pattern match means the handler does nothing unless the context player is a
		// ServerPlayer.
		if (context.player() instanceof ServerPlayer player) {
			LegendGear.abilityKey(player, packet.source);
		}
	}

	@Override
	public Type<VoidHaloPacket> type() {
		return TYPE;
	}
}
