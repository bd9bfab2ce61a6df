// Stand-in for Minecraft's book-and-quill content: plain-text pages, each possibly filtered.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.network.Filterable;

public record WritableBookContent(List<Filterable<String>> pages) {
    public static final WritableBookContent EMPTY = new WritableBookContent(List.of());

    public WritableBookContent {
        pages = List.copyOf(pages);
    }

    public Stream<String> getPages(boolean filtered) {
        return pages.stream().map(p -> p.get(filtered));
    }

    public static Tag save(WritableBookContent content) {
        ListTag list = new ListTag();
        // Only each page's raw text is written, and load treats it as unfiltered, so filtered text
        // does not survive a round trip; Minecraft's codec stores both forms.
        for (Filterable<String> page : content.pages) list.add(StringTag.valueOf(page.raw()));
        return list;
    }

    public static WritableBookContent load(Tag tag) {
        ListTag list = (ListTag) tag;
        List<Filterable<String>> pages = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) pages.add(Filterable.passThrough(list.getString(i)));
        return new WritableBookContent(pages);
    }
}
