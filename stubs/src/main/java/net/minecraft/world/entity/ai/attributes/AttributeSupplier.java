// Stand-in for Minecraft's per-type attribute defaults, built from createAttributes() builders.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Attribute, AttributeInstance> instances;

    AttributeSupplier(Map<Attribute, AttributeInstance> instances) {
        this.instances = Map.copyOf(instances);
    }

    public static Builder builder() { return new Builder(); }

    @Nullable
    public AttributeInstance createInstance(java.util.function.Consumer<AttributeInstance> onDirty, Holder<Attribute> attribute) {
        AttributeInstance template = instances.get(attribute.value());
        if (template == null) return null;
        AttributeInstance copy = new AttributeInstance(attribute, onDirty);
        copy.replaceFrom(template);
        return copy;
    }

    public Map<Attribute, AttributeInstance> instances() { return instances; }

    public boolean hasAttribute(Holder<Attribute> attribute) { return instances.containsKey(attribute.value()); }

    public double getValue(Holder<Attribute> attribute) { return getOrThrow(attribute).getValue(); }

    public double getBaseValue(Holder<Attribute> attribute) { return getOrThrow(attribute).getBaseValue(); }

    private AttributeInstance getOrThrow(Holder<Attribute> attribute) {
        AttributeInstance inst = instances.get(attribute.value());
        if (inst == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value());
        return inst;
    }

    public static class Builder {
        private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

        public Builder() {}

        public Builder(AttributeSupplier from) { instances.putAll(from.instances); }

        public Builder add(Holder<Attribute> attribute) {
            // Template instances get a no-op change hook, so changing one is silently accepted,
            // while Minecraft's templates throw UnsupportedOperationException when changed.
            instances.put(attribute.value(), new AttributeInstance(attribute, i -> {}));
            return this;
        }

        public Builder add(Holder<Attribute> attribute, double base) {
            AttributeInstance inst = new AttributeInstance(attribute, i -> {});
            inst.setBaseValue(base);
            instances.put(attribute.value(), inst);
            return this;
        }

        public boolean hasAttribute(Holder<Attribute> attribute) { return instances.containsKey(attribute.value()); }

        /**
         * Adding after build still works here, while Minecraft's builder refuses new instances
         * once built.
         */
        public AttributeSupplier build() { return new AttributeSupplier(instances); }
    }
}
