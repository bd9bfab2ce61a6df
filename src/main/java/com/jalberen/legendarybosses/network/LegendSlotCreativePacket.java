/*
 * Carries a single item stack from a creative-mode client to the server. The stack is encoded with
 * the optional item codec, so an empty stack can be sent. Applying it to the sender's legend slot
 * is left to LegendSlot.setFromCreative, which is called only when the receiving context holds a
 * ServerPlayer.
 */
package com.jalberen.legendarybosses.network;

import com.jalberen.legendarybosses.inventory.LegendSlot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Creative mode: the player put a stack into the legend slot; the server applies it through
 * {@link LegendSlot#setFromCreative}.
 */
public record LegendSlotCreativePacket(ItemStack stack) implements CustomPacketPayload {

    public static final Type<LegendSlotCreativePacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("legendarybosses", "legend_slot_creative"));

    /**
     * map wraps the stack codec: decoding builds the record from the stack and encoding reads
     * stack() back. The optional codec accepts ItemStack.EMPTY, and the registry-aware buffer is
     * needed because item components are encoded through registries.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LegendSlotCreativePacket> STREAM_CODEC =
        ItemStack.OPTIONAL_STREAM_CODEC.map(
            LegendSlotCreativePacket::new, LegendSlotCreativePacket::stack);

    @Override
    public Type<LegendSlotCreativePacket> type() {
        return TYPE;
    }

    /**
     * On a client the context player is not a ServerPlayer, so the packet does nothing there. The
     * received stack is passed on unchanged, and any checks on it are left to setFromCreative.
     */
    public static void handle(LegendSlotCreativePacket packet, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            LegendSlot.setFromCreative(player, packet.stack);
        }
    }
}
