// Stand-in for NeoForge's mob effect events; Applicable decides whether addEffect applies an effect.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public abstract class MobEffectEvent extends LivingEvent {
    protected final MobEffectInstance effectInstance;

    protected MobEffectEvent(LivingEntity living, MobEffectInstance effectInstance) {
        super(living);
        this.effectInstance = effectInstance;
    }

    public MobEffectInstance getEffectInstance() {
        return effectInstance;
    }

    public static class Applicable extends MobEffectEvent {
        private final Entity source;
        private Result result = Result.DEFAULT;

        public Applicable(LivingEntity living, MobEffectInstance effectInstance, Entity source) {
            super(living, effectInstance);
            this.source = source;
        }

        public Entity getEffectSource() {
            return source;
        }

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }

        /** APPLY and DO_NOT_APPLY decide; DEFAULT keeps what the entity itself decided. */
        public boolean getApplicationResult(boolean defaultResult) {
            // Here the caller passes the entity's own verdict as defaultResult, whereas NeoForge's
            // version takes no argument and asks the entity's canBeAffected itself.
            return result == Result.APPLY || (result == Result.DEFAULT && defaultResult);
        }

        public enum Result {
            APPLY, DEFAULT, DO_NOT_APPLY
        }
    }
}
