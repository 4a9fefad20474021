// Stand-in for NeoForge's NeoForge class (holder of the game event bus); not the real class.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** The game bus: client ticks are posted here. */
    public static final IEventBus EVENT_BUS = IEventBus.create();

    private NeoForge() {
    }
}
