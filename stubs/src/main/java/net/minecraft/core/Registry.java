// Stand-in for Minecraft's registry: a map id <-> value with Holder.Reference holders, tags and aliases.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");

    ResourceKey<? extends Registry<T>> key();

    ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(T value);

    T byId(int id);

    T get(ResourceKey<T> key);

    T get(ResourceLocation id);

    boolean containsKey(ResourceLocation id);

    boolean containsKey(ResourceKey<T> key);

    Set<ResourceLocation> keySet();

    Set<ResourceKey<T>> registryKeySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

    Optional<Holder.Reference<T>> getHolder(int id);

    Holder<T> wrapAsHolder(T value);

    Stream<Holder.Reference<T>> holders();

    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);

    HolderSet.Named<T> getOrCreateTag(TagKey<T> tag);

    Stream<TagKey<T>> getTagNames();

    HolderLookup.RegistryLookup<T> asLookup();

    int size();

    /** NeoForge: makes a legacy id resolve to another id's entry. */
    void addAlias(ResourceLocation from, ResourceLocation to);

    ResourceLocation resolve(ResourceLocation id);

    default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }

    default Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(get(key)); }

    default T getOrThrow(ResourceKey<T> key) {
        T value = get(key);
        if (value == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return value;
    }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    default Optional<Holder.Reference<T>> getRandom(net.minecraft.util.RandomSource random) {
        var all = holders().toList();
        return all.isEmpty() ? Optional.empty() : Optional.of(all.get(random.nextInt(all.size())));
    }

    default Stream<T> stream() { return StreamSupport.stream(spliterator(), false); }

    default Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return getTag(tag).<Iterable<Holder<T>>>map(s -> s).orElse(java.util.List.of());
    }

    default Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.flatXmap(
                id -> getOptional(id).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                v -> {
                    ResourceLocation id = getKey(v);
                    return id == null ? DataResult.error(() -> "Unknown registry element in " + key() + ": " + v) : DataResult.success(id);
                });
    }

    default Codec<Holder<T>> holderByNameCodec() {
        return ResourceLocation.CODEC.flatXmap(
                id -> getHolder(id).<DataResult<Holder<T>>>map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                h -> h.unwrapKey().map(k -> DataResult.success(k.location())).orElseGet(() -> DataResult.error(() -> "Unregistered holder in " + key())));
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    /**
     * Minecraft's register also passes a built-in registration info to the writable registry, but
     * this stub passes only the key and the value.
     */
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((WritableRegistry<V>) registry).register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return ((WritableRegistry<T>) registry).register(ResourceKey.create(registry.key(), id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return ((WritableRegistry<T>) registry).register(key, value);
    }
}
