// Stand-in for Minecraft's built-in synched data serializers the mod uses.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class EntityDataSerializers {
    /**
     * These serializers carry only copy behaviour, while Minecraft's serializers also hold a
     * stream codec for sending values to clients.
     */
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.simple();
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Component> COMPONENT = EntityDataSerializer.simple();
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = EntityDataSerializer.simple();
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = new EntityDataSerializer<>() {
        @Override
        public ItemStack copy(ItemStack value) { return value.copy(); }
    };
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = new EntityDataSerializer<>() {
        @Override
        public CompoundTag copy(CompoundTag value) { return value.copy(); }
    };

    private EntityDataSerializers() {}
}
