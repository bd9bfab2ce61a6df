// Stand-in for FML's list of loaded mods: holds the ids the start declares.
package net.neoforged.fml;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>();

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

    public void removeMod(String modId) {
        loaded.remove(modId);
    }

    public Collection<String> getModIds() {
        return Set.copyOf(loaded);
    }
}
