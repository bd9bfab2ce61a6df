// Stand-in for Minecraft's synched data serializer: copies values (no network here).
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default T copy(T value) { return value; }

    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    static <T> EntityDataSerializer<T> simple() { return new EntityDataSerializer<T>() {}; }
}
