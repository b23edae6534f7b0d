// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods, any other object its instance ones. */
    void register(Object target);
    void unregister(Object target);
    /** Returns true when the event was cancelled. */
    boolean post(Event event);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);

    /** Lambdas and method references land here: being serializable, their event type is read from the implementation method. */
    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Listener<T> consumer);

    /** A Consumer object: its event type is read from its class's generic Consumer interface. */
    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer);

    default <T extends Event> void addListener(Listener<T> consumer) { addListener(EventPriority.NORMAL, false, consumer); }
    default <T extends Event> void addListener(Consumer<T> consumer) { addListener(EventPriority.NORMAL, false, consumer); }
    default <T extends Event> void addListener(EventPriority priority, Listener<T> consumer) { addListener(priority, false, consumer); }
    default <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) { addListener(priority, false, consumer); }

    /** For a GenericEvent: only events about the given type reach the listener. */
    <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);

    /** A serializable Consumer, so the stand-in can find a lambda's event type. */
    interface Listener<T> extends Consumer<T>, java.io.Serializable {}
}
