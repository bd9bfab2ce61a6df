// Stand-in for Minecraft's recipe manager: recipes by id, decoded from data-pack JSON with their serializer's codec.
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Only the crafting_shapeless serializer is registered here, and recipe files are not checked for
 * NeoForge load conditions, which NeoForge evaluates to skip recipes before decoding them.
 */
public class RecipeManager {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(RecipeManager.class);
    private final Map<ResourceLocation, RecipeHolder<?>> byId = new LinkedHashMap<>();

    static {
        // The game's own serializers, there before any recipe file is read.
        Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, ResourceLocation.withDefaultNamespace("crafting_shapeless"),
                ShapelessRecipe.SERIALIZER);
    }

    // ---- loading

    /** Replaces all recipes with the decodable ones among the JSON files; logs and skips the others. */
    public void apply(Map<ResourceLocation, JsonElement> files) {
        byId.clear();
        for (Map.Entry<ResourceLocation, JsonElement> e : files.entrySet()) {
            try {
                byId.put(e.getKey(), fromJson(e.getKey(), e.getValue().getAsJsonObject()));
            } catch (RuntimeException error) {
                LOGGER.error("Parsing error loading recipe {}: {}", e.getKey(), error.getMessage());
            }
        }
    }

    /** Decodes one recipe file: "type" names the serializer, whose codec reads the rest. */
    public static RecipeHolder<?> fromJson(ResourceLocation id, JsonObject json) {
        if (!json.has("type")) throw new IllegalArgumentException("Missing recipe type");
        ResourceLocation type = ResourceLocation.parse(json.get("type").getAsString());
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(type);
        if (serializer == null) throw new IllegalArgumentException("Unknown recipe serializer " + type);
        DataResult<? extends Recipe<?>> result = serializer.codec().codec().parse(JsonOps.INSTANCE, json);
        Recipe<?> recipe = result.getOrThrow(IllegalArgumentException::new);
        return new RecipeHolder<>(id, recipe);
    }

    /** Reads every data/NAMESPACE/recipe/PATH.json on the class path, like a data pack, and applies them. */
    public void loadFromClasspath(ClassLoader loader) {
        Map<ResourceLocation, JsonElement> files = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) readDirectory(Paths.get(root.toURI()), files);
                else if ("jar".equals(root.getProtocol())) readJar(((JarURLConnection) root.openConnection()).getJarFile(), files);
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Couldn't scan recipes", e);
        }
        apply(files);
    }

    private static void readDirectory(Path data, Map<ResourceLocation, JsonElement> files) throws IOException {
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path recipes = ns.resolve("recipe");
                if (!Files.isDirectory(recipes)) continue;
                try (Stream<Path> walk = Files.walk(recipes)) {
                    for (Path file : (Iterable<Path>) walk::iterator) {
                        String rel = recipes.relativize(file).toString().replace('\\', '/');
                        if (!rel.endsWith(".json")) continue;
                        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                            files.put(ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString(),
                                    rel.substring(0, rel.length() - 5)), JsonParser.parseReader(reader));
                        }
                    }
                }
            }
        }
    }

    private static void readJar(JarFile jar, Map<ResourceLocation, JsonElement> files) throws IOException {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            String[] parts = name.split("/", 4);
            if (parts.length < 4 || !parts[0].equals("data") || !parts[2].equals("recipe") || !name.endsWith(".json")) continue;
            try (InputStream in = jar.getInputStream(jar.getEntry(name));
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                files.put(ResourceLocation.fromNamespaceAndPath(parts[1], parts[3].substring(0, parts[3].length() - 5)),
                        JsonParser.parseReader(reader));
            }
        }
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        byId.clear();
        for (RecipeHolder<?> holder : recipes) byId.put(holder.id(), holder);
    }

    // ---- queries

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }

    public Collection<RecipeHolder<?>> getRecipes() { return List.copyOf(byId.values()); }

    public Set<ResourceLocation> getRecipeIds() { return Set.copyOf(byId.keySet()); }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Collection<RecipeHolder<T>> byType(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> holder : byId.values()) {
            if (holder.value().getType() == type) out.add((RecipeHolder<T>) holder);
        }
        return out;
    }

    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        return List.copyOf(byType(type));
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input,
                                                                                           Level level) {
        if (input.isEmpty()) return Optional.empty();
        for (RecipeHolder<T> holder : byType(type)) {
            if (holder.value().matches(input, level)) return Optional.of(holder);
        }
        return Optional.empty();
    }

    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input,
                                                                                        Level level) {
        // Matches come back in stored order, whereas Minecraft sorts them by the description id of
        // each recipe's result item.
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<T> holder : byType(type)) if (holder.value().matches(input, level)) out.add(holder);
        return out;
    }
}
