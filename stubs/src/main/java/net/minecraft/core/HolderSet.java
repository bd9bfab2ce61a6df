// Stand-in for Minecraft's holder set: a list of holders, optionally named by a tag.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default Stream<Holder<T>> stream() { return contents().stream(); }

    default int size() { return contents().size(); }

    default Holder<T> get(int index) { return contents().get(index); }

    /**
     * A holder matches when it is identical or holds the identical value, for named and direct
     * sets alike. The game's tag-backed set instead checks whether the holder itself carries the
     * tag.
     */
    default boolean contains(Holder<T> holder) {
        for (Holder<T> h : contents()) {
            if (h == holder || h.value() == holder.value()) return true;
        }
        return false;
    }

    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }

    @Override
    default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {
    }

    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents = new ArrayList<>();

        public Named(TagKey<T> key) { this.key = key; }

        public TagKey<T> key() { return key; }

        public void bind(List<? extends Holder<T>> holders) {
            contents.clear();
            contents.addAll(holders);
        }

        @Override
        public List<Holder<T>> contents() { return contents; }

        @Override
        public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
    }
}
