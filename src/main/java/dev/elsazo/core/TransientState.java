/*
 * Keeps a static list of maps and collections passed to track and empties each one when Forge
 * fires the server-stopped event. The objects stay registered, so the same instances are reused,
 * empty, by the next server run.
 */
package dev.elsazo.core;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Clears tracked in-memory runtime maps and collections when the server stops,
 * so nothing carries over into the next world.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class TransientState {

    /**
     * Iteration in onStopped works on a snapshot of this list, even if track is called at the same
     * time.
     */
    private static final List<Object> TRACKED = new CopyOnWriteArrayList<>();

    private TransientState() {}

    /**
     * Returns its argument so a static field can be created and registered in one expression, as
     * ZoneWatch does with its watcher set.
     */
    public static <M extends Map<?, ?>> M track(M map) { TRACKED.add(map); return map; }

    public static <C extends Collection<?>> C track(C collection) { TRACKED.add(collection); return collection; }

    public static int trackedCount() { return TRACKED.size(); }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        for (Object o : TRACKED) {
            // Maps are tested first, so an object that is both a Map and a Collection is cleared
            // through the map branch.
            if (o instanceof Map<?, ?> m) {
                m.clear();
            } else if (o instanceof Collection<?> c) {
                c.clear();
            }
        }
    }
}
