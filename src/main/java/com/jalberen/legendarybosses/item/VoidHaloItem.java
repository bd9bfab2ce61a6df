/*
 * Registers an armour material and builds a helmet with 1300 durability on it. The worn lookup
 * gives VoidHalo the stack that its blink and beam act on. The head slot is checked first, then
 * the Legend Slot for players. The tooltip reads VoidHalo's public constants and turns ticks into
 * seconds.
 */
package com.jalberen.legendarybosses.item;

import com.jalberen.legendarybosses.inventory.LegendSlot;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Legendary helmet whose abilities live in VoidHalo:
 *  - passive: a 30% chance to blink away from a hit;
 *  - key: a three-ray beam into the aimed point.
 * Both work while the Halo is worn on the head or sits in the Legend Slot.
 */
public class VoidHaloItem extends ArmorItem {
    private static final int DURABILITY = 1300;

    /**
     * MATERIAL only resolves once this register has run, and the constructor reads it then.
     */
    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "legendarybosses");

    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MATERIAL =
            ARMOR_MATERIALS.register("null_halo", () -> new ArmorMaterial(
                    Util.make(new EnumMap<Type, Integer>(Type.class), defense -> {
                        for (Type type : Type.values()) {
                            defense.put(type, 4);
                        }
                    }),
                    15,
                    SoundEvents.ARMOR_EQUIP_NETHERITE,
                    () -> Ingredient.of(Items.ECHO_SHARD),
                    List.of(new ArmorMaterial.Layer(
                            ResourceLocation.fromNamespaceAndPath("legendarybosses", "null_halo"))),
                    4.0f, 0.15f));

    public VoidHaloItem(Properties properties) {
        // This durability replaces any durability the material would give.
        super(MATERIAL, Type.HELMET, properties.durability(DURABILITY));
    }

    /** The Halo the gimmick answers to — worn head OR Legend Slot. */
    public static ItemStack worn(LivingEntity entity) {
        ItemStack head = entity.getItemBySlot(EquipmentSlot.HEAD);
        // The head slot wins when both slots hold a Halo. The head stack itself is returned, so
        // VoidHalo.fire's identity test against the head slot picks the head damage path.
        if (head.getItem() instanceof VoidHaloItem) return head;
        // Only players have a Legend Slot; other entities fall through to EMPTY.
        if (entity instanceof Player player && LegendSlot.get(player).getItem() instanceof VoidHaloItem) {
            return LegendSlot.get(player);
        }
        // Callers test isEmpty() on this to tell that no Halo is worn.
        return ItemStack.EMPTY;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Integer division gives 160 / 20 = 8 seconds.
        tooltip.add(Component.translatable("tooltip.legendarybosses.null_halo.blink",
                VoidHalo.BLINK_CHANCE_PERCENT, VoidHalo.BLINK_COOLDOWN_TICKS / 20).withStyle(ChatFormatting.WHITE));
        tooltip.add(Component.translatable("tooltip.legendarybosses.null_halo.beam",
                Component.keybind(VoidHalo.KEY_NAME).withStyle(ChatFormatting.WHITE),
                VoidHalo.BEAM_COOLDOWN_TICKS / 20).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.legendarybosses.null_halo.counter").withStyle(ChatFormatting.WHITE));
        tooltip.add(Component.translatable("tooltip.legendarybosses.legend_slot").withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable("tooltip.legendarybosses.null_halo.lore")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
