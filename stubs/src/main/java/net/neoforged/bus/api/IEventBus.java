// Stand-in for NeoForge's IEventBus (listener registration and posting); not the real interface.
package net.neoforged.bus.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    <T extends Event> T post(T event);

    /** A plain bus: listeners run in registration order for every posted event of their type. */
    static IEventBus create() {
        // No priorities here; NeoForge's bus orders listeners by EventPriority first.
        return new IEventBus() {
            private final List<Object[]> listeners = new ArrayList<>();

            @Override
            public synchronized <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
                listeners.add(new Object[] {eventType, listener});
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T extends Event> T post(T event) {
                List<Object[]> snapshot;
                synchronized (this) {
                    snapshot = new ArrayList<>(listeners);
                }
                for (Object[] entry : snapshot) {
                    if (((Class<?>) entry[0]).isInstance(event)) {
                        ((Consumer<T>) entry[1]).accept(event);
                    }
                }
                return event;
            }
        };
    }
}
