// Stand-in for Minecraft's particle type constants the mod uses.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import java.util.function.Function;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ParticleTypes {
    /**
     * These constants are built directly and never registered in the particle type registry,
     * unlike Minecraft, which registers each one under its name.
     */
    public static final SimpleParticleType ASH = new SimpleParticleType("ash", false);
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType("campfire_cosy_smoke", false);
    public static final SimpleParticleType CRIMSON_SPORE = new SimpleParticleType("crimson_spore", false);
    public static final SimpleParticleType CRIT = new SimpleParticleType("crit", false);
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType("electric_spark", false);
    public static final SimpleParticleType ENCHANT = new SimpleParticleType("enchant", false);
    public static final SimpleParticleType ENCHANTED_HIT = new SimpleParticleType("enchanted_hit", false);
    public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod", false);
    /**
     * Minecraft registers explosion and explosion_emitter with overrideLimiter set to true, but
     * both are false here.
     */
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType("explosion", false);
    public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType("explosion_emitter", false);
    public static final SimpleParticleType FLAME = new SimpleParticleType("flame", false);
    public static final SimpleParticleType FLASH = new SimpleParticleType("flash", false);
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType("happy_villager", false);
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType("large_smoke", false);
    public static final SimpleParticleType LAVA = new SimpleParticleType("lava", false);
    public static final SimpleParticleType REVERSE_PORTAL = new SimpleParticleType("reverse_portal", false);
    public static final SimpleParticleType SMALL_FLAME = new SimpleParticleType("small_flame", false);
    public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke", false);
    public static final SimpleParticleType SOUL = new SimpleParticleType("soul", false);
    public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType("soul_fire_flame", false);
    public static final SimpleParticleType SQUID_INK = new SimpleParticleType("squid_ink", false);
    public static final SimpleParticleType SWEEP_ATTACK = new SimpleParticleType("sweep_attack", false);
    public static final SimpleParticleType TOTEM_OF_UNDYING = new SimpleParticleType("totem_of_undying", false);
    public static final SimpleParticleType WAX_ON = new SimpleParticleType("wax_on", false);
    public static final ParticleType<BlockParticleOption> BLOCK = data(BlockParticleOption::streamCodec);
    public static final ParticleType<ItemParticleOption> ITEM = data(ItemParticleOption::streamCodec);
    public static final ParticleType<DustParticleOptions> DUST = data(type -> DustParticleOptions.STREAM_CODEC);

    private ParticleTypes() {}

    /** A type whose options carry data, with the stream codec that sends them; no map codec in the stand-in. */
    private static <T extends ParticleOptions> ParticleType<T> data(
            Function<ParticleType<T>, StreamCodec<? super RegistryFriendlyByteBuf, T>> streamCodec) {
        return new ParticleType<>(false) {
            @Override
            public MapCodec<T> codec() { throw new UnsupportedOperationException("no codec in the stand-in"); }

            @Override
            public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec.apply(this); }
        };
    }
}
