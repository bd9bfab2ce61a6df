// Stand-in for key mapping registration (mod bus): registered mappings join the client options.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void register(KeyMapping mapping) {
        options.keyMappings().add(mapping);
    }

    public List<KeyMapping> getMappings() { return options.keyMappings(); }
}
