/*
 * Describes one Naeus effect particle: a kind, a ramp, an owner id and eight float parameters. The
 * stream codec writes them in a fixed order for network sync. The map codec ignores any data and
 * always returns the fixed NONE value.
 */
package com.jalberen.legendarybosses.particle;

import com.jalberen.legendarybosses.registry.ModParticles;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record NaeusFxOptions(Kind kind, int ramp, int owner,
		float a, float b, float c, float d,
		float e, float f, float g, float h) implements ParticleOptions {

	/**
	 * Kinds cross the wire as ordinals through writeEnum, so reordering or inserting constants
	 * changes the kind the client reads.
	 */
	public enum Kind {
		ARC, LANCE, CUT, RING, CRACKS, SPARKS, HAND, CANCEL, FISSURE, COLUMN
	}

	/**
	 * Fallback with owner -1 and all eight floats zero, produced by CODEC for every decode.
	 */
	private static final NaeusFxOptions NONE = new NaeusFxOptions(Kind.SPARKS, 0, -1,
			0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F);
	public static final MapCodec<NaeusFxOptions> CODEC = MapCodec.unit(NONE);
	public static final StreamCodec<RegistryFriendlyByteBuf, NaeusFxOptions> STREAM_CODEC = StreamCodec.ofMember(
			(options, buffer) -> options.write(buffer), buffer -> read(buffer));

	/**
	 * Field order here must mirror write exactly. Ramp is sent as one signed byte, so values
	 * outside -128 to 127 wrap; for example, 300 is written as 44.
	 */
	private static NaeusFxOptions read(FriendlyByteBuf buffer) {
		return new NaeusFxOptions(buffer.readEnum(Kind.class), buffer.readByte(), buffer.readVarInt(),
				buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
				buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
	}

	private void write(FriendlyByteBuf buffer) {
		buffer.writeEnum(this.kind);
		buffer.writeByte(this.ramp);
		buffer.writeVarInt(this.owner);
		buffer.writeFloat(this.a);
		buffer.writeFloat(this.b);
		buffer.writeFloat(this.c);
		buffer.writeFloat(this.d);
		buffer.writeFloat(this.e);
		buffer.writeFloat(this.f);
		buffer.writeFloat(this.g);
		buffer.writeFloat(this.h);
	}

	@Override
	public ParticleType<?> getType() {
		return ModParticles.NAEUS_FX.get();
	}
}
