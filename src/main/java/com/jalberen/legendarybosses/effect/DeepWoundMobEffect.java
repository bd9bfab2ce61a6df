package com.jalberen.legendarybosses.effect;

import java.util.Set;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.common.EffectCure;

/**
 * A harmful wound effect.
 *
 * <p>{@link #fillEffectCures} is overridden to add nothing, so no cure
 * (milk included) removes it.
 */
public class DeepWoundMobEffect extends MobEffect {
	public DeepWoundMobEffect() {
		// The second argument is the effect's RGB colour.
		super(MobEffectCategory.HARMFUL, 0x8A1020);
	}

	/**
	 * Calling super would add the default cures back, so the set is left empty.
	 */
	@Override
	public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance e) {
		// Intentionally no cures — not even milk's.
	}
}
