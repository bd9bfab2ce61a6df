// Stand-in for Minecraft's custom data component: an item's free-form NBT compound.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public CompoundTag copyTag() { return tag.copy(); }

    public boolean contains(String key) { return tag.contains(key); }

    public boolean isEmpty() { return tag.isEmpty(); }

    public CustomData update(Consumer<CompoundTag> change) {
        CompoundTag copy = tag.copy();
        change.accept(copy);
        return new CustomData(copy);
    }

    /** Applies change to a copy of the stack's compound and stores the result back. */
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> change) {
        CustomData next = stack.getOrDefault(type, EMPTY).update(change);
        if (next.isEmpty()) stack.remove(type);
        else stack.set(type, next);
    }

    @Override
    public boolean equals(Object o) { return o instanceof CustomData d && d.tag.equals(tag); }

    @Override
    public int hashCode() { return tag.hashCode(); }

    @Override
    public String toString() { return tag.toString(); }
}
