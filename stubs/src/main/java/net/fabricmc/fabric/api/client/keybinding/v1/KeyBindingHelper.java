// Stand-in for Fabric API's KeyBindingHelper; not the real class.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.client.KeyMapping;

/** Registers a mod's key mappings with the game's controls. */
public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    /** The mapping is live once made (see the stand-in {@link KeyMapping}); returns it. */
    public static KeyMapping registerKeyBinding(KeyMapping mapping) {
        // Duplicates pass here; Fabric API throws.
        if (!KeyMapping.all().contains(mapping)) {
            throw new IllegalArgumentException("Unknown key mapping " + mapping.getName());
        }
        return mapping;
    }
}
