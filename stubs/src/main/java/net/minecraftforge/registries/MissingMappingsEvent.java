// Stand-in for Forge's MissingMappingsEvent: plain, written from this mod's calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Fired with the saved ids that no registry entry answers to any more. */
public class MissingMappingsEvent extends Event {
    private final List<Mapping<?>> mappings;

    public MissingMappingsEvent(List<Mapping<?>> mappings) { this.mappings = mappings; }

    /** The missing ids of one registry within one namespace. */
    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends net.minecraft.core.Registry<T>> registry, String namespace) {
        List<Mapping<T>> out = new ArrayList<>();
        for (Mapping<?> m : mappings) {
            if (m.registry.equals(registry) && m.key.m_135827_().equals(namespace)) out.add((Mapping<T>) m);
        }
        return out;
    }

    public static class Mapping<T> {
        private final ResourceKey<? extends net.minecraft.core.Registry<T>> registry;
        private final ResourceLocation key;
        private boolean ignored;

        public Mapping(ResourceKey<? extends net.minecraft.core.Registry<T>> registry, ResourceLocation key) {
            this.registry = registry;
            this.key = key;
        }

        public ResourceLocation getKey() { return key; }

        /** The id is dropped from the world without a warning. */
        public void ignore() { ignored = true; }
    }
}
