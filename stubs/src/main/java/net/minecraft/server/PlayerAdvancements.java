// Stand-in for Minecraft's PlayerAdvancements: plain, written from this mod's calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A player's awarded advancement criteria. */
public class PlayerAdvancements {
    private final Map<net.minecraft.resources.ResourceLocation, Set<String>> done = new HashMap<>();

    /** award: true when the criterion was new */
    public boolean m_135988_(net.minecraft.advancements.Advancement advancement, String criterion) {
        return done.computeIfAbsent(advancement.m_138327_(), k -> new HashSet<>()).add(criterion);
    }

    /** Whether a criterion of an advancement was awarded. */
    public boolean has(net.minecraft.resources.ResourceLocation advancement, String criterion) {
        Set<String> s = done.get(advancement);
        return s != null && s.contains(criterion);
    }
}
