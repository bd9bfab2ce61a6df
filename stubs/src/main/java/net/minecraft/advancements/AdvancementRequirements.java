// Stand-in for Minecraft's advancement requirements: all groups must have one done criterion.
package net.minecraft.advancements;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public record AdvancementRequirements(List<List<String>> requirements) {
    public static AdvancementRequirements allOf(java.util.Collection<String> criteria) {
        return new AdvancementRequirements(criteria.stream().map(List::of).toList());
    }

    public boolean test(Predicate<String> done) {
        if (requirements.isEmpty()) return false;
        for (List<String> group : requirements) {
            if (group.stream().noneMatch(done)) return false;
        }
        return true;
    }

    /**
     * Names keep declaration order here via LinkedHashSet; Minecraft's set is an unordered hash
     * set.
     */
    public Set<String> names() {
        return requirements.stream().flatMap(List::stream).collect(java.util.stream.Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    public int size() { return requirements.size(); }
}
