// Stand-in for Forge's MinecraftForge holder of the game event bus; not the real class.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    /** The Forge (game) event bus: ticks and other game events are posted here. */
    public static final IEventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {
    }
}
