// Stand-in for Minecraft's signed book content: title, author, generation and component pages.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

public record WrittenBookContent(Filterable<String> title, String author, int generation,
                                 List<Filterable<Component>> pages, boolean resolved) {
    public WrittenBookContent {
        pages = List.copyOf(pages);
    }

    public List<Component> getPages(boolean filtered) {
        List<Component> out = new ArrayList<>();
        for (Filterable<Component> page : pages) out.add(page.get(filtered));
        return out;
    }

    /** Pages are kept as their plain text when saved. */
    public static Tag save(WrittenBookContent content) {
        // Text styling and any filtered title or page text are lost here, whereas Minecraft's
        // codec keeps pages as full text components along with their filtered forms.
        CompoundTag tag = new CompoundTag();
        tag.putString("title", content.title.raw());
        tag.putString("author", content.author);
        tag.putInt("generation", content.generation);
        tag.putBoolean("resolved", content.resolved);
        ListTag list = new ListTag();
        for (Filterable<Component> page : content.pages) list.add(StringTag.valueOf(page.raw().getString()));
        tag.put("pages", list);
        return tag;
    }

    public static WrittenBookContent load(Tag tag) {
        CompoundTag c = (CompoundTag) tag;
        ListTag list = c.getList("pages", Tag.TAG_STRING);
        List<Filterable<Component>> pages = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) pages.add(Filterable.passThrough(Component.literal(list.getString(i))));
        return new WrittenBookContent(Filterable.passThrough(c.getString("title")), c.getString("author"),
                c.getInt("generation"), pages, c.getBoolean("resolved"));
    }
}
