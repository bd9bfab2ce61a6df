// Stand-in for Minecraft's data-registry loader: makes the (empty) data-driven registries that the start fills from data files.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;

public final class RegistryDataLoader {
    public static final List<ResourceKey<? extends Registry<?>>> DATA_REGISTRIES =
            List.of(Registries.DAMAGE_TYPE, Registries.STRUCTURE, Registries.TRIM_PATTERN, Registries.TRIM_MATERIAL);

    /** A registry access holding fresh writable data registries; built-in ones are served through it as well. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static RegistryAccess.Frozen createDataRegistries() {
        List<Registry<?>> registries = new java.util.ArrayList<>();
        for (ResourceKey k : DATA_REGISTRIES) registries.add(new MappedRegistry(k));
        return new RegistryAccess.ImmutableRegistryAccess(registries);
    }

    /** Decodes every data/<ns>/<registry path>/**.json on the class path with the codec and registers it; returns the count. */
    public static <T> int loadFromClasspath(WritableRegistry<T> registry, Codec<T> codec) {
        int count = 0;
        FileToIdConverter files = FileToIdConverter.json(registry.key().location().getPath());
        for (Map.Entry<ResourceLocation, URL> e : files.listClasspath().entrySet()) {
            try (Reader r = new InputStreamReader(e.getValue().openStream(), StandardCharsets.UTF_8)) {
                JsonElement json = JsonParser.parseReader(r);
                T value = codec.parse(JsonOps.INSTANCE, json)
                        .getOrThrow(msg -> new IllegalStateException("Bad " + registry.key().location() + " file " + e.getKey() + ": " + msg));
                registry.register(ResourceKey.create(registry.key(), e.getKey()), value);
                count++;
            } catch (IOException ex) {
                throw new java.io.UncheckedIOException(ex);
            }
        }
        return count;
    }

    private RegistryDataLoader() {
    }
}
