package com.jalberen.legendarybosses.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * A harmful effect with no behaviour of its own here: SoulBurn applies it and cuts the
 * bearer's healing by its level. The second argument is its colour.
 */
public class SoulBurnMobEffect extends MobEffect {
	public SoulBurnMobEffect() {
		super(MobEffectCategory.HARMFUL, 0x3FC7D1);
	}
}
