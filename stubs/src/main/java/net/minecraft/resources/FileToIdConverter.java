// Stand-in for Minecraft's file <-> id converter for data folders; lists matching files on the class path (folders and jars).
package net.minecraft.resources;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class FileToIdConverter {
    private final String prefix;
    private final String extension;

    public FileToIdConverter(String prefix, String extension) {
        this.prefix = prefix;
        this.extension = extension;
    }

    public static FileToIdConverter json(String prefix) { return new FileToIdConverter(prefix, ".json"); }

    public ResourceLocation idToFile(ResourceLocation id) { return id.withPath(prefix + "/" + id.getPath() + extension); }

    public ResourceLocation fileToId(ResourceLocation file) {
        String path = file.getPath();
        return file.withPath(path.substring(prefix.length() + 1, path.length() - extension.length()));
    }

    /** Every data/<ns>/<prefix>/**<extension> on the class path, by id (later class-path entries win). */
    public Map<ResourceLocation, URL> listClasspath() {
        // Minecraft lists such files through a ResourceManager's listMatchingResources, while here
        // the class loader's data roots are scanned directly, both folders and jars.
        Map<ResourceLocation, URL> out = new TreeMap<>();
        ClassLoader loader = FileToIdConverter.class.getClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    Path data = Path.of(root.toURI());
                    try (var namespaces = Files.list(data)) {
                        for (Path ns : namespaces.filter(Files::isDirectory).toList()) {
                            Path dir = ns.resolve(prefix);
                            if (!Files.isDirectory(dir)) continue;
                            try (var files = Files.walk(dir)) {
                                for (Path f : files.filter(p -> p.toString().endsWith(extension)).toList()) {
                                    String rel = dir.relativize(f).toString().replace('\\', '/');
                                    out.put(ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString(),
                                            rel.substring(0, rel.length() - extension.length())), f.toUri().toURL());
                                }
                            }
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    List<String> names = jar.stream().map(JarEntry::getName).toList();
                    for (String name : names) {
                        String[] parts = name.split("/", 3);
                        if (parts.length < 3 || !parts[0].equals("data") || !parts[2].startsWith(prefix + "/") || !name.endsWith(extension)) continue;
                        String rel = parts[2].substring(prefix.length() + 1, parts[2].length() - extension.length());
                        out.put(ResourceLocation.fromNamespaceAndPath(parts[1], rel), loader.getResource(name));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not list data/*/" + prefix, e);
        }
        return out;
    }
}
