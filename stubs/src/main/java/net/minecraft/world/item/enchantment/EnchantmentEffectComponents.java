// Stand-in for Minecraft's enchantment effect component keys the mod checks.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;

public final class EnchantmentEffectComponents {
    private EnchantmentEffectComponents() {}

    /**
     * Null codecs here; Minecraft's components have codecs.
     */
    public static final DataComponentType<Boolean> PREVENT_EQUIPMENT_DROP =
            new DataComponentType<>("minecraft:prevent_equipment_drop", null, null);
    public static final DataComponentType<Boolean> PREVENT_ARMOR_CHANGE =
            new DataComponentType<>("minecraft:prevent_armor_change", null, null);
}
