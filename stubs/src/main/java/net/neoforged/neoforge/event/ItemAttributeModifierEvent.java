// Stand-in for NeoForge's event collecting an item stack's attribute modifiers (modifiers addable).
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public class ItemAttributeModifierEvent extends Event {
    private final ItemStack stack;
    private final List<Entry> modifiers;

    public ItemAttributeModifierEvent(ItemStack stack, List<Entry> defaultModifiers) {
        this.stack = stack;
        this.modifiers = new ArrayList<>(defaultModifiers);
    }

    public ItemStack getItemStack() {
        return stack;
    }

    /** Adds a modifier unless one with the same id is already on that attribute. */
    public boolean addModifier(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        for (Entry e : modifiers) {
            if (e.attribute().equals(attribute) && e.modifier().id().equals(modifier.id())) return false;
        }
        modifiers.add(new Entry(attribute, modifier, slot));
        return true;
    }

    public boolean removeIf(java.util.function.Predicate<Entry> filter) {
        return modifiers.removeIf(filter);
    }

    public List<Entry> getModifiers() {
        return Collections.unmodifiableList(modifiers);
    }

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
    }
}
