// Stand-in for Minecraft's parameterless particle type: the type is its own options.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    private final String name;

    /**
     * Names every type made this way "particle", so each prints as minecraft:particle; Minecraft's
     * simple particle type takes no name here.
     */
    public SimpleParticleType(boolean overrideLimiter) { this("particle", overrideLimiter); }

    SimpleParticleType(String name, boolean overrideLimiter) {
        super(overrideLimiter);
        this.name = name;
    }

    @Override
    public SimpleParticleType getType() { return this; }

    @Override
    public MapCodec<SimpleParticleType> codec() { return MapCodec.unit(this); }

    @Override
    public StreamCodec<? super RegistryFriendlyByteBuf, SimpleParticleType> streamCodec() { return StreamCodec.unit(this); }

    @Override
    public String toString() { return "minecraft:" + name; }
}
