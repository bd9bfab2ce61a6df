package com.jalberen.legendarybosses.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * A harmful effect with no behaviour of its own here: the burn is dealt by Scorch.blaze, and
 * ScorchClient draws the glow while it lasts. The second argument is its colour.
 */
public class ScorchMobEffect extends MobEffect {
	public ScorchMobEffect() {
		super(MobEffectCategory.HARMFUL, 0xFF6A1A);
	}
}
