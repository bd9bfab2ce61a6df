// Stand-in for NeoForge's mod-bus event collecting each living entity type's attribute supplier (kept, and made the type's default).
package net.neoforged.neoforge.event.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class EntityAttributeCreationEvent extends Event implements IModBusEvent {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> map;

    public EntityAttributeCreationEvent() {
        this(new LinkedHashMap<>());
    }

    public EntityAttributeCreationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier> map) {
        this.map = map;
    }

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier supplier) {
        // Only this event's own map is checked for a duplicate here, whereas NeoForge throws for
        // any type DefaultAttributes already holds.
        if (map.containsKey(entity)) throw new IllegalStateException("Duplicate attribute registration for " + entity);
        map.put(entity, supplier);
        DefaultAttributes.put(entity, supplier);
    }

    public Map<EntityType<? extends LivingEntity>, AttributeSupplier> getAttributes() {
        return Collections.unmodifiableMap(map);
    }
}
