// Stand-in for DataFixerUpper's record builder: collects encoded fields (and errors) into a map value.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A concrete final class built directly here; in DataFixerUpper, RecordBuilder is an interface,
 * usually obtained from ops.mapBuilder().
 */
public final class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<String, T> fields = new LinkedHashMap<>();
    private String error;

    public RecordBuilder(DynamicOps<T> ops) { this.ops = ops; }

    public DynamicOps<T> ops() { return ops; }

    public RecordBuilder<T> add(String key, T value) {
        fields.put(key, value);
        return this;
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        value.ifSuccess(v -> fields.put(key, v)).ifError(e -> withError(key + ": " + e.message()));
        return this;
    }

    public RecordBuilder<T> withError(String message) {
        error = error == null ? message : error + "; " + message;
        return this;
    }

    public DataResult<T> build(T prefix) {
        DataResult<T> result = ops.mergeToMap(prefix, fields);
        if (error == null) return result;
        String message = error;
        return result.flatMap(v -> DataResult.error(() -> message, v));
    }
}
