package dev.elsazo.core;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Static maps and collections registered here are cleared when the server
 * stops, so no state of one world carries over into the next.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class TrackedCollections {

	private TrackedCollections() {}

	/**
	 * Copy-on-write, so registering from a static initializer while onStopped is clearing does not
	 * disturb the loop.
	 */
	private static final List<Object> TRACKED = new CopyOnWriteArrayList<>();

	/**
	 * Returns the map that was passed in, so a static field can register and assign it in one
	 * step.
	 */
	public static <M extends Map<?, ?>> M registerMap(M map) {
		TRACKED.add(map);
		return map;
	}

	public static <C extends Collection<?>> C registerCollection(C collection) {
		TRACKED.add(collection);
		return collection;
	}

	public static int trackedCount() {
		return TRACKED.size();
	}

	@SubscribeEvent
	public static void onStopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
		// Only the contents are cleared. The collections stay registered for the next server.
		for (Object tracked : TRACKED) {
			if (tracked instanceof Map<?, ?> map) map.clear();
			else if (tracked instanceof Collection<?> collection) collection.clear();
		}
	}
}
