// Stand-in for Minecraft's state holder: an owner plus a fixed value for each of its properties.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S extends StateHolder<O, S>> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    StateDefinition<O, S> definition;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(values);
    }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(v);
    }

    /** The state of the same owner with one property changed; states are shared, so == compares them. */
    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        // Reads the definition's lazy cache, where the game looks the state up in a neighbour
        // table filled in advance.
        return definition.with(values, property, value);
    }

    public <T extends Comparable<T>> S cycle(Property<T> property) {
        java.util.List<T> all = property.getPossibleValues();
        T next = all.get((all.indexOf(getValue(property)) + 1) % all.size());
        return setValue(property, next);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String nameOf(Property property, Comparable value) { return property.getName(value); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(owner));
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(e.getKey().getName()).append('=').append(nameOf(e.getKey(), e.getValue()));
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
