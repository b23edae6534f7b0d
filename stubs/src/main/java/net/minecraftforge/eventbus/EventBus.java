// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.eventbus;

import java.lang.invoke.SerializedLambda;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.*;

/** The one IEventBus implementation: MinecraftForge.EVENT_BUS is one, each mod bus another. */
public class EventBus implements IEventBus {
    private record Entry(Class<?> type, Type generic, EventPriority priority, boolean receiveCanceled, Object owner, Consumer<Event> call, long order) {
        boolean accepts(Event e) { return type.isInstance(e) && (generic == null || e instanceof GenericEvent<?> g && generic.equals(g.getGenericType())); }
    }

    private final String name;
    private final List<Entry> listeners = new CopyOnWriteArrayList<>();
    private long counter;

    public EventBus(String name) { this.name = name; }
    public EventBus() { this("bus"); }

    /**
     * Registering the same target twice adds its listeners twice, so each posted event reaches
     * them twice; Forge returns early when the target is already registered.
     */
    @Override public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        for (Class<?> c = cls; c != null && c != Object.class; c = statics ? null : c.getSuperclass()) {
            // Declared methods are made accessible, so private and package-private @SubscribeEvent
            // methods are registered here as well; Forge looks only at public methods.
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                    throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event argument");
                m.setAccessible(true);
                Object receiver = statics ? null : target;
                Type param = m.getGenericParameterTypes()[0], generic = null;
                if (GenericEvent.class.isAssignableFrom(m.getParameterTypes()[0]) && param instanceof ParameterizedType p) {
                    generic = p.getActualTypeArguments()[0];
                    if (generic instanceof ParameterizedType gp) generic = gp.getRawType();
                    if (!(generic instanceof Class<?>)) generic = null;
                }
                add(m.getParameterTypes()[0], generic, sub.priority(), sub.receiveCanceled(), target, e -> invoke(m, receiver, e));
            }
        }
    }

    private static void invoke(Method m, Object receiver, Event e) {
        try { m.invoke(receiver, e); }
        catch (InvocationTargetException ex) { sneaky(ex.getCause()); }
        catch (IllegalAccessException ex) { throw new IllegalStateException(ex); }
    }
    @SuppressWarnings("unchecked")
    private static <X extends Throwable> void sneaky(Throwable t) throws X { throw (X) t; }

    @Override public void unregister(Object target) { listeners.removeIf(l -> l.owner() == target); }

    @SuppressWarnings("unchecked")
    @Override public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        add(eventType, null, priority, receiveCanceled, consumer, e -> consumer.accept((T) e));
    }
    @SuppressWarnings("unchecked")
    @Override public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        add(eventType, genericClassFilter, priority, receiveCanceled, consumer, e -> consumer.accept((T) e));
    }
    @Override public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Listener<T> consumer) {
        addListener(priority, receiveCanceled, lambdaEventType(consumer), consumer);
    }
    @Override public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
        if (consumer instanceof Listener<T> l) { addListener(priority, receiveCanceled, l); return; }
        // A plain lambda's class has only the raw Consumer interface, so this throws unless the
        // consumer is a Listener or a class that names Consumer's type argument; Forge works out
        // the event type of ordinary lambdas too.
        addListener(priority, receiveCanceled, genericEventType(consumer.getClass()), consumer);
    }

    private void add(Class<?> type, Type generic, EventPriority priority, boolean receiveCanceled, Object owner, Consumer<Event> call) {
        synchronized (this) { listeners.add(new Entry(type, generic, priority, receiveCanceled, owner, call, counter++)); }
    }

    /** The event type of a serializable lambda or method reference: the parameter of its instantiated method type. */
    @SuppressWarnings("unchecked")
    private static <T> Class<T> lambdaEventType(Object lambda) {
        try {
            Method w = lambda.getClass().getDeclaredMethod("writeReplace");
            w.setAccessible(true);
            SerializedLambda sl = (SerializedLambda) w.invoke(lambda);
            String sig = sl.getInstantiatedMethodType();
            String desc = sig.substring(sig.indexOf('(') + 1, sig.indexOf(')'));
            if (!desc.startsWith("L")) throw new IllegalArgumentException("Listener takes no event object: " + sig);
            String cn = desc.substring(1, desc.indexOf(';')).replace('/', '.');
            ClassLoader cl = lambda.getClass().getClassLoader();
            return (Class<T>) Class.forName(cn, false, cl != null ? cl : EventBus.class.getClassLoader());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot find the event type of listener " + lambda + "; pass the event class", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> genericEventType(Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass())
            for (Type t : c.getGenericInterfaces())
                if (t instanceof ParameterizedType p && p.getRawType() == Consumer.class && p.getActualTypeArguments()[0] instanceof Class<?> a)
                    return (Class<T>) a;
        throw new IllegalArgumentException("Cannot find the event type of listener " + cls.getName() + "; pass the event class");
    }

    @Override public boolean post(Event event) {
        List<Entry> matching = new ArrayList<>();
        for (Entry l : listeners) if (l.accepts(event)) matching.add(l);
        matching.sort(Comparator.comparing(Entry::priority).thenComparingLong(Entry::order));
        for (Entry l : matching) {
            if (event.isCanceled() && !l.receiveCanceled()) continue;
            l.call().accept(event);
        }
        return event.isCanceled();
    }

    @Override public String toString() { return "EventBus[" + name + "]"; }
}
