/*
 * Registers each of the mod's custom payloads with NeoForge under one protocol version, and offers
 * thin send helpers over PacketDistributor. register has to run inside
 * RegisterPayloadHandlersEvent before any of these payloads are sent. Each registration binds a
 * payload type to its stream codec and handler, and fixes the direction the payload travels.
 */
package com.jalberen.legendarybosses.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetwork {

	/**
	 * Version string handed to the registrar for every payload below. Client and server are
	 * compared on this value, so a change to any payload's wire format means both sides need the
	 * new string.
	 */
	private static final String PROTOCOL = "10";

	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar(PROTOCOL);
		// playToClient payloads are decoded and handled on the client. The three playToServer ones
		// (ShowcaseAction, VoidHalo and LegendSlotCreative) are sent by the client and handled on
		// the server.
		registrar.playToClient(FlightLockPacket.TYPE, FlightLockPacket.STREAM_CODEC,
				(packet, context) -> FlightLockPacket.handle(packet, context));
		registrar.playToServer(ShowcaseActionPacket.TYPE, ShowcaseActionPacket.STREAM_CODEC,
				(packet, context) -> ShowcaseActionPacket.handle(packet, context));
		registrar.playToServer(VoidHaloPacket.TYPE, VoidHaloPacket.STREAM_CODEC,
				(packet, context) -> VoidHaloPacket.handle(packet, context));
		registrar.playToClient(LegendSlotPacket.TYPE, LegendSlotPacket.STREAM_CODEC,
				(packet, context) -> LegendSlotPacket.handle(packet, context));
		registrar.playToServer(LegendSlotCreativePacket.TYPE, LegendSlotCreativePacket.STREAM_CODEC,
				(packet, context) -> LegendSlotCreativePacket.handle(packet, context));
		registrar.playToClient(DefeatScenePacket.TYPE, DefeatScenePacket.STREAM_CODEC,
				(packet, context) -> DefeatScenePacket.handle(packet, context));
		registrar.playToClient(MonumentProgressPacket.TYPE, MonumentProgressPacket.STREAM_CODEC,
				(packet, context) -> MonumentProgressPacket.handle(packet, context));
		registrar.playToClient(BossBarLinkPacket.TYPE, BossBarLinkPacket.STREAM_CODEC,
				(packet, context) -> BossBarLinkPacket.handle(packet, context));
		registrar.playToClient(CodexPacket.TYPE, CodexPacket.STREAM_CODEC,
				(packet, context) -> CodexPacket.handle(packet, context));
	}

	public static void sendTo(ServerPlayer player, CustomPacketPayload message) {
		PacketDistributor.sendToPlayer(player, message);
	}

	/**
	 * Reaches the players tracking the entity. When the entity is itself a player, that player is
	 * not included by this call.
	 */
	public static void sendToTracking(Entity entity, CustomPacketPayload message) {
		PacketDistributor.sendToPlayersTrackingEntity(entity, message);
	}

	public static void sendToServer(CustomPacketPayload message) {
		PacketDistributor.sendToServer(message);
	}

	private ModNetwork() {
	}
}
