// Stand-in for NeoForge's damage container: one hit's source, original and current amount, and reductions.
package net.neoforged.neoforge.common.damagesource;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;

public class DamageContainer {
    private final DamageSource source;
    private final float originalDamage;
    private float newDamage;
    private float blockedDamage;
    private int postAttackInvulnerabilityTicks = 20;
    private final Map<Reduction, Float> reductions = new EnumMap<>(Reduction.class);

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = originalDamage;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getOriginalDamage() {
        return originalDamage;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public void setNewDamage(float damage) {
        this.newDamage = damage;
    }

    public float getBlockedDamage() {
        return blockedDamage;
    }

    public void setBlockedDamage(float blocked) {
        this.blockedDamage = blocked;
    }

    public float getReduction(Reduction type) {
        return reductions.getOrDefault(type, 0f);
    }

    /**
     * Here setReduction only records the amount and leaves newDamage as it is, unlike NeoForge,
     * which also lowers newDamage by the reduction.
     */
    public void setReduction(Reduction type, float amount) {
        reductions.put(type, amount);
    }

    public int getPostAttackInvulnerabilityTicks() {
        return postAttackInvulnerabilityTicks;
    }

    public void setPostAttackInvulnerabilityTicks(int ticks) {
        this.postAttackInvulnerabilityTicks = ticks;
    }

    public enum Reduction {
        INVULNERABILITY, ARMOR, ENCHANTMENTS, MOB_EFFECTS, ABSORPTION
    }
}
