// Stand-in for DataFixerUpper's read view of a map value.
package com.mojang.serialization;

import java.util.Map;

public interface MapLike<T> {
    /** The value under the key, or null when absent. */
    T get(String key);

    static <T> MapLike<T> forMap(Map<String, T> map, DynamicOps<T> ops) {
        return map::get;
    }
}
