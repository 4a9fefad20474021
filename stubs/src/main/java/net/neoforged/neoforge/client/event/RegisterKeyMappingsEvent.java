// Stand-in for NeoForge's RegisterKeyMappingsEvent (posted on each mod bus at start); not the real class.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

/** Collects the key mappings the mods add to the game's controls. */
public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> registered = new ArrayList<>();

    public RegisterKeyMappingsEvent() {
    }

    /** The mapping is live once made (see the stand-in {@link KeyMapping}); this records it as registered. */
    public void register(KeyMapping mapping) {
        // NeoForge's register makes no such check.
        if (!KeyMapping.all().contains(mapping)) {
            throw new IllegalArgumentException("Unknown key mapping " + mapping.getName());
        }
        registered.add(mapping);
    }

    /** Stand-in only: the mappings registered through this event. */
    public List<KeyMapping> registered() {
        return List.copyOf(registered);
    }
}
