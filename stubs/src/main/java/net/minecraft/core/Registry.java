// Stand-in for Minecraft's Registry: real behaviour, written from this mod's calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A data registry (damage types, biomes, dimensions...): names to values, filled by the host from data. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byName = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /** key */
    public ResourceKey<? extends Registry<T>> m_123023_() { return key; }

    /** register */
    @SuppressWarnings("unchecked")
    public Holder.Reference<T> register(ResourceLocation name, T value) {
        // Registration is never refused here and the value gets no numeric id, unlike Minecraft's
        // registries, which number entries in the order they are registered and throw once frozen.
        Holder.Reference<T> h = new Holder.Reference<>(ResourceKey.m_135785_((ResourceKey<Registry<T>>) (ResourceKey<?>) key, name), value);
        byName.put(name, h);
        return h;
    }

    /** get */
    public T m_123013_(ResourceLocation name) { Holder.Reference<T> h = byName.get(name); return h == null ? null : h.m_203334_(); }
    /** get(key) */
    public T m_6246_(ResourceKey<T> k) { return m_123013_(k.m_135782_()); }
    /** getOrThrow(key) */
    public T m_123013_(ResourceKey<T> key) { T value = m_6246_(key); if (value == null) throw new IllegalStateException("Missing key in " + this + ": " + key); return value; }
    /** containsKey */
    public boolean m_7804_(ResourceLocation name) { return byName.containsKey(name); }
    /** getKey */
    public ResourceLocation m_7981_(T value) {
        for (Map.Entry<ResourceLocation, Holder.Reference<T>> e : byName.entrySet()) if (e.getValue().m_203334_() == value) return e.getKey();
        return null;
    }
    /** getHolder */
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> k) { return Optional.ofNullable(byName.get(k.m_135782_())); }
    /** getHolderOrThrow */
    public Holder.Reference<T> m_246971_(ResourceKey<T> k) {
        Holder.Reference<T> h = byName.get(k.m_135782_());
        if (h == null) throw new IllegalStateException("Missing key in " + key + ": " + k);
        return h;
    }
    /** keySet */
    public java.util.Set<ResourceLocation> m_6566_() { return byName.keySet(); }
    @Override public java.util.Iterator<T> iterator() { return byName.values().stream().map(Holder.Reference::m_203334_).iterator(); }
    /** stream */
    public java.util.stream.Stream<T> m_123024_() { return java.util.stream.StreamSupport.stream(spliterator(), false); }
    /** getTags: each tag with its members; tags are loaded by the host; none here */
    public java.util.stream.Stream<com.mojang.datafixers.util.Pair<net.minecraft.tags.TagKey<T>, HolderSet.Named<T>>> m_203612_() { return java.util.stream.Stream.empty(); }
    /** asLookup */
    public Registry<T> m_255303_() { return this; }
}
