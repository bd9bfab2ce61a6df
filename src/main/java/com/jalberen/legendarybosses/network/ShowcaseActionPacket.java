/*
 * Sends a wand action aimed at an entity: the entity id, one of four actions and a move name.
 * These are encoded as a varint, the action's ordinal and a length-capped UTF-8 string. The server
 * hands all three fields to ShowcaseKit.applyWandAction. A non-server context ignores the packet.
 */
package com.jalberen.legendarybosses.network;

import com.jalberen.legendarybosses.event.ShowcaseKit;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A showcase wand action on an entity, applied on the server by
 * {@link ShowcaseKit#applyWandAction}.
 */
public record ShowcaseActionPacket(int entityId, Action action, String move)
        implements CustomPacketPayload {

    /**
     * The ordinal of each constant is its wire id, so both sides must declare the constants in the
     * same order.
     */
    public enum Action { CAST, TOGGLE_HOLD, NEXT_PHASE, DEFEAT }

    public static final Type<ShowcaseActionPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("legendarybosses", "showcase_action"));

    /**
     * The action is written as its ordinal and read back by indexing values(). For example,
     * NEXT_PHASE is sent as 2 and decoded as values()[2]. An id outside 0 to 3 makes decoding
     * throw.
     */
    private static final StreamCodec<ByteBuf, Action> ACTION_CODEC =
        ByteBufCodecs.idMapper(i -> Action.values()[i], Action::ordinal);

    /**
     * The move string is capped at 64 characters, and a longer string makes encoding or decoding
     * fail.
     */
    public static final StreamCodec<ByteBuf, ShowcaseActionPacket> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ShowcaseActionPacket::entityId,
            ACTION_CODEC, ShowcaseActionPacket::action,
            ByteBufCodecs.stringUtf8(64), ShowcaseActionPacket::move,
            ShowcaseActionPacket::new);

    @Override
    public Type<ShowcaseActionPacket> type() {
        return TYPE;
    }

    public static void handle(ShowcaseActionPacket packet, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            ShowcaseKit.applyWandAction(player, packet.entityId, packet.action, packet.move);
        }
    }
}
