// Stand-in for Minecraft's enchantment: a description and the set of effect components it carries.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;

public record Enchantment(Component description, Set<DataComponentType<?>> effects) {
    public Enchantment {
        effects = Set.copyOf(effects);
    }

    public boolean hasEffect(DataComponentType<?> effect) { return effects.contains(effect); }
}
