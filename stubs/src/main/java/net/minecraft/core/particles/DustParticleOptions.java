// Stand-in for Minecraft's coloured dust particle options: colour and scale.
package net.minecraft.core.particles;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    public static final StreamCodec<ByteBuf, DustParticleOptions> STREAM_CODEC = StreamCodec.of((buf, options) -> {
        ByteBufCodecs.FLOAT.encode(buf, options.color.x());
        ByteBufCodecs.FLOAT.encode(buf, options.color.y());
        ByteBufCodecs.FLOAT.encode(buf, options.color.z());
        ByteBufCodecs.FLOAT.encode(buf, options.scale);
    }, buf -> new DustParticleOptions(new Vector3f(ByteBufCodecs.FLOAT.decode(buf), ByteBufCodecs.FLOAT.decode(buf),
            ByteBufCodecs.FLOAT.decode(buf)), ByteBufCodecs.FLOAT.decode(buf)));
    private final Vector3f color;
    private final float scale;

    /**
     * The scale is kept as given, while Minecraft clamps it to the range 0.01 to 4.
     */
    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    public Vector3f getColor() { return color; }

    public float getScale() { return scale; }

    @Override
    public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
}
