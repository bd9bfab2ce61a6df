// Stand-in for NeoForge's deferred holder: a registry key whose value is bound when its register fills the registry.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * A registry key whose value is found lazily: bind stores a holder, and otherwise resolve asks the
 * built-in registry for a bound holder of that key and keeps it; value, isBound, asOptional and
 * tags all go through this lookup.
 */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey,
            ResourceLocation id) {
        return create(ResourceKey.create(registryKey, id));
    }

    /** Binds this holder to the registry's own holder of the same key (done by DeferredRegister). */
    void bind(Holder<R> registryHolder) {
        this.holder = registryHolder;
    }

    @SuppressWarnings("unchecked")
    private Holder<R> resolve() {
        if (holder == null) {
            Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
            if (registry != null) registry.getHolder(key).filter(Holder::isBound).ifPresent(h -> holder = h);
        }
        return holder;
    }

    @Override
    public R value() {
        Holder<R> h = resolve();
        if (h == null || !h.isBound()) throw new NullPointerException("Trying to access unbound value: " + key);
        return h.value();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) value();
    }

    public Optional<T> asOptional() {
        return isBound() ? Optional.of(get()) : Optional.empty();
    }

    @Override
    public boolean isBound() {
        Holder<R> h = resolve();
        return h != null && h.isBound();
    }

    public ResourceLocation getId() {
        return key.location();
    }

    @Override
    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public Stream<TagKey<R>> tags() {
        Holder<R> h = resolve();
        return h == null ? Stream.empty() : h.tags();
    }

    @Override
    public Kind kind() {
        return Kind.REFERENCE;
    }

    /** Equal to any holder of the same key (the registry's own holder included). */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        return obj instanceof Holder<?> h && h.kind() == Kind.REFERENCE
                && h.unwrapKey().map(key::equals).orElse(false);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
