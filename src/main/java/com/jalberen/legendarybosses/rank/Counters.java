package com.jalberen.legendarybosses.rank;

import com.jalberen.legendarybosses.inventory.LegendSlot;
import com.jalberen.legendarybosses.item.Entity303HoodItem;
import com.jalberen.legendarybosses.item.LegendCharmItem;
import com.jalberen.legendarybosses.item.VoidHaloItem;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Checks for which gifts a player wears, and the shared feedback ({@link #show}) played when a
 * counter triggers: particles, a chime, and a throttled action-bar message.
 */
public final class Counters {
    /**
     * Keyed weakly by player, so a stored timestamp never keeps a player object alive.
     */
    private static final Map<Player, Long> TOLD = new WeakHashMap<>();

    private Counters() {
    }

    /** True when the Entity 303 Hood is worn (head or the Legend Slot). */
    public static boolean hood(Player player) {
        return player.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof Entity303HoodItem
                || LegendSlot.get(player).getItem() instanceof Entity303HoodItem;
    }

    /** True when the Void Halo is worn. */
    public static boolean halo(Player player) {
        return !VoidHaloItem.worn(player).isEmpty();
    }

    public static boolean charm(Player player, LegendCharmItem.Kind kind) {
        return LegendCharmItem.worn(player, kind);
    }

    /**
     * True when a non-spectator player wearing the Entity 303 Hood stands within 1.5 blocks
     * horizontally of the block's centre and zero to three blocks above it.
     */
    public static boolean underHood(ServerLevel level, BlockPos pos) {
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || !hood(player)) continue;
            double dx = pos.getX() + 0.5 - player.getX();
            double dz = pos.getZ() + 0.5 - player.getZ();
            // getBlockY floors the feet height. "below" is how many whole blocks the player stands
            // above the block.
            int below = player.getBlockY() - pos.getY();
            // 0.5 * 0.5 * 9.0 = 2.25, the square of the 1.5-block horizontal radius.
            if (dx * dx + dz * dz <= 0.5 * 0.5 * 9.0 && below >= 0 && below <= 3) return true;
        }
        return false;
    }

    /**
     * The shared feedback: an end-rod burst over the player, a chime, and the message at most
     * once per player every 80 ticks.
     */
    public static void show(ServerPlayer player, String key, ChatFormatting color) {
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position().add(0, 1.1, 0);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 8, 0.3, 0.4, 0.3, 0.04);
        // With no excluded player, everyone in earshot hears the chime, the triggering player
        // included.
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.0F, 1.4F);
        long now = level.getGameTime();
        Long last = TOLD.get(player);
        // Particles and sound play on every trigger, but the message only every 80 ticks. Triggers
        // at game time 100, 150 and 180 show the message at 100 and 180.
        if (last == null || now - last >= 80) {
            // The time is stored only when the message is shown, so rapid triggers don't keep
            // pushing the next message back.
            TOLD.put(player, now);
            player.displayClientMessage(Component.translatable(
                    "message.legendarybosses.counter." + key).withStyle(color), true);
        }
    }
}
