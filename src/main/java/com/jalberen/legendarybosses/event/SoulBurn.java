/*
 * Applies a stacking healing cut: each add call raises the Soul Burn amplifier by one, up to 2,
 * and resets its duration. The heal listener then scales every heal on an affected entity by the
 * remaining fraction for that level.
 */
package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.registry.ModEffects;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;

/**
 * Soul Burn: an effect that cuts any healing the target receives. Re-applying refreshes
 * it and grows a level (up to 3).
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class SoulBurn {

    private static final int DURATION = 120; // 6s
    private static final int MAX_AMPLIFIER = 2; // levels I–III
    private static final float[] HEALING_CUT = {0.25F, 0.5F, 0.75F}; // by level

    public static void add(LivingEntity victim) {
        MobEffectInstance current = victim.getEffect(ModEffects.SOUL_BURN);
        // The first hit gives amplifier 0; later hits while the effect is active go 0 to 1 to 2
        // and then stay at 2.
        int level = current == null ? 0 : Math.min(current.getAmplifier() + 1, MAX_AMPLIFIER);
        // Every call replaces the effect with a fresh 120-tick duration; it is not ambient and has
        // no particles, but it shows its icon.
        victim.addEffect(new MobEffectInstance(ModEffects.SOUL_BURN, DURATION, level, false, false, true));
        // The pitch rises with the level: 1.3, 1.5 and 1.7.
        victim.level().playSound(null, victim.blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.HOSTILE, 1.0F, 1.3F + level * 0.2F);
    }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        MobEffectInstance cut = event.getEntity().getEffect(ModEffects.SOUL_BURN);
        if (cut != null) {
            // The clamp keeps the index inside the array if the amplifier is above 2; at amplifier
            // 1 a heal of 4 becomes 4 × (1 − 0.5) = 2.
            event.setAmount(event.getAmount() * (1.0F - HEALING_CUT[Math.min(cut.getAmplifier(), MAX_AMPLIFIER)]));
        }
    }

    private SoulBurn() {
    }
}
