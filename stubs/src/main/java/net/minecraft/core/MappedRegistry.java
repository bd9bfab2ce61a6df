// Stand-in for Minecraft's mapped registry: working id <-> value store (optionally defaulted), used for all registries.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements WritableRegistry<T>, DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new HashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public ResourceLocation getDefaultKey() { return defaultKey; }

    /**
     * Only a bound duplicate id is rejected. The same value registered under a second id is
     * accepted and overwrites its value-to-key and id lookups. There is also no frozen state,
     * whereas the game's registry rejects duplicate values and any registration once it is frozen.
     */
    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (byLocation.containsKey(entryKey.location()) && byLocation.get(entryKey.location()).isBound()) {
            throw new IllegalStateException("Duplicate registration in " + key.location() + ": " + entryKey.location());
        }
        Holder.Reference<T> ref = byLocation.computeIfAbsent(entryKey.location(), l -> new Holder.Reference<>(entryKey, null));
        ref.bindValue(value);
        byValue.put(value, ref);
        toId.put(value, byId.size());
        byId.add(ref);
        return ref;
    }

    /** A holder for an id not yet registered; it is bound when the id is registered. */
    public synchronized Holder.Reference<T> getOrCreateHolder(ResourceKey<T> entryKey) {
        return byLocation.computeIfAbsent(entryKey.location(), l -> new Holder.Reference<>(entryKey, null));
    }

    @Override
    public void addAlias(ResourceLocation from, ResourceLocation to) {
        if (!from.equals(to)) aliases.put(from, to);
    }

    @Override
    public ResourceLocation resolve(ResourceLocation id) {
        ResourceLocation current = id;
        for (int i = 0; i < 16 && !isRegistered(current) && aliases.containsKey(current); i++) {
            current = aliases.get(current);
        }
        return current;
    }

    private boolean isRegistered(ResourceLocation id) {
        Holder.Reference<T> ref = byLocation.get(id);
        return ref != null && ref.isBound();
    }

    private Holder.Reference<T> find(ResourceLocation id) {
        if (id == null) return null;
        Holder.Reference<T> ref = byLocation.get(resolve(id));
        return ref != null && ref.isBound() ? ref : null;
    }

    private T defaultValue() {
        Holder.Reference<T> ref = defaultKey == null ? null : byLocation.get(defaultKey);
        return ref != null && ref.isBound() ? ref.value() : null;
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().location() : defaultKey;
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        Integer id = toId.get(value);
        return id == null ? -1 : id;
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : defaultValue();
    }

    @Override
    public T get(ResourceKey<T> entryKey) {
        return entryKey == null ? defaultValue() : get(entryKey.location());
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> ref = find(id);
        return ref != null ? ref.value() : defaultValue();
    }

    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(find(id)).map(Holder.Reference::value);
    }

    @Override
    public Optional<T> getOptional(ResourceKey<T> entryKey) {
        return entryKey == null ? Optional.empty() : getOptional(entryKey.location());
    }

    @Override
    public boolean containsKey(ResourceLocation id) { return find(id) != null; }

    @Override
    public boolean containsKey(ResourceKey<T> entryKey) { return find(entryKey.location()) != null; }

    @Override
    public Set<ResourceLocation> keySet() {
        java.util.Set<ResourceLocation> out = new java.util.LinkedHashSet<>();
        for (Holder.Reference<T> r : byId) out.add(r.key().location());
        return Collections.unmodifiableSet(out);
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        return byId.stream().map(Holder.Reference::key).collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> map = new LinkedHashMap<>();
        for (Holder.Reference<T> ref : byId) map.put(ref.key(), ref.value());
        return Collections.unmodifiableSet(map.entrySet());
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        return Optional.ofNullable(find(entryKey.location()));
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(find(id));
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(int id) {
        return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty();
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> holders() { return new ArrayList<>(byId).stream(); }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }

    @Override
    public HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) { return tags.computeIfAbsent(tag, HolderSet.Named::new); }

    @Override
    public Stream<TagKey<T>> getTagNames() { return tags.keySet().stream(); }

    @Override
    public void bindTag(TagKey<T> tag, List<Holder<T>> holders) {
        HolderSet.Named<T> set = getOrCreateTag(tag);
        for (Holder<T> old : set.contents()) {
            if (old instanceof Holder.Reference<T> ref) ref.unbindTag(tag);
        }
        set.bind(holders);
        for (Holder<T> h : holders) {
            if (h instanceof Holder.Reference<T> ref) ref.bindTag(tag);
        }
    }

    /** Adds entries (by id) to a tag, keeping what it already holds. */
    public void addToTag(TagKey<T> tag, ResourceLocation... ids) {
        List<Holder<T>> all = new ArrayList<>(getOrCreateTag(tag).contents());
        for (ResourceLocation id : ids) {
            Holder.Reference<T> ref = byLocation.get(id);
            if (ref == null) ref = getOrCreateHolder(ResourceKey.create(key, id));
            if (!all.contains(ref)) all.add(ref);
        }
        bindTag(tag, all);
    }

    @Override
    public boolean isEmpty() { return byId.isEmpty(); }

    @Override
    public int size() { return byId.size(); }

    @Override
    public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).toList().iterator(); }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        MappedRegistry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() { return self.key; }

            @Override
            public Stream<Holder.Reference<T>> listElements() { return self.holders(); }

            @Override
            public Stream<HolderSet.Named<T>> listTags() { return new ArrayList<>(self.tags.values()).stream(); }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) { return self.getHolder(entryKey); }

            @Override
            public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return self.getTag(tag); }
        };
    }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
