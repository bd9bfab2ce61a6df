// Stand-in for Minecraft's block particle options: a particle type carrying a block state.
package net.minecraft.core.particles;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    /** Sends the block state by its id. */
    public static StreamCodec<ByteBuf, BlockParticleOption> streamCodec(ParticleType<BlockParticleOption> type) {
        return ByteBufCodecs.idMapper(id -> new BlockParticleOption(type, Block.stateById(id)), o -> Block.getId(o.state));
    }

    public BlockState getState() { return state; }

    @Override
    public ParticleType<BlockParticleOption> getType() { return type; }
}
