// Stand-in for Forge's ForgeRegistry: real behaviour, written from this mod's calls.
package net.minecraftforge.registries;

import java.util.*;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry: names to values and back, in registration order. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<net.minecraft.core.Registry<V>> key;
    private final Map<ResourceLocation, V> byName = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<V>> holders = new HashMap<>();

    /** The name whose value an unknown name gives (air for blocks and items), or null. */
    private final ResourceLocation defaultKey;

    public ForgeRegistry(ResourceKey<net.minecraft.core.Registry<V>> key) { this(key, null); }
    public ForgeRegistry(ResourceKey<net.minecraft.core.Registry<V>> key, ResourceLocation defaultKey) { this.key = key; this.defaultKey = defaultKey; }

    @Override public ResourceKey<net.minecraft.core.Registry<V>> getRegistryKey() { return key; }
    @Override public ResourceLocation getRegistryName() { return key.m_135782_(); }

    /**
     * This registry is never locked and takes entries at any time, while Forge's throws on entries
     * added after registration has ended.
     */
    @Override public synchronized void register(ResourceLocation name, V value) {
        Objects.requireNonNull(value, "Can not register a null value");
        V old = byName.get(name);
        if (old != null && old != value) throw new IllegalStateException("Duplicate registration " + name + " in " + getRegistryName());
        byName.put(name, value);
        byValue.put(value, name);
        holders.put(name, new Holder.Reference<>(ResourceKey.m_135785_(key, name), value));
        if (value instanceof net.minecraft.world.item.BlockItem bi) net.minecraft.world.item.Item.f_41373_.put(bi.m_40614_(), bi);
    }

    /**
     * A name with no namespace gets the minecraft namespace here, while Forge prefixes it with the
     * namespace of the mod that is loading.
     */
    @Override public void register(String name, V value) { register(new ResourceLocation(name), value); }
    @Override public boolean containsKey(ResourceLocation name) { return byName.containsKey(name); }
    @Override public boolean containsValue(V value) { return byValue.containsKey(value); }
    @Override public boolean isEmpty() { return byName.isEmpty(); }
    @Override public V getValue(ResourceLocation name) {
        V value = name == null ? null : byName.get(name);
        return value == null && defaultKey != null ? byName.get(defaultKey) : value;
    }
    @Override public ResourceLocation getKey(V value) { return value == null ? null : byValue.get(value); }
    @Override public Optional<ResourceKey<V>> getResourceKey(V value) { return Optional.ofNullable(getKey(value)).map(n -> ResourceKey.m_135785_(key, n)); }
    @Override public Set<ResourceLocation> getKeys() { return Collections.unmodifiableSet(byName.keySet()); }
    @Override public Collection<V> getValues() { return Collections.unmodifiableCollection(byName.values()); }
    @Override public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> out = new LinkedHashSet<>();
        byName.forEach((n, v) -> out.add(Map.entry(ResourceKey.m_135785_(key, n), v)));
        return out;
    }
    @Override public Optional<Holder<V>> getHolder(ResourceKey<V> k) { return getHolder(k.m_135782_()); }
    @Override public Optional<Holder<V>> getHolder(ResourceLocation location) { return Optional.ofNullable(holders.get(location)); }
    @Override public Optional<Holder<V>> getHolder(V value) { ResourceLocation n = getKey(value); return n == null ? Optional.empty() : getHolder(n); }
    @Override public Iterator<V> iterator() { return getValues().iterator(); }
    @Override public String toString() { return "Registry[" + getRegistryName() + "]"; }
}
