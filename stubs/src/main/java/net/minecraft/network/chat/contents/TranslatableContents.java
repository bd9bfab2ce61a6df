// Stand-in for Minecraft's translatable contents: key resolved through Language, with %s / %n$s arguments.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    /** The translated pattern split into literal pieces and argument pieces. */
    private List<FormattedText> decompose() {
        String pattern = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        List<FormattedText> parts = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                literal.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                literal.append('%');
                i++;
            } else if (d == 's') {
                flush(literal, parts);
                parts.add(arg(next++));
                i++;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    flush(literal, parts);
                    parts.add(arg(Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                    i = j + 1;
                } else {
                    literal.append(c);
                }
            } else {
                // Any other specifier, such as %d or digits without $s, stays literal here, while
                // Minecraft treats it as a format error and shows the whole translated pattern as
                // plain text.
                literal.append(c);
            }
        }
        flush(literal, parts);
        return parts;
    }

    private static void flush(StringBuilder literal, List<FormattedText> parts) {
        if (literal.length() > 0) {
            parts.add(FormattedText.of(literal.toString()));
            literal.setLength(0);
        }
    }

    private FormattedText arg(int index) {
        // An out-of-range index, including %0$s, yields empty text here, whereas Minecraft fails
        // the decomposition and falls back to the plain pattern.
        if (index < 0 || index >= args.length) return FormattedText.of("");
        Object a = args[index];
        if (a instanceof Component c) return c;
        return FormattedText.of(String.valueOf(a));
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        // The pattern is decomposed anew on every visit here, while Minecraft caches it per active
        // language.
        for (FormattedText part : decompose()) {
            Optional<T> r = part.visit(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }

    @Override
    public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
