// Stand-in for FML's list of loaded mods: holds the ids the start declares and the mods' containers.
package net.neoforged.fml;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Declares a mod as loaded (called by the start). */
    public void addMod(String modId) {
        loaded.add(modId);
    }

    /** Keeps a mod's container (each container adds itself as it is made). */
    public void addContainer(ModContainer container) {
        containers.put(container.getModId(), container);
    }

    public void forEachModContainer(BiConsumer<String, ModContainer> action) {
        containers.forEach(action);
    }

    public void removeMod(String modId) {
        loaded.remove(modId);
    }

    public Collection<String> getModIds() {
        return Set.copyOf(loaded);
    }
}
