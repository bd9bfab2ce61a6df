package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.registry.ModEffects;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * The deep wound: every boss hit blocks healing and caps the victim's
 * health and absorption at the values held when wounded, for as long as
 * the effect lasts. Bosses themselves are never wounded.
 *
 * <p>The ceiling follows the entity downward every tick while wounded,
 * so damage still lowers it but nothing raises it. Entries are weakly
 * keyed and dropped together with the effect; re-wounding keeps the
 * existing ceiling.</p>
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class DeepWound {

	private DeepWound() {
	}

	/**
	 * Index 0 is health, 1 is absorption. onTick updates the arrays in place, and entries go away
	 * with their entity once it is no longer referenced.
	 */
	private static final Map<LivingEntity, float[]> CEILING = new WeakHashMap<>();

	/**
	 * Wounds {@code victim} with a fresh duration; the ceiling is sampled
	 * only when the effect is not already active.
	 */
	public static void inflict(final LivingEntity victim) {
		final int seconds = LBConfig.DEEP_WOUND_SECONDS.get();

		// A configured duration of zero or less switches the wound off.
		if (seconds <= 0 || victim.level().isClientSide || victim instanceof AbstractLegendBoss || !victim.isAlive())
			return;

		if (victim instanceof final Player player && (player.isCreative() || player.isSpectator()))
			return;

		// Sampling only when the effect is absent keeps the existing, possibly lower ceiling on
		// re-wounding.
		if (!victim.hasEffect(ModEffects.DEEP_WOUND))
			CEILING.put(victim, new float[] {victim.getHealth(), victim.getAbsorptionAmount()});

		// Seconds are converted to ticks, for example 5 s to 100 ticks.
		victim.addEffect(new MobEffectInstance(ModEffects.DEEP_WOUND, seconds * 20, 0, false, true, true));
	}

	/**
	 * Whether {@code entity} currently has the deep wound effect.
	 */
	public static boolean isWounded(final LivingEntity entity) {
		return entity.hasEffect(ModEffects.DEEP_WOUND);
	}

	/**
	 * Every landed boss hit wounds the victim.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDamaged(final LivingDamageEvent.Post event) {
		// Lowest priority sees the final damage, so fully absorbed or zero hits do not wound.
		if (event.getNewDamage() > 0.0F
				&& event.getSource().getEntity() instanceof AbstractLegendBoss)
			inflict(event.getEntity());
	}

	/**
	 * Wounded entities cannot heal.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onHeal(final LivingHealEvent event) {
		// Highest priority cancels before other heal handlers act on the amount.
		if (isWounded(event.getEntity()))
			event.setCanceled(true);
	}

	/**
	 * Clamps health and absorption to the ceiling, which then follows any
	 * loss downward.
	 */
	@SubscribeEvent
	public static void onTick(final EntityTickEvent.Pre event) {
		if (!(event.getEntity() instanceof final LivingEntity entity) || entity.level().isClientSide)
			return;

		if (!isWounded(entity)) {
			if (!CEILING.isEmpty()) // skip the lookup when nothing is tracked
				CEILING.remove(entity);

			return;
		}

		final float[] ceiling = CEILING.get(entity);

		if (ceiling == null) { // wounded by other means: sample a ceiling now
			CEILING.put(entity, new float[] {entity.getHealth(), entity.getAbsorptionAmount()});
			return;
		}

		if (entity.isAlive() && entity.getHealth() > ceiling[0])
			entity.setHealth(ceiling[0]);

		if (entity.getAbsorptionAmount() > ceiling[1])
			entity.setAbsorptionAmount(ceiling[1]);

		// Values are stored after clamping, so the ceiling only moves down.
		ceiling[0] = entity.getHealth();
		ceiling[1] = entity.getAbsorptionAmount();
	}

}
