/*
 * Describes one Herobrine effect particle: a kind, a phase, an entity id and seven float
 * parameters whose meaning is left to the kind. The stream codec writes these fields in a fixed
 * order for network sync. The map codec ignores any data and always yields the fixed NONE value.
 */
package com.jalberen.legendarybosses.particle;

import com.jalberen.legendarybosses.registry.ModParticles;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record HerobrineFxOptions(Kind kind, int phase, int entity,
		float a, float b, float c, float d,
		float e, float f, float g) implements ParticleOptions {

	/**
	 * writeEnum sends each constant's ordinal, so reordering or inserting constants changes which
	 * kind the receiver decodes.
	 */
	public enum Kind {
		SLASH, SHOCK, CRESCENT, BLINK, BURST, FLARE, SPARKS, DUST, ZONE, RECT, VORTEX, PILLAR, STREAK, CRACK, COMET, RAYS, EMBERS, CANCEL
	}

	/**
	 * Fallback value with entity -1 and all floats zero, produced by CODEC for every decode.
	 */
	private static final HerobrineFxOptions NONE = new HerobrineFxOptions(Kind.SPARKS, 0, -1, 0F, 0F, 0F, 0F, 0F, 0F, 0F);
	public static final MapCodec<HerobrineFxOptions> CODEC = MapCodec.unit(NONE);
	public static final StreamCodec<RegistryFriendlyByteBuf, HerobrineFxOptions> STREAM_CODEC = StreamCodec.ofMember(
			(options, buffer) -> options.write(buffer), buffer -> read(buffer));

	private static HerobrineFxOptions read(FriendlyByteBuf buffer) {
		// Reads must follow the exact order write uses. Phase travels as one byte: writeByte keeps
		// the low 8 bits and readByte returns a signed value, so a phase of 200 arrives as -56.
		return new HerobrineFxOptions(buffer.readEnum(Kind.class), buffer.readByte(), buffer.readVarInt(),
				buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
				buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
	}

	private void write(FriendlyByteBuf buffer) {
		buffer.writeEnum(this.kind);
		buffer.writeByte(this.phase);
		buffer.writeVarInt(this.entity);
		buffer.writeFloat(this.a);
		buffer.writeFloat(this.b);
		buffer.writeFloat(this.c);
		buffer.writeFloat(this.d);
		buffer.writeFloat(this.e);
		buffer.writeFloat(this.f);
		buffer.writeFloat(this.g);
	}

	@Override
	public ParticleType<?> getType() {
		return ModParticles.HEROBRINE_FX.get();
	}
}
