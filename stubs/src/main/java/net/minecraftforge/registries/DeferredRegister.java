// Stand-in for Forge's DeferredRegister: real behaviour, written from this mod's calls.
package net.minecraftforge.registries;

import java.util.*;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Entries named now, made and put into their registry when its RegisterEvent fires on the mod bus. */
public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean seenRegisterEvent;

    private DeferredRegister(IForgeRegistry<T> registry, String modid) { this.registry = registry; this.modid = modid; }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) { return new DeferredRegister<>(registry, modid); }

    @SuppressWarnings("unchecked")
    public static <B> DeferredRegister<B> create(ResourceKey<? extends net.minecraft.core.Registry<B>> key, String modid) {
        // This throws when the key is not the key of a registry in ForgeRegistries.ALL, while
        // Forge's create accepts any registry key and only looks the registry up when its event
        // fires.
        for (IForgeRegistry<?> r : ForgeRegistries.ALL) if (r.getRegistryKey().equals(key)) return new DeferredRegister<>((IForgeRegistry<B>) r, modid);
        throw new IllegalArgumentException("No registry for " + key + " in the stand-in");
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        if (seenRegisterEvent) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        Objects.requireNonNull(name);
        Objects.requireNonNull(sup);
        ResourceLocation key = new ResourceLocation(modid, name);
        RegistryObject<I> ret = RegistryObject.create(key, registry);
        if (entries.putIfAbsent((RegistryObject<T>) ret, sup) != null) throw new IllegalArgumentException("Duplicate registration " + name);
        return ret;
    }

    /** Adds the listener that puts the entries in when their registry's event fires. */
    public void register(net.minecraftforge.eventbus.api.IEventBus bus) {
        // Only RegisterEvent is listened for here, while Forge's DeferredRegister also listens for
        // NewRegistryEvent.
        bus.addListener(net.minecraftforge.eventbus.api.EventPriority.NORMAL, false, RegisterEvent.class, this::addEntries);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registry.getRegistryKey())) return;
        seenRegisterEvent = true;
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> e : entries.entrySet()) {
            T value = e.getValue().get();
            registry.register(e.getKey().getId(), value);
            e.getKey().bind(value);
        }
    }

    public Collection<RegistryObject<T>> getEntries() { return Collections.unmodifiableSet(entries.keySet()); }

    public ResourceKey<? extends net.minecraft.core.Registry<T>> getRegistryKey() { return registry.getRegistryKey(); }

    public ResourceLocation getRegistryName() { return registry.getRegistryName(); }

    public String getNamespace() { return modid; }
}
