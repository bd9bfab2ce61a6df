// Stand-in for Minecraft's tag loading: reads data/<ns>/tags/<registry>/<path>.json from the class path into a registry.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TagLoader {
    /** Folder of a registry's tags: "tags/block", "tags/damage_type", "tags/worldgen/structure", ... */
    public static String directory(ResourceKey<? extends Registry<?>> registry) {
        return "tags/" + registry.location().getPath();
    }

    /**
     * Binds the tag with this id from every data/<ns>/tags/... file on the class path ("values" entries are ids,
     * "#ns:tag" references other tags, {"id":..,"required":false} entries are optional). Returns the members bound.
     */
    public static <T> List<Holder<T>> load(Registry<T> registry, TagKey<T> tag) {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        collect(registry, tag.location(), ids, new LinkedHashSet<>());
        List<Holder<T>> members = new ArrayList<>();
        // An id that the registry lacks is skipped silently, whether or not it is marked required,
        // whereas Minecraft logs an error and leaves out a tag with missing required entries.
        for (ResourceLocation id : ids) registry.getHolder(id).ifPresent(members::add);
        if (registry instanceof WritableRegistry<T> writable) writable.bindTag(tag, members);
        return members;
    }

    /** Loads every tag key created so far (e.g. the BlockTags, DamageTypeTags, EntityTypeTags constants) into its registry. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void loadAll(net.minecraft.core.RegistryAccess access) {
        forceInit(BlockTags.class, DamageTypeTags.class, EntityTypeTags.class);
        for (TagKey<?> tag : TagKey.created()) {
            access.registry((ResourceKey) tag.registry()).ifPresent(r -> load((Registry) r, (TagKey) tag));
        }
    }

    private static void forceInit(Class<?>... classes) {
        for (Class<?> c : classes) {
            try {
                Class.forName(c.getName(), true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void collect(Registry<?> registry, ResourceLocation tag, Set<ResourceLocation> into, Set<ResourceLocation> seen) {
        if (!seen.add(tag)) return;
        String path = "data/" + tag.getNamespace() + "/" + directory(registry.key()) + "/" + tag.getPath() + ".json";
        try {
            var urls = TagLoader.class.getClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (InputStream in = url.openStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    // "replace" empties every id gathered so far, including ids from a tag that
                    // referenced this one, whereas Minecraft drops only the entries that earlier
                    // packs gave this same tag.
                    if (json.has("replace") && json.get("replace").getAsBoolean()) into.clear();
                    for (JsonElement e : json.getAsJsonArray("values")) {
                        String id = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                        if (id.startsWith("#")) collect(registry, ResourceLocation.parse(id.substring(1)), into, seen);
                        else into.add(ResourceLocation.parse(id));
                    }
                }
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private TagLoader() {
    }
}
