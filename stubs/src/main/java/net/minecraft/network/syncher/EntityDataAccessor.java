// Stand-in for Minecraft's synched data key: id within its class plus serializer.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
