// Stand-in for Forge's RegisterEvent: plain, written from this mod's calls.
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Fired on the mod bus once per registry; its listeners put their entries in. */
public class RegisterEvent extends net.minecraftforge.eventbus.api.Event {
    private final IForgeRegistry<?> registry;

    public RegisterEvent(IForgeRegistry<?> registry) { this.registry = registry; }

    public ResourceKey<? extends net.minecraft.core.Registry<?>> getRegistryKey() { return registry.getRegistryKey(); }

    @SuppressWarnings("unchecked")
    public <T> IForgeRegistry<T> getForgeRegistry() { return (IForgeRegistry<T>) registry; }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends net.minecraft.core.Registry<T>> key, ResourceLocation name, Supplier<T> value) {
        if (registry.getRegistryKey().equals(key)) ((IForgeRegistry<T>) registry).register(name, value.get());
    }
}
