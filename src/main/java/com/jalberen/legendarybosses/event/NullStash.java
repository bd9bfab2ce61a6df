package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.registry.ModItems;
import com.jalberen.legendarybosses.util.CreatorKit;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Yanks an equipped item out and hides it for a while. Each entry remembers the
 * exact stack, the slot, and the tick it comes back. Anything still stashed is
 * returned on death, logout or login.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class NullStash {

    /**
     * Persistent-data key for a list of compound entries, each holding Slot, Item and Until. The
     * list is only ever read from and written to this one key.
     */
    private static final String KEY = "legendarybosses:null_stash";

    /** Removes the slot's item for {@code ticks}; returns whether it was taken. */
    public static boolean delete(ServerPlayer player, EquipmentSlot slot, int ticks) {
        // creative and spectator players keep their items
        if (player.isCreative() || player.isSpectator()) return false;
        ItemStack stack = player.getItemBySlot(slot);
        if (stack.isEmpty()) return false;

        // The showcase amulet is never taken while showcase mode is on.
        if (CreatorKit.ENABLED && stack.is(ModItems.SHOWCASE_AMULET.get())) {
            return false;
        }

        CompoundTag entry = new CompoundTag();
        entry.putString("Slot", slot.getName());
        entry.put("Item", stack.save(player.registryAccess()));
        // Until is absolute game time. For example, a delete at game time 1000 with ticks 200
        // gives 1200, and the item comes back on the first checked tick at or after 1200.
        entry.putLong("Until", player.level().getGameTime() + ticks);

        // Re-putting the list after adding makes sure a list created for an absent key is actually
        // stored.
        ListTag list = player.getPersistentData().getList(KEY, Tag.TAG_COMPOUND);
        list.add(entry);
        player.getPersistentData().put(KEY, list);

        // The slot is cleared only after the stack has been saved into the entry, so the item is
        // never lost between the two steps.
        player.setItemSlot(slot, ItemStack.EMPTY);

        // particles at the slot, so you can see it disintegrating
        ServerLevel level = player.serverLevel();
        // Height above the feet: main hand 1.1, head 1.7, feet 0.2, and 1.0 for any other slot.
        double y = player.getY() + (slot == EquipmentSlot.MAINHAND ? 1.1
                : slot == EquipmentSlot.HEAD ? 1.7
                : slot == EquipmentSlot.FEET ? 0.2 : 1.0);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, stack),
                player.getX(), y, player.getZ(), 14, 0.25, 0.25, 0.25, 0.08);
        level.sendParticles(ParticleTypes.SQUID_INK,
                player.getX(), y, player.getZ(), 8, 0.2, 0.2, 0.2, 0.02);
        level.playSound(null, player.blockPosition(), SoundEvents.ITEM_BREAK,
                SoundSource.PLAYERS, 1.0F, 0.5F);
        return true;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // checked every other tick; only due entries come back here,
        // death/logout/login restore the rest
        if (!player.getPersistentData().contains(KEY) || player.tickCount % 2 != 0) return;
        // Because of the even-tick check, an entry can come back up to one tick after its Until.
        restore(player, false);
    }

    /**
     * Runs early among death handlers, so stashed items are back before later handlers see the
     * death.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) restore(player, true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) restore(player, true);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) restore(player, true);
    }

    /** Gives back everything that is due (or everything, when forced). */
    private static void restore(ServerPlayer player, boolean all) {
        ListTag list = player.getPersistentData().getList(KEY, Tag.TAG_COMPOUND);
        long now = player.level().getGameTime();
        ListTag keep = new ListTag();
        boolean any = false;

        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // An entry is due when now >= Until. A forced restore ignores Until.
            if (!all && now < entry.getLong("Until")) {
                keep.add(entry);
                continue;
            }
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), entry.getCompound("Item"));
            EquipmentSlot slot = EquipmentSlot.byName(entry.getString("Slot"));
            // An entry whose item parses to empty is dropped here rather than kept.
            if (stack.isEmpty()) continue;
            any = true;
            // slot freed in the meantime? put it back, otherwise into the inventory or on the ground
            if (player.getItemBySlot(slot).isEmpty()) {
                player.setItemSlot(slot, stack);
            } else if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }

        // Removing the key when nothing is left lets the tick handler skip the player entirely.
        if (keep.isEmpty()) {
            player.getPersistentData().remove(KEY);
        } else {
            player.getPersistentData().put(KEY, keep);
        }

        // No sound when nothing came back, or when the player is dead (restore on death).
        if (any && player.isAlive()) {
            player.serverLevel().playSound(null, player.blockPosition(),
                    SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.6F, 2.0F);
        }
    }

    private NullStash() {
    }
}
