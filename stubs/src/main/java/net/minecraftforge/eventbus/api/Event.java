// Stand-in for Forge's Event: plain, written from this mod's calls.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;
    private Result result = Result.DEFAULT;
    private EventPriority phase;

    public Event() {}

    private static boolean marked(Class<?> c, Class<? extends java.lang.annotation.Annotation> a) {
        for (; c != null && c != Event.class; c = c.getSuperclass()) if (c.isAnnotationPresent(a)) return true;
        return false;
    }

    /** Whether this event can be cancelled: its class (or a superclass) is marked {@link Cancelable}. */
    public boolean isCancelable() { return marked(getClass(), Cancelable.class); }

    public boolean isCanceled() { return canceled; }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) throw new UnsupportedOperationException("Attempted to call Event#setCanceled() on a non-cancelable event of type: " + getClass().getCanonicalName());
        canceled = cancel;
    }

    /** Whether this event carries a result: its class (or a superclass) is marked {@link HasResult}. */
    public boolean hasResult() { return marked(getClass(), HasResult.class); }

    public Result getResult() { return result; }

    public void setResult(Result value) { result = value; }

    public EventPriority getPhase() { return phase; }

    public void setPhase(EventPriority value) { phase = value; }

    public enum Result {
        DENY, DEFAULT, ALLOW;
    }
}
