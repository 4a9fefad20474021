// Stand-in for Forge's IEventBus; not the real interface.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** An event bus: listeners for an event type, called when an event of that type is posted. */
public interface IEventBus {
    /**
     * Adds a listener for events of {@code eventType} (and its subclasses). {@code receiveCancelled}
     * is accepted for the real signature; no stand-in event is ever cancelled.
     */
    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled,
                                       Class<T> eventType, Consumer<T> consumer);

    /** Calls every listener whose type matches, in the order they were added; false (not cancelled). */
    boolean post(Event event);
}
