package com.jalberen.legendarybosses.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Holds its bearer in place for as long as it lasts: no walking, no jumping, and any sideways
 * motion is cleared every tick. Falling is left alone.
 *
 * <p>The bosses apply it to pin a player; nothing else reads it, so the pin is all here.
 */
public class BoundMobEffect extends MobEffect {
	/**
	 * One id for both modifiers; an id only has to be unique within each attribute.
	 */
	private static final ResourceLocation MODIFIER =
			ResourceLocation.fromNamespaceAndPath("legendarybosses", "effect.bound");

	public BoundMobEffect() {
		super(MobEffectCategory.HARMFUL, 0x3A3A4A);
		// -1 of the total takes each value to zero, so walking input and jumps move nothing.
		addAttributeModifier(Attributes.MOVEMENT_SPEED, MODIFIER, -1.0,
				AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		addAttributeModifier(Attributes.JUMP_STRENGTH, MODIFIER, -1.0,
				AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
	}

	/**
	 * Every tick, so no motion builds up between two ticks of the effect.
	 */
	@Override
	public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
		return true;
	}

	/**
	 * Runs on both sides. A player moves itself on its own client, where the effect ticks too, so
	 * clearing the motion there is what pins it; the server does the same for mobs.
	 */
	@Override
	public boolean applyEffectTick(LivingEntity entity, int amplifier) {
		Vec3 motion = entity.getDeltaMovement();
		// Only the vertical part is kept, so a bound entity still falls to the ground.
		entity.setDeltaMovement(0.0, motion.y, 0.0);
		// True keeps the effect until its duration runs out.
		return true;
	}
}
