// Stand-in for Minecraft's language table: en_us.json files found on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    public static final String DEFAULT = "en_us";
    private static volatile Language instance;

    /**
     * Builds the table on the first call, with a lock around the build. The game's Language
     * instead builds its default instance when the class is initialised.
     */
    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                l = instance;
            }
        }
        return l;
    }

    public static void inject(Language language) { instance = language; }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public abstract boolean isDefaultRightToLeft();

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public FormattedCharSequence getVisualOrder(FormattedText text) { return FormattedCharSequence.fromText(text); }

    public static Language of(Map<String, String> table) {
        Map<String, String> copy = Map.copyOf(table);
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) { return copy.getOrDefault(key, fallback); }

            @Override
            public boolean has(String key) { return copy.containsKey(key); }

            @Override
            public boolean isDefaultRightToLeft() { return false; }
        };
    }

    /** Reads every assets/<namespace>/lang/en_us.json on the class path. */
    public static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        for (String ns : namespaces(loader)) {
            try {
                Enumeration<URL> urls = loader.getResources("assets/" + ns + "/lang/" + DEFAULT + ".json");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        loadFromJson(r, table);
                    }
                }
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return of(table);
    }

    public static void loadFromJson(Reader reader, Map<String, String> into) {
        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
        // Each value is stored exactly as written. The game's loader rewrites unsupported %d and
        // %f style specifiers to %s, and this code does not.
        for (Map.Entry<String, JsonElement> e : json.entrySet()) into.put(e.getKey(), e.getValue().getAsString());
    }

    private static Set<String> namespaces(ClassLoader loader) {
        Set<String> out = new TreeSet<>();
        out.add("minecraft");
        out.add("legendarybosses");
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    try (var stream = Files.list(Path.of(url.toURI()))) {
                        stream.filter(Files::isDirectory).forEach(p -> out.add(p.getFileName().toString()));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    jar.stream().map(e -> e.getName()).filter(n -> n.startsWith("assets/") && n.endsWith("/lang/" + DEFAULT + ".json"))
                            .forEach(n -> out.add(n.split("/")[1]));
                }
            }
        } catch (Exception e) {
            // Fall back to the namespaces named above.
        }
        return out;
    }
}
