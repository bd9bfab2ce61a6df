// Stand-in for Minecraft's particle options: data sent with a particle, naming its type.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
