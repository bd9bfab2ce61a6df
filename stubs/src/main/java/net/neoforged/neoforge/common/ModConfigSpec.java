// Stand-in for NeoForge's config spec: typed values in nested sections, kept in a TOML file (night-config).
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig data;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        for (ConfigValue<?> value : values) value.spec = this;
    }

    @Override
    public synchronized void load(Path file) {
        this.file = file;
        CommentedConfig parsed = null;
        if (Files.isRegularFile(file)) {
            parsed = TomlFormat.instance().createParser().parse(file,
                    com.electronwill.nightconfig.core.file.FileNotFoundAction.THROW_ERROR);
        }
        boolean dirty = parsed == null;
        // Rebuilt in the spec's order; entries missing or invalid in the file are corrected.
        CommentedConfig fresh = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            Object raw = parsed == null ? null : parsed.get(value.path);
            Object fixed = value.correct(raw);
            if (fixed != raw) dirty = true;
            fresh.set(value.path, fixed);
        }
        data = fresh;
        applyComments();
        if (dirty) save();
    }

    private void applyComments() {
        sectionComments.forEach((path, comment) -> {
            if (data.contains(path)) data.setComment(path, comment);
        });
        for (ConfigValue<?> value : values) {
            if (value.comment != null) data.setComment(value.path, value.comment);
        }
    }

    @Override
    public synchronized void save() {
        if (data == null || file == null) throw new IllegalStateException("Config not loaded");
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        TomlFormat.instance().createWriter().write(data, file, WritingMode.REPLACE);
    }

    @Override
    public boolean isLoaded() {
        return data != null;
    }

    public Path getFile() {
        return file;
    }

    /**
     * Returns a list of the value handles here, while NeoForge's getValues returns the config tree
     * that holds the value objects.
     */
    public List<ConfigValue<?>> getValues() {
        return List.copyOf(values);
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String pendingComment;
        private String pendingTranslation;
        private boolean pendingWorldRestart;
        private boolean pendingGameRestart;

        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder translation(String key) {
            pendingTranslation = key;
            return this;
        }

        public Builder worldRestart() {
            pendingWorldRestart = true;
            return this;
        }

        public Builder gameRestart() {
            pendingGameRestart = true;
            return this;
        }

        public Builder push(String section) {
            return push(List.of(section.split("\\.")));
        }

        public Builder push(List<String> sections) {
            currentPath.addAll(sections);
            if (pendingComment != null) sectionComments.put(List.copyOf(currentPath), pendingComment);
            clearPending();
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalStateException("Attempted to pop more sections than were pushed");
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private void clearPending() {
            pendingComment = null;
            pendingTranslation = null;
            pendingWorldRestart = false;
            pendingGameRestart = false;
        }

        private <V extends ConfigValue<?>> V add(V value, String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.addAll(Arrays.asList(name.split("\\.")));
            value.path = List.copyOf(path);
            value.comment = pendingComment;
            value.translation = pendingTranslation;
            value.worldRestart = pendingWorldRestart;
            value.gameRestart = pendingGameRestart;
            clearPending();
            values.add(value);
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(() -> defaultValue, o -> o != null && type.isInstance(o)), path);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(() -> defaultValue, validator), path);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(() -> defaultValue), path);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(() -> defaultValue, min, max), path);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(() -> defaultValue, min, max), path);
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            return add(new EnumValue<>(() -> defaultValue, defaultValue.getDeclaringClass()), path);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return defineList(path, defaultValue, elementValidator, false);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return defineList(path, defaultValue, elementValidator, true);
        }

        private <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator, boolean allowEmpty) {
            List<? extends T> copy = List.copyOf(defaultValue);
            Predicate<Object> listValidator = o -> o instanceof List<?> list
                    && (allowEmpty || !list.isEmpty())
                    && list.stream().allMatch(elementValidator);
            return add(new ListValue<>(() -> copy, listValidator), path);
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Unbalanced push/pop: " + currentPath);
            return new ModConfigSpec(List.copyOf(values), Map.copyOf(sectionComments));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        ModConfigSpec spec;
        List<String> path;
        String comment;
        String translation;
        boolean worldRestart;
        boolean gameRestart;

        ConfigValue(Supplier<T> defaultSupplier, Predicate<Object> validator) {
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
        }

        public List<String> getPath() {
            return path;
        }

        public String getComment() {
            return comment;
        }

        public String getTranslation() {
            return translation;
        }

        public boolean needsWorldRestart() {
            return worldRestart;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        /** Converts the stored raw value to the value type. */
        @SuppressWarnings("unchecked")
        T fromRaw(Object raw) {
            return (T) raw;
        }

        /** Converts a value to what is stored in the TOML tree. */
        Object toRaw(T value) {
            return value;
        }

        /** Returns the raw value itself when valid, otherwise a corrected raw value. */
        Object correct(Object raw) {
            return validator.test(raw) ? raw : toRaw(getDefault());
        }

        private CommentedConfig data() {
            if (spec == null || spec.data == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            }
            return spec.data;
        }

        @Override
        public T get() {
            return fromRaw(data().get(path));
        }

        public T getRaw() {
            return get();
        }

        public void set(T value) {
            data().set(path, toRaw(value));
        }

        public void save() {
            data();
            spec.save();
        }

        /**
         * Empty here because get() reads the config tree on every call; NeoForge's ConfigValue
         * caches the value, and this method clears that cache.
         */
        public void clearCache() {
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Supplier<Boolean> defaultSupplier) {
            super(defaultSupplier, o -> o instanceof Boolean);
        }

        public boolean getAsBoolean() {
            return get();
        }

        public boolean isTrue() {
            return get();
        }

        public boolean isFalse() {
            return !get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(Supplier<Integer> defaultSupplier, int min, int max) {
            super(defaultSupplier, o -> o instanceof Number n && n.doubleValue() == n.intValue());
            this.min = min;
            this.max = max;
        }

        @Override
        Integer fromRaw(Object raw) {
            return ((Number) raw).intValue();
        }

        @Override
        Object correct(Object raw) {
            Object fixed = super.correct(raw);
            int v = ((Number) fixed).intValue();
            int clamped = Math.max(min, Math.min(max, v));
            return fixed == raw && clamped == v && raw instanceof Integer ? raw : (Object) clamped;
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(Supplier<Double> defaultSupplier, double min, double max) {
            super(defaultSupplier, o -> o instanceof Number);
            this.min = min;
            this.max = max;
        }

        @Override
        Double fromRaw(Object raw) {
            return ((Number) raw).doubleValue();
        }

        @Override
        Object correct(Object raw) {
            Object fixed = super.correct(raw);
            double v = ((Number) fixed).doubleValue();
            double clamped = Math.max(min, Math.min(max, v));
            return fixed == raw && clamped == v && raw instanceof Double ? raw : (Object) clamped;
        }

        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(Supplier<T> defaultSupplier, Class<T> type) {
            super(defaultSupplier, o -> o != null && Arrays.stream(type.getEnumConstants())
                    .anyMatch(c -> c.name().equals(o.toString())));
            this.type = type;
        }

        @Override
        T fromRaw(Object raw) {
            return Enum.valueOf(type, raw.toString());
        }

        @Override
        Object toRaw(T value) {
            return value.name();
        }
    }

    static class ListValue<T> extends ConfigValue<List<? extends T>> {
        ListValue(Supplier<List<? extends T>> defaultSupplier, Predicate<Object> validator) {
            super(defaultSupplier, validator);
        }

        @Override
        @SuppressWarnings("unchecked")
        List<? extends T> fromRaw(Object raw) {
            return List.copyOf((List<? extends T>) raw);
        }

        @Override
        Object toRaw(List<? extends T> value) {
            return new ArrayList<>(value);
        }
    }
}
