// Stand-in for FML's well-known paths: game dir and the config dir under it.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private static Path gameDir = Paths.get(System.getProperty("standin.gameDir", "run")).toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }

    /** Points every path at a new game directory (the start or a test calls this). */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }
}
