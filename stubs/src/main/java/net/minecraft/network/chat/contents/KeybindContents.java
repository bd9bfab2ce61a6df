// Stand-in for Minecraft's key bind contents: shows the bound key's name (here the translated key name).
package net.minecraft.network.chat.contents;

import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public record KeybindContents(String name) implements ComponentContents {
    private String text() { return Language.getInstance().getOrDefault(name, name); }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) { return consumer.accept(text()); }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) { return consumer.accept(style, text()); }
}
