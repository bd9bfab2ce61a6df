// Stand-in for Minecraft's component codecs (JSON form) for data and network.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import java.util.Optional;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<com.mojang.datafixers.util.Pair<Component, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
            try {
                JsonElement json = ops.convertTo(JsonOps.INSTANCE, input);
                return DataResult.success(com.mojang.datafixers.util.Pair.of(Component.Serializer.fromJsonTree(json), input));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Bad component: " + e.getMessage());
            }
        }

        @Override
        public <T> DataResult<T> encode(Component input, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, Component.Serializer.toJsonTree(input)));
        }
    };

    /**
     * Components travel here as a JSON string capped at 262144 chars, and the trusted codecs below
     * are the same codec. Minecraft encodes components as NBT, with a size limit only on the
     * untrusted codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buf, c) -> FriendlyByteBuf.writeUtf(buf, Component.Serializer.toJson(c, buf.registryAccess()), 262144),
            buf -> Component.Serializer.fromJson(FriendlyByteBuf.readUtf(buf, 262144), buf.registryAccess()));
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC =
            ByteBufCodecs.optional(STREAM_CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> TRUSTED_OPTIONAL_STREAM_CODEC =
            ByteBufCodecs.optional(TRUSTED_STREAM_CODEC);

    private ComponentSerialization() {
    }
}
