// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

/** An event about one type: listeners declared for GenericEvent<X> receive only those for X. */
public class GenericEvent<T> extends Event {
    private final Class<T> type;
    public GenericEvent(Class<T> type) { this.type = type; }
    public Type getGenericType() { return type; }
}
