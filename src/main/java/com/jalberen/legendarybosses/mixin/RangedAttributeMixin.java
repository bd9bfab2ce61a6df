package com.jalberen.legendarybosses.mixin;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lifts the upper bound of the {@code max_health} attribute to at least
 * {@link #LEGENDARYBOSSES$MAX_HEALTH_CAP}, so bosses can have more health than the vanilla cap.
 */
@Mixin(RangedAttribute.class)
public abstract class RangedAttributeMixin {

    private static final double LEGENDARYBOSSES$MAX_HEALTH_CAP = 1_000_000.0;

    /**
     * For max_health only, setting the result skips vanilla's clamp; every other attribute returns
     * early and is clamped as usual.
     */
    @Inject(method = "sanitizeValue", at = @At("HEAD"), cancellable = true)
    private void legendarybosses$uncapMaxHealth(double value, CallbackInfoReturnable<Double> cir) {
        RangedAttribute self = (RangedAttribute) (Object) this;
        // NOTE: descriptionId already includes the "attribute.name." prefix.
        if (!"attribute.name.generic.max_health".equals(self.getDescriptionId())) return;
        // Never lowers a vanilla maximum that is already above the cap.
        double max = Math.max(self.getMaxValue(), LEGENDARYBOSSES$MAX_HEALTH_CAP);
        // NaN needs its own check because comparisons with it are always false, so the clamp would
        // pass it through.
        cir.setReturnValue(Double.isNaN(value) ? self.getMinValue() : Mth.clamp(value, self.getMinValue(), max));
    }
}
