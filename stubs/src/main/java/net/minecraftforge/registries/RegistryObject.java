// Stand-in for Forge's RegistryObject: real behaviour, written from this mod's calls.
package net.minecraftforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A name in a registry whose value is looked up once the registry event has put it there. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final IForgeRegistry<?> registry;
    private T value;

    RegistryObject(ResourceLocation name, IForgeRegistry<?> registry) { this.name = name; this.registry = registry; }

    /** of: the entry of that name in a registry */
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) { return new RegistryObject<>(name, registry); }

    @SuppressWarnings("unchecked")
    private T lookup() {
        if (value == null && registry != null && registry.containsKey(name)) value = (T) registry.getValue(name);
        return value;
    }

    /** Called by DeferredRegister when the registry event puts this entry in. */
    void bind(T v) { this.value = v; }

    @Override
    public T get() {
        T v = lookup();
        if (v == null) throw new NullPointerException("Registry Object not present: " + name);
        return v;
    }

    public ResourceLocation getId() { return name; }

    @SuppressWarnings("unchecked")
    public ResourceKey<T> getKey() { return registry == null ? null : ResourceKey.m_135785_((ResourceKey<net.minecraft.core.Registry<T>>) (ResourceKey<?>) registry.getRegistryKey(), name); }

    public boolean isPresent() { return lookup() != null; }

    public Optional<T> getOptional() { return Optional.ofNullable(lookup()); }

    public void ifPresent(java.util.function.Consumer<? super T> consumer) { if (isPresent()) consumer.accept(get()); }

    public T orElse(T other) { return isPresent() ? get() : other; }

    @SuppressWarnings("unchecked")
    public Optional<net.minecraft.core.Holder<T>> getHolder() {
        return registry == null ? Optional.empty() : ((IForgeRegistry<T>) registry).getHolder(name);
    }

    @Override public boolean equals(Object o) { return o instanceof RegistryObject<?> r && r.name.equals(name) && r.registry == registry; }
    @Override public int hashCode() { return name.hashCode(); }
    @Override public String toString() { return "RegistryObject{" + name + "}"; }
}
