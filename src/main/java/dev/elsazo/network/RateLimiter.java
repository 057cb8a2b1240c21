package dev.elsazo.network;

import java.util.HashMap;
import java.util.Map;

import dev.elsazo.core.TrackedCollections;
import net.minecraft.server.level.ServerPlayer;

/**
 * A shared per-player, per-key rate limiter for client-sent packets. Rejections are silent.
 */
public final class RateLimiter {

	/**
	 * One fixed window: the server second it covers and how many acquisitions it has counted.
	 */
	private record Window(long second, int count) {}


	private static final Map<String, Window> buckets = TrackedCollections.registerMap(new HashMap<>());


	private RateLimiter() {}

	/**
	 * True if the player may send {@code key} now, capped at {@code perSecond} within a fixed one-second
	 * window of server ticks.
	 */
	public static boolean tryAcquire(ServerPlayer player, String key, int perSecond) {
		// Twenty ticks make one window. Ticks 40 to 59 all map to second 2, so with perSecond 5
		// the sixth call in that span is refused.
		long second = player.f_8924_.m_129921_() / 20;
		// The player's UUID followed by the key, so each player is counted separately per key.
		String bucket = player.m_20148_() + key;
		Window window = buckets.get(bucket);
		if (window != null && window.second() == second) {
			if (window.count() >= perSecond) return false;
			buckets.put(bucket, new Window(second, window.count() + 1));
			return true;
		}
		// Bound the map by dropping stale windows once it grows large.
		if (buckets.size() > 4096) buckets.values().removeIf(w -> w.second() < second);
		buckets.put(bucket, new Window(second, 1));
		return true;
	}
}
