// Stand-in for Minecraft's attribute map: an entity's instances, created from its supplier.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
        for (AttributeInstance template : supplier.instances().values()) {
            // An instance is copied for every supplied attribute up front with a no-op change
            // hook, while Minecraft creates each on first getInstance and records changed
            // attributes for syncing to clients.
            AttributeInstance inst = new AttributeInstance(template.getAttribute(), i -> {});
            inst.replaceFrom(template);
            attributes.put(template.getAttribute().value(), inst);
        }
    }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) { return attributes.get(attribute.value()); }

    public boolean hasAttribute(Holder<Attribute> attribute) { return attributes.containsKey(attribute.value()); }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getInstance(attribute);
        return inst != null ? inst.getValue() : supplier.getValue(attribute);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getInstance(attribute);
        return inst != null ? inst.getBaseValue() : supplier.getBaseValue(attribute);
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance inst : attributes.values()) {
            CompoundTag tag = new CompoundTag();
            // This is keyed by description id here, while Minecraft saves the attribute's registry
            // id, so the saved lists differ.
            tag.putString("id", inst.getAttribute().value().getDescriptionId());
            tag.putDouble("base", inst.getBaseValue());
            ListTag mods = new ListTag();
            for (AttributeModifier m : inst.getPermanentModifiers()) mods.add(m.save());
            if (!mods.isEmpty()) tag.put("modifiers", mods);
            list.add(tag);
        }
        return list;
    }

    public void load(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            String id = tag.getString("id");
            for (AttributeInstance inst : attributes.values()) {
                if (!inst.getAttribute().value().getDescriptionId().equals(id)) continue;
                inst.setBaseValue(tag.getDouble("base"));
                ListTag mods = tag.getList("modifiers", Tag.TAG_COMPOUND);
                for (int j = 0; j < mods.size(); j++) {
                    AttributeModifier m = AttributeModifier.load(mods.getCompound(j));
                    inst.removeModifier(m.id());
                    inst.addPermanentModifier(m);
                }
            }
        }
    }
}
