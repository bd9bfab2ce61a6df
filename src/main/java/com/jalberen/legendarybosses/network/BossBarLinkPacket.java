/*
 * Carries a boss bar UUID paired with an entity network id to the client. The stream codec writes
 * the UUID and then the id as a VarInt, and the handler passes both straight to
 * LegendBossBars.link.
 */
package com.jalberen.legendarybosses.network;

import com.jalberen.legendarybosses.client.LegendBossBars;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BossBarLinkPacket(UUID bar, int entityId) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<BossBarLinkPacket> TYPE = new CustomPacketPayload.Type<>(
			ResourceLocation.fromNamespaceAndPath("legendarybosses", "boss_bar_link"));
	/**
	 * The composite's argument order fixes the wire order, UUID first and entity id second. Both
	 * sides use this same codec, so reordering the pairs changes the format for sender and
	 * receiver together.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, BossBarLinkPacket> STREAM_CODEC = StreamCodec.composite(
			UUIDUtil.STREAM_CODEC, BossBarLinkPacket::bar, ByteBufCodecs.VAR_INT, BossBarLinkPacket::entityId,
			BossBarLinkPacket::new);

	public static void handle(BossBarLinkPacket packet, IPayloadContext context) {
		LegendBossBars.link(packet.bar, packet.entityId);
	}

	@Override
	public Type<BossBarLinkPacket> type() {
		return TYPE;
	}
}
