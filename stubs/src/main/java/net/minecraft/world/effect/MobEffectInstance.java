// Stand-in for Minecraft's running effect: holder, duration (-1 endless), amplifier, flags, countdown.
package net.minecraft.world.effect;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible,
                             boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.max(0, Math.min(amplifier, 255));
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public Holder<MobEffect> getEffect() { return effect; }

    public boolean is(Holder<MobEffect> other) { return other != null && other.value() == effect.value(); }

    public int getDuration() { return duration; }

    public int getAmplifier() { return amplifier; }

    public boolean isVisible() { return visible; }

    public boolean showIcon() { return showIcon; }

    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }

    public String getDescriptionId() { return effect.value().getDescriptionId(); }

    /** Merges a newer instance of the same effect; true when something changed. */
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        // No hidden effect is kept: a stronger newcomer overwrites this one and a weaker, longer
        // one is dropped, whereas Minecraft stores the displaced instance and restores it when the
        // stronger one runs out.
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && isShorterThan(other)) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }

    private boolean isShorterThan(MobEffectInstance other) {
        return !isInfiniteDuration() && (duration < other.duration || other.isInfiniteDuration());
    }

    public void onEffectStarted(LivingEntity entity) { effect.value().onEffectStarted(entity, amplifier); }

    /** One tick: applies the effect's tick when it asks, counts down; false once it has run out. */
    public boolean tick(LivingEntity entity, Runnable onExpire) {
        // onExpire is never run here; Minecraft runs its matching callback when a hidden instance
        // takes over after this one ends.
        if (duration > 0 || isInfiniteDuration()) {
            MobEffect e = effect.value();
            if (e.shouldApplyEffectTickThisTick(duration, amplifier) && !e.applyEffectTick(entity, amplifier)) {
                entity.removeEffect(effect);
            }
            if (!isInfiniteDuration()) duration--;
        }
        return duration > 0 || isInfiniteDuration();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(effect.value());
        if (id != null) tag.putString("id", id.toString());
        tag.putInt("duration", duration);
        tag.putByte("amplifier", (byte) amplifier);
        tag.putBoolean("ambient", ambient);
        tag.putBoolean("show_particles", visible);
        tag.putBoolean("show_icon", showIcon);
        return tag;
    }

    @Nullable
    public static MobEffectInstance load(CompoundTag tag) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(tag.getString("id"));
        if (id == null) return null;
        Holder<MobEffect> e = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getHolder(id).orElse(null);
        if (e == null) return null;
        return new MobEffectInstance(e, tag.getInt("duration"), tag.getByte("amplifier"), tag.getBoolean("ambient"),
                tag.getBoolean("show_particles"), tag.getBoolean("show_icon"));
    }

    @Override
    public int compareTo(MobEffectInstance o) { return Integer.compare(o.duration, duration); }

    @Override
    public String toString() {
        return getDescriptionId() + " x " + (amplifier + 1) + ", Duration: " + (isInfiniteDuration() ? "infinite" : duration);
    }
}
