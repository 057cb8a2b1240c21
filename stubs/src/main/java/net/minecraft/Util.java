// Stand-in for Minecraft's Util: plain, written from this mod's calls.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class Util {
    private static ExecutorService background;

    /** memoize */
    public static <T, R> Function<T, R> m_143827_(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return key -> cache.computeIfAbsent(key, function);
    }

    /** backgroundExecutor */
    public static synchronized ExecutorService m_183991_() {
        if (background == null) {
            // This stub uses an unbounded cached pool, while Minecraft's is a fork-join pool sized
            // by processor count.
            background = Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "Worker-Main");
                thread.setDaemon(true);
                return thread;
            });
        }
        return background;
    }
}
