// Stand-in for FML's mod container: mod id, its mod bus, its configs and extension points.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensionPoints = new HashMap<>();

    /** A container with a fresh mod bus that only takes mod-bus events. */
    public ModContainer(String modId) {
        this(modId, BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build());
    }

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
        ModList.get().addContainer(this);
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    /** Registers a config file and loads it at once (the defaults are written when it is absent). */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        ModConfig config = new ModConfig(type, spec, this, fileName);
        configs.add(config);
        config.load();
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }

    /** Posts ModConfigEvent.Loading on the mod bus for every registered config (called by the loader). */
    public void postConfigLoading() {
        for (ModConfig config : configs) {
            eventBus.post(new ModConfigEvent.Loading(config));
        }
    }

    /** Re-reads every config file and posts ModConfigEvent.Reloading for each. */
    public void reloadConfigs() {
        for (ModConfig config : configs) {
            config.load();
            eventBus.post(new ModConfigEvent.Reloading(config));
        }
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }
}
