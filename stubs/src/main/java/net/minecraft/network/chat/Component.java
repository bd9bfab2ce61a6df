// Stand-in for Minecraft's chat component: contents + style + siblings; getString() resolves translations.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

    default MutableComponent copy() { return new MutableComponent(getContents(), new java.util.ArrayList<>(getSiblings()), getStyle()); }

    FormattedCharSequence getVisualOrderText();

    @Override
    default String getString() { return FormattedText.super.getString(); }

    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> r = getContents().visit(consumer, style);
        if (r.isPresent()) return r;
        for (Component sibling : getSiblings()) {
            r = sibling.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        Optional<T> r = getContents().visit(consumer);
        if (r.isPresent()) return r;
        for (Component sibling : getSiblings()) {
            r = sibling.visit(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }

    static Component nullToEmpty(String text) { return text != null ? literal(text) : empty(); }

    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0]));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent keybind(String name) { return MutableComponent.create(new KeybindContents(name)); }

    /** JSON form of components (text, translate/with, keybind, style fields, extra). */
    final class Serializer {
        /**
         * The registries argument is ignored here. Minecraft serializes through registry-aware
         * ops, and that path can write registry-based parts.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return toJsonTree(component).toString();
        }

        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            if (json == null || json.isEmpty()) return null;
            return fromJsonTree(JsonParser.parseString(json));
        }

        public static JsonElement toJsonTree(Component component) {
            JsonObject o = new JsonObject();
            ComponentContents c = component.getContents();
            if (c instanceof PlainTextContents p) {
                o.addProperty("text", p.text());
            } else if (c instanceof TranslatableContents t) {
                o.addProperty("translate", t.getKey());
                if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
                if (t.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.getArgs()) {
                        if (a instanceof Component ac) with.add(toJsonTree(ac));
                        else if (a instanceof Number n) with.add(n);
                        else if (a instanceof Boolean b) with.add(b);
                        else with.add(String.valueOf(a));
                    }
                    o.add("with", with);
                }
            } else if (c instanceof KeybindContents k) {
                o.addProperty("keybind", k.name());
            } else {
                // Any other contents type is flattened to its resolved plain string. Minecraft
                // instead writes dedicated JSON for score, selector and NBT contents.
                o.addProperty("text", component.getString());
            }
            // Only colour, the five flags and font are written, because this stub Style has no
            // click event, hover event or insertion fields.
            Style s = component.getStyle();
            if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
            if (s.isBold()) o.addProperty("bold", true);
            if (s.isItalic()) o.addProperty("italic", true);
            if (s.isUnderlined()) o.addProperty("underlined", true);
            if (s.isStrikethrough()) o.addProperty("strikethrough", true);
            if (s.isObfuscated()) o.addProperty("obfuscated", true);
            if (s.getFont() != null) o.addProperty("font", s.getFont().toString());
            if (!component.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.getSiblings()) extra.add(toJsonTree(sibling));
                o.add("extra", extra);
            }
            return o;
        }

        public static MutableComponent fromJsonTree(JsonElement json) {
            if (json instanceof JsonPrimitive p) return literal(p.getAsString());
            if (json instanceof JsonArray a) {
                MutableComponent out = null;
                for (JsonElement e : a) {
                    MutableComponent c = fromJsonTree(e);
                    if (out == null) out = c;
                    else out.append(c);
                }
                return out == null ? empty() : out;
            }
            JsonObject o = json.getAsJsonObject();
            MutableComponent out;
            if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        JsonElement e = with.get(i);
                        args[i] = e instanceof JsonPrimitive p && !p.isString() ? (p.isNumber() ? p.getAsNumber() : p.getAsBoolean())
                                : e instanceof JsonPrimitive p2 ? p2.getAsString() : fromJsonTree(e);
                    }
                }
                String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
                out = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), fallback, args));
            } else if (o.has("keybind")) {
                out = keybind(o.get("keybind").getAsString());
            } else {
                // An object with none of text, translate or keybind becomes an empty literal here.
                // Minecraft's codec rejects such an object as an error.
                out = literal(o.has("text") ? o.get("text").getAsString() : "");
            }
            Style s = Style.EMPTY;
            if (o.has("color")) s = s.withColor(TextColor.parseColor(o.get("color").getAsString()));
            if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
            if (o.has("font")) s = s.withFont(ResourceLocation.parse(o.get("font").getAsString()));
            out.setStyle(s);
            if (o.has("extra")) {
                for (JsonElement e : o.getAsJsonArray("extra")) out.append(fromJsonTree(e));
            }
            return out;
        }

        private Serializer() {
        }
    }
}
