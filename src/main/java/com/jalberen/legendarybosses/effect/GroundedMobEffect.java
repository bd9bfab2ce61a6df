/*
 * Declares a harmful mob effect tinted dark grey that adds no behaviour of its own.
 */
package com.jalberen.legendarybosses.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class GroundedMobEffect extends MobEffect {
	public GroundedMobEffect() {
		super(MobEffectCategory.HARMFUL, 0x2B2B2B);
	}
}
