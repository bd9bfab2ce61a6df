/*
 * Tells the client to play a defeat scene, giving a boss id, a tick count and an optional text
 * line. The handler forwards all three to DefeatSceneClient.receive.
 */
package com.jalberen.legendarybosses.network;

import com.jalberen.legendarybosses.client.DefeatSceneClient;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

public record DefeatScenePacket(int bossId, int ticks, @org.jetbrains.annotations.Nullable Component line) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<DefeatScenePacket> TYPE = new CustomPacketPayload.Type<>(
			ResourceLocation.fromNamespaceAndPath("legendarybosses", "defeat_scene"));
	/**
	 * The optional component codec is mapped so the record can hold a plain nullable Component. On
	 * decode an empty Optional becomes null, and on encode null is wrapped as an empty Optional,
	 * so a packet with no line still round-trips. The two ints come first, each as a VarInt.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, DefeatScenePacket> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, DefeatScenePacket::bossId, ByteBufCodecs.VAR_INT, DefeatScenePacket::ticks,
			ComponentSerialization.TRUSTED_OPTIONAL_STREAM_CODEC.map(optional -> optional.orElse(null), Optional::ofNullable),
			DefeatScenePacket::line, DefeatScenePacket::new);

	public static void handle(DefeatScenePacket packet, IPayloadContext context) {
		DefeatSceneClient.receive(packet.bossId, packet.ticks, packet.line);
	}

	@Override
	public Type<DefeatScenePacket> type() {
		return TYPE;
	}

	/**
	 * Returns the field unchanged; it is null whenever the packet was built or decoded without a
	 * line.
	 */
	@Override
	@Nullable
	public Component line() {
		return this.line;
	}
}
