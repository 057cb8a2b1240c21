// Stand-in for Minecraft's TagKey: plain, written from this mod's calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A tag's name within one registry. */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    /** create */
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.m_135782_() + " / " + location + "]";
    }
    /** location (the record component under its SRG name) */
    public ResourceLocation f_203868_() { return location; }
    /** registry (the record component under its SRG name) */
    public ResourceKey<? extends Registry<T>> f_203867_() { return registry; }
}
