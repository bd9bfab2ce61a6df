// Stand-in for Minecraft's attribute modifier record (id, amount, operation).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public enum Operation {
        ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL;

        public int id() { return ordinal(); }
    }

    public boolean is(ResourceLocation other) { return id.equals(other); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putDouble("amount", amount);
        tag.putString("operation", operation.name().toLowerCase(java.util.Locale.ROOT));
        return tag;
    }

    public static AttributeModifier load(CompoundTag tag) {
        // An unknown operation or a bad id throws here, while Minecraft's load logs a warning and
        // returns null.
        return new AttributeModifier(ResourceLocation.parse(tag.getString("id")), tag.getDouble("amount"),
                Operation.valueOf(tag.getString("operation").toUpperCase(java.util.Locale.ROOT)));
    }
}
