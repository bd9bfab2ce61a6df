/*
 * Registers two particle types, each built as an anonymous ParticleType subclass whose codec() and
 * streamCodec() return the static codecs of its options class. The MapCodec is used when particle
 * options are read from or written to data such as commands, and the StreamCodec when they are
 * sent over the network. Both types pass true to the constructor, which sets the overrideLimiter
 * flag, so the client spawns them even where its particle limiting would otherwise skip them.
 */
package com.jalberen.legendarybosses.registry;

import com.jalberen.legendarybosses.particle.HerobrineFxOptions;
import com.jalberen.legendarybosses.particle.NaeusFxOptions;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Custom particle types, each backed by its own options class which supplies
 * the codecs.
 *
 * <ul>
 *   <li>{@code HEROBRINE_FX} -- options: {@link HerobrineFxOptions}.</li>
 *   <li>{@code NAEUS_FX} -- options: {@link NaeusFxOptions}.</li>
 * </ul>
 */
public final class ModParticles {
  /**
   * Entries exist only once this register is attached to the mod event bus. Each id takes the form
   * legendarybosses:<name>, e.g. legendarybosses:herobrine_fx.
   */
  public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
      DeferredRegister.create(Registries.PARTICLE_TYPE, "legendarybosses");

  private ModParticles() {}

  public static final DeferredHolder<ParticleType<?>, ParticleType<HerobrineFxOptions>>
      HEROBRINE_FX =
          PARTICLE_TYPES.register(
              "herobrine_fx",
              () ->
                  new ParticleType<HerobrineFxOptions>(true) {
                    @Override
                    public MapCodec<HerobrineFxOptions> codec() {
                      // Returning the options class's shared codec keeps the serialization logic
                      // in one place; NAEUS_FX follows the same pattern.
                      return HerobrineFxOptions.CODEC;
                    }

                    @Override
                    public StreamCodec<? super RegistryFriendlyByteBuf, HerobrineFxOptions>
                        streamCodec() {
                      // Encodes the options when the server sends this particle to clients, so the
                      // options class must write and read its fields in the same order.
                      return HerobrineFxOptions.STREAM_CODEC;
                    }
                  });

  public static final DeferredHolder<ParticleType<?>, ParticleType<NaeusFxOptions>>
      NAEUS_FX =
          PARTICLE_TYPES.register(
              "naeus_fx",
              () ->
                  new ParticleType<NaeusFxOptions>(true) {
                    @Override
                    public MapCodec<NaeusFxOptions> codec() {
                      return NaeusFxOptions.CODEC;
                    }

                    @Override
                    public StreamCodec<? super RegistryFriendlyByteBuf, NaeusFxOptions>
                        streamCodec() {
                      return NaeusFxOptions.STREAM_CODEC;
                    }
                  });
}
