// Stand-in for Minecraft's data component type: a named key for one kind of item stack data.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.nbt.Tag;

public final class DataComponentType<T> {
    private final String name;
    private final Function<T, Tag> save;
    private final Function<Tag, T> load;

    /** save/load turn a value into an NBT tag and back; null for types kept only in memory. */
    public DataComponentType(String name, Function<T, Tag> save, Function<Tag, T> load) {
        this.name = name;
        this.save = save;
        this.load = load;
    }

    public String name() { return name; }

    public boolean isPersistent() { return save != null && load != null; }

    public Tag saveValue(T value) { return save.apply(value); }

    public T loadValue(Tag tag) { return load.apply(tag); }

    @Override
    public String toString() { return name; }
}
