package com.jalberen.legendarybosses.inventory;

import com.jalberen.legendarybosses.api.LegendaryBossesAPI;
import com.jalberen.legendarybosses.item.Entity303HoodItem;
import com.jalberen.legendarybosses.item.LegendCharmItem;
import com.jalberen.legendarybosses.item.VoidHaloItem;
import com.jalberen.legendarybosses.network.LegendSlotPacket;
import com.jalberen.legendarybosses.network.ModNetwork;
import com.google.common.collect.MapMaker;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;

/**
 * A dedicated inventory slot for legend wearables: the Entity 303 Hood, the Void Halo,
 * legend charms and any item the API accepts.
 * <p>
 * One item per player, kept in a per-player {@link SimpleContainer} that is added as a
 * slot of the player's inventory menu. The item is mirrored into the player's persistent
 * data, synced to players tracking the owner, and dropped on death unless keepInventory
 * is on.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class LegendSlot {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Slot position in the inventory menu. */
    public static final int X = 77;
    public static final int Y = 44;

    /** Slot position in the creative inventory screen. */
    public static final int CREATIVE_X = 127;
    public static final int CREATIVE_Y = 20;

    /** Background icon drawn while the slot is empty. */
    public static final ResourceLocation EMPTY_ICON =
            ResourceLocation.fromNamespaceAndPath("legendarybosses", "item/empty_legend_slot");

    /**
     * Key in the player's persistent data that holds the mirrored item.
     */
    private static final String TAG = "legendarybosses.legendSlot";

    /** This player's own container plus the last stack pushed to trackers, so the update
     *  broadcast only fires on an actual change. Weak keys, so removed players are not
     *  kept alive by this map. */
    private static final Map<Player, Data> DATA = new MapMaker().weakKeys().makeMap();

    private static final class Data {
        private final SimpleContainer container = new SimpleContainer(1);
        private ItemStack synced = ItemStack.EMPTY;
    }

    private static Data data(Player player) {
        // Data is created on first access. On the client the container starts empty, and only
        // packets fill it.
        return DATA.computeIfAbsent(player, p -> {
            Data data = new Data();
            // Restore the item from the persistent mirror on the server.
            CompoundTag saved = p.getPersistentData().getCompound(TAG);
            if (!p.level().isClientSide && !saved.isEmpty()) {
                data.container.setItem(0, ItemStack.parseOptional(p.registryAccess(), saved));
                // Seeding the synced stack with the restored item means the first tick finds no
                // change, so it does not resend or rewrite the mirror.
                data.synced = data.container.getItem(0).copy();
            }
            return data;
        });
    }

    /** The single backing container. */
    public static Container container(Player player) {
        return data(player).container;
    }

    public static ItemStack get(Player player) {
        return data(player).container.getItem(0);
    }

    public static void set(Player player, ItemStack stack) {
        data(player).container.setItem(0, stack);
    }

    /** Index of the legend slot in the menu, or -1 if it has none. */
    public static int indexIn(AbstractContainerMenu menu) {
        // Scans from the end because attach appends the slot as the menu's last one.
        for (int i = menu.slots.size() - 1; i >= 0; i--) {
            if (menu.slots.get(i) instanceof EquipSlot) return i;
        }
        return -1;
    }

    /**
     * The one check for what this slot accepts: the hood, the halo, legend charms, and
     * anything accepted through {@link LegendaryBossesAPI}.
     */
    public static boolean accepts(ItemStack stack) {
        return stack.getItem() instanceof Entity303HoodItem
                || stack.getItem() instanceof VoidHaloItem
                || stack.getItem() instanceof LegendCharmItem
                || LegendaryBossesAPI.legendSlotAccepts(stack.getItem());
    }

    public static final class EquipSlot extends Slot {
        public EquipSlot(Player owner) {
            super(LegendSlot.container(owner), 0, X, Y);
            setBackground(InventoryMenu.BLOCK_ATLAS, EMPTY_ICON);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return LegendSlot.accepts(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        // Like the armour slots: items with prevent_armor_change can only be taken out in creative.
        @Override
        public boolean mayPickup(Player player) {
            ItemStack stack = getItem();
            return (stack.isEmpty()
                    || player.isCreative()
                    || !EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE))
                    && super.mayPickup(player);
        }
    }

    private static Method addSlot;

    /**
     * Appends the slot to the player's inventory menu.
     * {@link AbstractContainerMenu#addSlot} is not public, so it is resolved reflectively once.
     */
    private static void attach(Player player) {
        InventoryMenu menu = player.inventoryMenu;
        // Joining a new level fires again with the same menu, and this guard keeps a second legend
        // slot from being added.
        if (indexIn(menu) >= 0) return;
        try {
            if (addSlot == null) {
                addSlot = AbstractContainerMenu.class.getDeclaredMethod("addSlot", Slot.class);
                addSlot.setAccessible(true);
            }
            addSlot.invoke(menu, new EquipSlot(player));
        } catch (ReflectiveOperationException | RuntimeException error) {
            LOGGER.error("Couldn't add the legend slot to {}'s inventory", player.getName().getString(), error);
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Fake players never get the slot added to their menu.
        if (event.getEntity() instanceof Player player && !(player instanceof FakePlayer)) {
            attach(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Data data = data(player);
        ItemStack stack = data.container.getItem(0);

        // Keep the persistent mirror and the trackers in step with the container.
        if (!ItemStack.matches(stack, data.synced)) {
            // A copy is stored so that later changes to the container's stack still show up as
            // differences.
            data.synced = stack.copy();
            player.getPersistentData().put(TAG, save(stack, player.registryAccess()));
            ModNetwork.sendToTracking(player, new LegendSlotPacket(player.getId(), stack));
        }
        if (stack.getItem() instanceof Entity303HoodItem) {
            // Hood effects are reapplied on every server tick while the hood is worn.
            Entity303HoodItem.applyWornEffects(player);
        }
    }

    /** Sends the slot's item to players who start tracking its owner. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof Player target
                && event.getEntity() instanceof ServerPlayer watcher) {
            ItemStack stack = get(target);
            if (!stack.isEmpty()) {
                ModNetwork.sendTo(watcher, new LegendSlotPacket(target.getId(), stack));
            }
        }
    }

    /**
     * Empties the slot on death unless keepInventory is on, dropping the item unless it
     * carries {@code prevent_equipment_drop}.
     */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // With keepInventory on, the slot is left untouched and onClone carries the item over.
        if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;

        ItemStack stack = get(player);
        if (stack.isEmpty()) return;
        set(player, ItemStack.EMPTY);
        if (!EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_EQUIPMENT_DROP)) {
            ItemEntity drop = new ItemEntity(
                    player.level(), player.getX(), player.getEyeY() - 0.3, player.getZ(), stack);
            drop.setDefaultPickUpDelay();
            event.getDrops().add(drop);
        }
    }

    /** Carries the slot's item over to the new player entity through the persistent mirror. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Read from the original entity before its slot data could change. The copy keeps the new
        // mirror independent of the old stack.
        ItemStack stack = get(event.getOriginal()).copy();
        Player player = event.getEntity();
        // Drop any cached data for the new entity so data() reloads it from the mirror.
        DATA.remove(player);
        // This must be written before the next data() call on the new player, or the reload would
        // read a stale mirror.
        player.getPersistentData().put(TAG, save(stack, player.registryAccess()));
    }

    private static CompoundTag save(ItemStack stack, HolderLookup.Provider registries) {
        // An empty stack is saved as an empty tag, which data() treats as nothing to restore.
        return stack.isEmpty() ? new CompoundTag() : (CompoundTag) stack.save(registries);
    }

    /**
     * Sets the slot from the creative inventory: only for creative players, and only to
     * an empty stack or a single accepted item.
     */
    public static void setFromCreative(ServerPlayer player, ItemStack stack) {
        // && binds tighter than ||, so an empty stack always passes, while an item must be
        // accepted and have a count of exactly 1.
        if (player.isCreative() && (stack.isEmpty() || accepts(stack) && stack.getCount() == 1)) {
            set(player, stack);
        }
    }

    private LegendSlot() {
    }
}
