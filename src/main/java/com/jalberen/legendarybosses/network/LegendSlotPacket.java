/*
 * Tells a client what another player holds in the legend slot, identified by entity id. The
 * receiver looks the id up in its own level. It applies the stack with LegendSlot.set only when
 * the id resolves to a Player other than the receiving player. An unknown id, or one that is not a
 * player, is silently dropped.
 */
package com.jalberen.legendarybosses.network;

import com.jalberen.legendarybosses.inventory.LegendSlot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-to-client sync of another player's legend slot.
 */
public record LegendSlotPacket(int entityId, ItemStack stack) implements CustomPacketPayload {

    public static final Type<LegendSlotPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("legendarybosses", "legend_slot"));

    /**
     * The id is sent first as a varint, then the stack. An empty stack is allowed.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LegendSlotPacket> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, LegendSlotPacket::entityId,
            ItemStack.OPTIONAL_STREAM_CODEC, LegendSlotPacket::stack,
            LegendSlotPacket::new);

    @Override
    public Type<LegendSlotPacket> type() {
        return TYPE;
    }

    public static void handle(LegendSlotPacket packet, IPayloadContext context) {
        Player self = context.player();
        // getEntity returns null when the id is not loaded in this level. In that case the
        // instanceof test below fails and the update is ignored.
        Entity entity = self.level().getEntity(packet.entityId);
        // This is a reference comparison against the receiving player, so the local player's slot
        // is never overwritten from this packet.
        if (entity instanceof Player player && player != self) {
            // The local player's own slot is skipped.
            LegendSlot.set(player, packet.stack);
        }
    }
}
