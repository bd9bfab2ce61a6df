// Stand-in for NeoForge's mod-bus event posted once per registry; DeferredRegisters fill the registry on it.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    public Registry<?> getRegistry() {
        return registry;
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return key.equals(registryKey) ? (Registry<T>) registry : null;
    }

    /** Registers a value under an id when this event is for the given registry; returns its holder or null. */
    public <T> Holder.Reference<T> register(ResourceKey<? extends Registry<T>> key, ResourceLocation id,
            Supplier<T> valueSupplier) {
        Registry<T> target = getRegistry(key);
        if (target == null) return null;
        return Registry.registerForHolder(target, id, valueSupplier.get());
    }

    /**
     * Posts one RegisterEvent per built-in registry on the mod bus, blocks, entity types, effects and
     * armor materials ahead of items (items are built from them), the rest in registry order.
     */
    public static void postAll(IEventBus modBus) {
        Set<ResourceKey<? extends Registry<?>>> order = new LinkedHashSet<>(List.of(
                Registries.SOUND_EVENT, Registries.ATTRIBUTE, Registries.MOB_EFFECT, Registries.BLOCK,
                Registries.ENTITY_TYPE, Registries.ARMOR_MATERIAL, Registries.PARTICLE_TYPE, Registries.ITEM));
        List<Registry<?>> all = new ArrayList<>();
        for (Registry<?> r : BuiltInRegistries.REGISTRY) all.add(r);
        for (Registry<?> r : all) order.add(r.key());
        for (ResourceKey<? extends Registry<?>> key : order) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.location());
            if (registry != null) modBus.post(new RegisterEvent(key, registry));
        }
    }
}
