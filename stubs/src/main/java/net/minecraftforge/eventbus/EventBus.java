// Stand-in for Forge's EventBus: real behaviour, written from this mod's calls.
package net.minecraftforge.eventbus;

import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** A working event bus: listeners by event type, called in priority order, in registration order within one priority. */
public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCancelled, Consumer<Event> call, Object owner) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Registering the same object or class twice adds its handlers again, so each then runs twice
     * per post; Forge's bus returns early for a target already registered.
     */
    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        boolean any = false;
        for (Class<?> c = cls; c != null && c != Object.class; c = statics ? null : c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
                Class<?>[] params = m.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0]))
                    throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent annotation, but requires " + params.length + " arguments. Event handler methods must require a single argument which is a subtype of Event.");
                m.setAccessible(true);
                Object receiver = statics ? null : target;
                add(new Listener(params[0], sub.priority(), sub.receiveCanceled(), e -> invoke(m, receiver, e), target));
                any = true;
            }
        }
        if (!any && !statics && cls.isAnnotationPresent(net.minecraftforge.fml.common.Mod.EventBusSubscriber.class)) register(cls);
    }

    private static void invoke(Method m, Object receiver, Event e) {
        try {
            m.invoke(receiver, e);
        } catch (java.lang.reflect.InvocationTargetException ex) {
            Throwable t = ex.getCause();
            if (t instanceof RuntimeException r) throw r;
            if (t instanceof Error err) throw err;
            throw new RuntimeException(t);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) { addListener(EventPriority.NORMAL, false, consumer); }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) { addListener(priority, false, consumer); }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        addListener(priority, receiveCancelled, eventTypeOf(consumer), consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(eventType == null ? Event.class : eventType, priority, receiveCancelled, eventType != null
            ? e -> ((Consumer<Event>) consumer).accept(e)
            : e -> {
                try {
                    ((Consumer<Event>) consumer).accept(e);
                } catch (ClassCastException cce) {
                    StackTraceElement[] st = cce.getStackTrace();
                    if (st.length > 0 && !st[0].getClassName().equals(EventBus.class.getName()) && !st[0].getClassName().contains("$$Lambda")) throw cce;
                }
            }, consumer));
    }

    private void add(Listener l) {
        listeners.add(l);
        List<Listener> sorted = new ArrayList<>(listeners);
        sorted.sort(Comparator.comparingInt(x -> x.priority().ordinal()));
        listeners.clear();
        listeners.addAll(sorted);
    }

    /**
     * The event type a listener takes, where its class tells it (a typed accept method, or a
     * serializable lambda); null for a plain lambda or method reference, whose type only shows
     * when it is handed an event: such a listener is offered every event, and one that its
     * lambda's own cast refuses is passed over.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Event> Class<T> eventTypeOf(Consumer<T> consumer) {
        Class<?> c = consumer.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals("accept") && m.getParameterCount() == 1 && m.getParameterTypes()[0] != Object.class && Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                return (Class<T>) m.getParameterTypes()[0];
        }
        try {
            Method wr = c.getDeclaredMethod("writeReplace");
            wr.setAccessible(true);
            SerializedLambda sl = (SerializedLambda) wr.invoke(consumer);
            String sig = sl.getInstantiatedMethodType();
            String first = sig.substring(sig.indexOf('(') + 2, sig.indexOf(';'));
            return (Class<T>) Class.forName(first.replace('/', '.'), false, c.getClassLoader());
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return null;
    }

    @Override
    public void unregister(Object target) { listeners.removeIf(l -> l.owner() == target); }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (!l.type().isInstance(event)) continue;
            if (event.isCancelable() && event.isCanceled() && !l.receiveCancelled()) continue;
            event.setPhase(l.priority());
            l.call().accept(event);
        }
        return event.isCancelable() && event.isCanceled();
    }

    /**
     * Does nothing here, and post never checks it; Forge's bus can be built shut down, dropping
     * every post until this is called.
     */
    @Override
    public void start() {}
}
