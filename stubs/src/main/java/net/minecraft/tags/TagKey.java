// Stand-in for Minecraft's tag key: (registry key, tag id), interned.
package net.minecraft.tags;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    /**
     * Every key stays in this map for good and is listed by created() for the tag loader, whereas
     * Minecraft interns tag keys weakly.
     */
    private static final Map<TagKey<?>, TagKey<?>> VALUES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        TagKey<T> key = new TagKey<>(registry, location);
        return (TagKey<T>) VALUES.computeIfAbsent(key, k -> k);
    }

    /** Every tag key created so far (the tag loader binds them all). */
    static java.util.Collection<TagKey<?>> created() { return java.util.List.copyOf(VALUES.keySet()); }

    public boolean isFor(ResourceKey<? extends Registry<?>> other) { return registry == other; }

    @SuppressWarnings("unchecked")
    public <E> Optional<TagKey<E>> cast(ResourceKey<? extends Registry<E>> other) {
        return isFor(other) ? Optional.of((TagKey<E>) this) : Optional.empty();
    }

    @Override
    public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
