// Stand-in for FML's config spec contract: something a ModConfig can load from and save to a file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** Reads the file (writing the defaults when it is absent) and corrects invalid entries. */
    void load(Path file);

    void save();

    boolean isLoaded();
}
