// Stand-in for Minecraft's advancement progress: which criteria are done (and when).
package net.minecraft.advancements;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    /**
     * Each criterion maps to the instant it was granted, or to null while it is not done, where
     * Minecraft keeps a CriterionProgress object per criterion.
     */
    private final Map<String, Instant> criteria = new LinkedHashMap<>();
    private AdvancementRequirements requirements = new AdvancementRequirements(List.of());

    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
        criteria.keySet().retainAll(requirements.names());
        for (String name : requirements.names()) criteria.putIfAbsent(name, null);
    }

    public boolean isDone() { return requirements.test(this::isCriterionDone); }

    public boolean hasProgress() { return criteria.values().stream().anyMatch(v -> v != null); }

    public boolean isCriterionDone(String name) { return criteria.get(name) != null; }

    public boolean grantProgress(String name) {
        if (!criteria.containsKey(name) || criteria.get(name) != null) return false;
        criteria.put(name, Instant.now());
        return true;
    }

    public boolean revokeProgress(String name) {
        if (criteria.get(name) == null) return false;
        criteria.put(name, null);
        return true;
    }

    public Instant getObtained(String name) { return criteria.get(name); }

    public Iterable<String> getRemainingCriteria() {
        List<String> out = new ArrayList<>();
        criteria.forEach((k, v) -> {
            if (v == null) out.add(k);
        });
        return out;
    }

    public Iterable<String> getCompletedCriteria() {
        List<String> out = new ArrayList<>();
        criteria.forEach((k, v) -> {
            if (v != null) out.add(k);
        });
        return out;
    }

    public float getPercent() {
        if (requirements.size() == 0) return 0f;
        long done = requirements.requirements().stream().filter(g -> g.stream().anyMatch(this::isCriterionDone)).count();
        return (float) done / requirements.size();
    }

    @Override
    public String toString() { return "AdvancementProgress{criteria=" + criteria + "}"; }
}
