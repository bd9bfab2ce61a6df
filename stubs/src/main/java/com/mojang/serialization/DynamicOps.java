// Stand-in for DataFixerUpper's format operations (JSON, NBT, ...): create and read primitives, lists and string-keyed maps.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createBoolean(boolean value);

    T createList(Stream<T> values);

    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Map<String, T>> getMap(T input);

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }

    default T createByte(byte v) { return createNumeric(v); }
    default T createShort(short v) { return createNumeric(v); }
    default T createInt(int v) { return createNumeric(v); }
    default T createLong(long v) { return createNumeric(v); }
    default T createFloat(float v) { return createNumeric(v); }
    default T createDouble(double v) { return createNumeric(v); }

    /** Merges the entries of a map into another map value (an empty prefix counts as an empty map). */
    default DataResult<T> mergeToMap(T prefix, Map<String, T> values) {
        if (prefix == null || prefix.equals(empty())) return DataResult.success(createMap(values));
        return getMap(prefix).map(old -> {
            Map<String, T> all = new java.util.LinkedHashMap<>(old);
            all.putAll(values);
            return createMap(all);
        });
    }

    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        if (input == null || input.equals(empty())) return outOps.empty();
        DataResult<Map<String, T>> map = getMap(input);
        if (map.isSuccess()) {
            Map<String, U> out = new java.util.LinkedHashMap<>();
            map.getOrThrow().forEach((k, v) -> out.put(k, convertTo(outOps, v)));
            return outOps.createMap(out);
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess() && getStringValue(input).isError()) return outOps.createList(list.getOrThrow().map(v -> convertTo(outOps, v)));
        // Because JsonOps here reads a boolean as the number 1 or 0, a JSON boolean comes out as a
        // number, while DataFixerUpper's JsonOps converts it with createBoolean.
        DataResult<Number> num = getNumberValue(input);
        if (num.isSuccess()) return outOps.createNumeric(num.getOrThrow());
        DataResult<String> str = getStringValue(input);
        if (str.isSuccess()) return outOps.createString(str.getOrThrow());
        return outOps.empty();
    }
}
