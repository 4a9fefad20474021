// Stand-in for Forge's EventBus implementation; not the real class.
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** A plain list of typed listeners; posting calls each one whose type the event is an instance of. */
public final class EventBus implements IEventBus {
    private final List<Listener<?>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled,
                                              Class<T> eventType, Consumer<T> consumer) {
        // Priority and receiveCancelled are ignored; Forge's bus orders listeners by priority.
        listeners.add(new Listener<>(eventType, consumer));
    }

    @Override
    public boolean post(Event event) {
        for (Listener<?> listener : listeners) {
            listener.offer(event);
        }
        return false;
    }

    private record Listener<T extends Event>(Class<T> type, Consumer<T> consumer) {
        void offer(Event event) {
            if (type.isInstance(event)) {
                consumer.accept(type.cast(event));
            }
        }
    }
}
