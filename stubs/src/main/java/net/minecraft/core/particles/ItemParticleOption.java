// Stand-in for Minecraft's item particle options: a particle type carrying an item stack.
package net.minecraft.core.particles;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack item;

    /**
     * An empty stack is accepted here, whereas Minecraft's constructor throws
     * IllegalArgumentException for one.
     */
    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack item) {
        this.type = type;
        this.item = item;
    }

    public static StreamCodec<RegistryFriendlyByteBuf, ItemParticleOption> streamCodec(ParticleType<ItemParticleOption> type) {
        return StreamCodec.of((buf, o) -> ItemStack.STREAM_CODEC.encode(buf, o.item), buf -> new ItemParticleOption(type, ItemStack.STREAM_CODEC.decode(buf)));
    }

    public ItemStack getItem() { return item; }

    @Override
    public ParticleType<ItemParticleOption> getType() { return type; }
}
