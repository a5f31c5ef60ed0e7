// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus: typed listeners and posting.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Adds a listener for the event type that the listener's own parameter type names. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Delivers the event to every listener of its type or a supertype; true when it ended canceled. */
    boolean post(Event event);
}
