// Stand-in for Minecraft's advancement holder: id + advancement.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, Advancement value) {
    @Override
    public boolean equals(Object o) { return o instanceof AdvancementHolder h && h.id.equals(id); }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() { return id.toString(); }
}
