// Stand-in for Minecraft's enchantments component: enchantment holders and their levels.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    /**
     * Has no tooltip-visibility flag, which Minecraft's component carries; equality here rests on
     * the levels alone.
     */
    private final Map<Holder<Enchantment>, Integer> levels;

    public ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        this.levels = Collections.unmodifiableMap(new LinkedHashMap<>(levels));
    }

    public int getLevel(Holder<Enchantment> enchantment) { return levels.getOrDefault(enchantment, 0); }

    public Set<Map.Entry<Holder<Enchantment>, Integer>> entrySet() { return levels.entrySet(); }

    public Set<Holder<Enchantment>> keySet() { return levels.keySet(); }

    public boolean isEmpty() { return levels.isEmpty(); }

    public int size() { return levels.size(); }

    /** A copy with the enchantment set to level (removed at 0 or below). */
    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        Map<Holder<Enchantment>, Integer> copy = new LinkedHashMap<>(levels);
        if (level <= 0) copy.remove(enchantment);
        else copy.put(enchantment, level);
        return new ItemEnchantments(copy);
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.levels.equals(levels); }

    @Override
    public int hashCode() { return levels.hashCode(); }
}
