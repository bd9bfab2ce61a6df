// Stand-in for Minecraft's per-level data storage: SavedData by name, kept in memory, read from and
// written to <folder>/<name>.dat as compressed NBT ({"data": ...}).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        Path file = file(name);
        if (file == null || !Files.isRegularFile(file)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            // factory.type() is ignored here; Minecraft data-fixes the tag to the current version
            // before deserializing.
            T data = factory.deserializer().apply(root.getCompound("data"), registries);
            cache.put(name, data);
            return data;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read saved data " + file, e);
        }
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty entry to its file and marks it clean. */
    public void save() {
        if (dataFolder == null) return;
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            SavedData data = e.getValue();
            if (!data.isDirty()) continue;
            CompoundTag root = new CompoundTag();
            // Minecraft also stores a DataVersion beside data; this stub writes only data.
            root.put("data", data.save(new CompoundTag(), registries));
            try {
                Files.createDirectories(dataFolder);
                NbtIo.writeCompressed(root, file(e.getKey()));
            } catch (IOException ex) {
                throw new UncheckedIOException("Could not save data " + e.getKey(), ex);
            }
            data.setDirty(false);
        }
    }

    private Path file(String name) { return dataFolder == null ? null : dataFolder.resolve(name + ".dat"); }
}
