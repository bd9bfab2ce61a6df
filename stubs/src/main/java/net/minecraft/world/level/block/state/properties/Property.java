// Stand-in for Minecraft's block state property: a name and its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() { return name; }

    public Class<T> getValueClass() { return clazz; }

    public abstract List<T> getPossibleValues();

    /** The value's name as written in NBT and commands. */
    public abstract String getName(T value);

    public Optional<T> getValue(String value) {
        for (T v : getPossibleValues()) if (getName(v).equals(value)) return Optional.of(v);
        return Optional.empty();
    }

    @Override
    public String toString() { return "Property{name=" + name + ", values=" + getPossibleValues() + "}"; }
}
