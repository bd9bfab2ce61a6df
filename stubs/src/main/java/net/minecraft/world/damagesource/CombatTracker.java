// Stand-in for Minecraft's combat tracker: keeps the recent damage entries of a mob.
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    public record Entry(DamageSource source, float damage, int time) {}

    private final LivingEntity mob;
    private final List<Entry> entries = new ArrayList<>();

    public CombatTracker(LivingEntity mob) { this.mob = mob; }

    public void recordDamage(DamageSource source, float damage) {
        entries.add(new Entry(source, damage, mob.tickCount));
    }

    public List<Entry> getEntries() { return entries; }

    @Nullable
    public DamageSource getLastSource() { return entries.isEmpty() ? null : entries.get(entries.size() - 1).source(); }

    public Component getDeathMessage() {
        DamageSource last = getLastSource();
        return last != null ? last.getLocalizedDeathMessage(mob)
                : Component.translatable("death.attack.generic", mob.getDisplayName());
    }

    public void recheckStatus() {
        // Clears only after 300 ticks without damage, whereas Minecraft waits only 100 ticks out
        // of combat and also clears once the mob dies.
        if (!entries.isEmpty() && mob.tickCount - entries.get(entries.size() - 1).time() > 300) entries.clear();
    }
}
