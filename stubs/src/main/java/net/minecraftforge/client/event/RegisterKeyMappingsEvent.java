// Stand-in for Forge's RegisterKeyMappingsEvent; not the real class.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

/** Posted on each mod event bus at start: mods register their key mappings with the game's controls. */
public class RegisterKeyMappingsEvent extends Event {
    /** The mapping is live once made (see the stand-in {@link KeyMapping}); unknown ones are refused. */
    public void register(KeyMapping mapping) {
        if (!KeyMapping.all().contains(mapping)) {
            throw new IllegalArgumentException("Unknown key mapping " + mapping.getName());
        }
    }
}
