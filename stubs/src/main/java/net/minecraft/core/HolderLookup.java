// Stand-in for Minecraft's holder lookup: lists a registry's holders; Provider gives lookups by registry key.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> listElements();

    Stream<HolderSet.Named<T>> listTags();

    default Stream<ResourceKey<T>> listElementIds() { return listElements().map(Holder.Reference::key); }

    default Stream<TagKey<T>> listTagIds() { return listTags().map(HolderSet.Named::key); }

    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }

    interface Provider {
        <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

        default <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Registry " + key.location() + " not found"));
        }

        /**
         * Lists no registries unless an implementation overrides it, even when lookup finds some,
         * whereas Minecraft's provider lists the registries it serves.
         */
        default Stream<ResourceKey<? extends Registry<?>>> listRegistries() { return Stream.empty(); }
    }
}
