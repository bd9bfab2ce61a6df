// Stand-in for Minecraft's arrow.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level); }

    public Arrow(Level level, double x, double y, double z, ItemStack pickup, @Nullable ItemStack weapon) {
        super(EntityType.ARROW, x, y, z, level, pickup, weapon);
    }

    public Arrow(Level level, LivingEntity owner, ItemStack pickup, @Nullable ItemStack weapon) {
        super(EntityType.ARROW, owner, level, pickup, weapon);
    }

    /**
     * These effects are never written to or read from save data, so they are lost on reload, while
     * Minecraft's arrow keeps its potion effects.
     */
    private final java.util.Set<net.minecraft.world.effect.MobEffectInstance> effects = new java.util.HashSet<>();

    public void addEffect(net.minecraft.world.effect.MobEffectInstance effect) { effects.add(effect); }

    @Override
    protected void doPostHurtEffects(LivingEntity target) {
        super.doPostHurtEffects(target);
        for (net.minecraft.world.effect.MobEffectInstance e : effects) {
            target.addEffect(new net.minecraft.world.effect.MobEffectInstance(e), getOwner() != null ? getOwner() : this);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
}
