// Stand-in for Minecraft's misc helpers (make, platform, time).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Util {
    private static final OS PLATFORM = new OS();

    public static <T> T make(T object, Consumer<? super T> init) {
        init.accept(object);
        return object;
    }

    public static OS getPlatform() { return PLATFORM; }

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    public static long getNanos() { return System.nanoTime(); }

    /** The platform: opening a link only records it (no browser here). */
    public static final class OS {
        private final List<String> opened = new ArrayList<>();

        public void openUri(String uri) { opened.add(uri); }

        public void openUri(java.net.URI uri) { opened.add(uri.toString()); }

        public List<String> openedUris() { return opened; }
    }

    private Util() {
    }
}
