// Stand-in for Minecraft's writable registry: adds registration and tag binding.
package net.minecraft.core;

import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface WritableRegistry<T> extends Registry<T> {
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    void bindTag(TagKey<T> tag, List<Holder<T>> holders);

    boolean isEmpty();
}
