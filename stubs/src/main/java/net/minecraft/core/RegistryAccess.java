// Stand-in for Minecraft's registry access: gives registries by key (own ones first, then the built-in ones).
package net.minecraft.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface RegistryAccess extends HolderLookup.Provider {
    /**
     * EMPTY has no registries of its own, yet it still returns every built-in registry through the
     * fallback below; Minecraft's empty access finds none.
     */
    RegistryAccess.Frozen EMPTY = new ImmutableRegistryAccess(java.util.List.of());

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    Stream<Registry<?>> registries();

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistries() {
        return registries().map(Registry::key);
    }

    default RegistryAccess.Frozen freeze() {
        return new ImmutableRegistryAccess(registries().toList());
    }

    interface Frozen extends RegistryAccess {
    }

    /** Holds the given registries; keys it lacks are served from BuiltInRegistries. */
    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceLocation, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(Collection<? extends Registry<?>> registries) {
            for (Registry<?> r : registries) this.registries.put(r.key().location(), r);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> own = registries.get(key.location());
            if (own != null) return Optional.of((Registry<E>) own);
            // This fallback to BuiltInRegistries exists only in the stub; Minecraft's immutable
            // access returns empty for any registry it was not given.
            return Optional.ofNullable((Registry<E>) BuiltInRegistries.REGISTRY.get(key.location()));
        }

        @Override
        public Stream<Registry<?>> registries() {
            Map<ResourceLocation, Registry<?>> all = new LinkedHashMap<>();
            for (Registry<?> r : BuiltInRegistries.REGISTRY) all.put(r.key().location(), r);
            all.putAll(registries);
            return all.values().stream();
        }
    }
}
