/*
 * Registers a harmful mob effect with a near-black colour and no behaviour.
 */
package com.jalberen.legendarybosses.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class ErasedMobEffect extends MobEffect {
	public ErasedMobEffect() {
		super(MobEffectCategory.HARMFUL, 0x0A0A0A);
	}
}
