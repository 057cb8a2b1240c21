// Stand-in for Minecraft's IdMapper: real behaviour, written from this mod's calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Numbers values in the order they are added. */
public class IdMapper<T> implements IdMap<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    /** add: gives the value the next id, unless it has one */
    public synchronized int m_122667_(T value) {
        Integer id = ids.get(value);
        if (id != null) {
            return id;
        }
        ids.put(value, byId.size());
        byId.add(value);
        return byId.size() - 1;
    }

    @Override
    public synchronized int m_7447_(T value) {
        return ids.getOrDefault(value, -1);
    }

    @Override
    public synchronized T m_7942_(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    @Override
    public synchronized int m_13562_() {
        return byId.size();
    }

    @Override
    public Iterator<T> iterator() {
        return List.copyOf(byId).iterator();
    }
}
