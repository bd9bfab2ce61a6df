package com.jalberen.legendarybosses.item;

import java.util.EnumMap;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Common shape for the set's armour pieces: foil, a fixed number of skill lines
 * (the first in the piece's colour, naming the halo key where the piece uses it),
 * then a lore line.
 */
public class LegendArmorItem extends ArmorItem {

    /**
     * id forms the tooltip keys "tooltip.legendarybosses.<id>.<n>" and ".lore".
     */
    private final String id;
    private final int skillLines;
    private final ChatFormatting color;

    public LegendArmorItem(Holder<ArmorMaterial> mat, Type type, Properties props,
                           String id, int skillLines, ChatFormatting color) {
        super(mat, type, props);
        this.id = id;
        this.skillLines = skillLines;
        this.color = color;
    }

    /** One single-layer armour material per piece — the piece owns its own worn-overlay texture. */
    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "legendarybosses");

    /** A single-layer legend-armour material for one piece. */
    public static Holder<ArmorMaterial> material(String id, int defense, float toughness,
                                                 float knockback, int enchantability,
                                                 Holder<SoundEvent> equip, Supplier<Ingredient> repair) {
        // Registered under id, whose texture layer uses that same name.
        return ARMOR_MATERIALS.register(id, () -> new ArmorMaterial(
            Util.make(new EnumMap<>(Type.class), map -> {
                // Every armour type gets the same defense, so the value doesn't depend on the slot
                // the piece is made for.
                for (Type t : Type.values()) map.put(t, defense);
            }),
            enchantability, equip, repair,
            List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("legendarybosses", id))),
            toughness, knockback));
    }

    @Override
    public boolean isFoil(ItemStack stack) { return true; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        for (int i = 1; i <= skillLines; i++) {
            MutableComponent line;
            // The first line names the halo hotkey for pieces that use it.
            if (i == 1 && LegendGear.usesKey(this)) {
                line = Component.translatable("tooltip.legendarybosses." + id + "." + i,
                        Component.keybind("key.legendarybosses.null_halo").withStyle(ChatFormatting.WHITE));
            } else line = Component.translatable("tooltip.legendarybosses." + id + "." + i);
            // The first line takes the piece's colour; the rest are grey.
            tooltip.add(line.withStyle(i == 1 ? color : ChatFormatting.GRAY));
        }
        tooltip.add(Component.translatable("tooltip.legendarybosses." + id + ".lore")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
