// Stand-in for NeoForge's ModContainer (one loaded mod: its metadata and its mod bus); not the real class.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Concrete here; NeoForge's ModContainer is abstract.
 */
public class ModContainer {
    private final IModInfo info;
    private final IEventBus bus;

    public ModContainer(IModInfo info, IEventBus bus) {
        this.info = info;
        this.bus = bus;
    }

    public String getModId() {
        return info.getModId();
    }

    public IModInfo getModInfo() {
        return info;
    }

    /** The mod bus the entry class was given; the launcher posts registration events on it. */
    public IEventBus getEventBus() {
        return bus;
    }
}
