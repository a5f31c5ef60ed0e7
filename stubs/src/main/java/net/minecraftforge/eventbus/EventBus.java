// Stand-in for Forge's net.minecraftforge.eventbus.EventBus: listeners are called in the order they were added.
package net.minecraftforge.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<Event> consumer) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override public <T extends Event> void addListener(Consumer<T> listener) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Cannot find the event type of listener " + listener);
        }
        @SuppressWarnings("unchecked") Consumer<Event> consumer = (Consumer<Event>) listener;
        listeners.add(new Listener(type, consumer));
    }

    @Override public boolean post(Event event) {
        for (var listener : listeners) {
            // Listeners run even after cancellation here; Forge's bus skips canceled events for
            // listeners not set to receive them.
            if (listener.type().isInstance(event)) listener.consumer().accept(event);
        }
        return event.isCanceled();
    }
}
