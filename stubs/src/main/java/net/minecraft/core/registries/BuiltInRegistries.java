// Stand-in for Minecraft's BuiltInRegistries: plain, written from this mod's calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;

/** The built-in registries, as views of Forge's registries. */
public class BuiltInRegistries {
    /** BLOCK */
    public static final Registry<net.minecraft.world.level.block.Block> f_256975_ = view(net.minecraftforge.registries.ForgeRegistries.BLOCKS);
    /** ITEM */
    public static final Registry<net.minecraft.world.item.Item> f_257033_ = view(net.minecraftforge.registries.ForgeRegistries.ITEMS);

    private static <T> Registry<T> view(IForgeRegistry<T> forge) {
        // register is not overridden, so a value registered through this view goes into its own
        // map, which these lookups never read; Minecraft then finds it.
        return new Registry<T>(forge.getRegistryKey()) {
            @Override public T m_123013_(ResourceLocation name) { return forge.getValue(name); }
            @Override public boolean m_7804_(ResourceLocation name) { return forge.containsKey(name); }
            @Override public ResourceLocation m_7981_(T value) { return forge.getKey(value); }
            @Override public java.util.Set<ResourceLocation> m_6566_() { return forge.getKeys(); }
            @Override public java.util.Iterator<T> iterator() { return forge.getValues().iterator(); }
            @Override @SuppressWarnings("unchecked") public java.util.Optional<net.minecraft.core.Holder.Reference<T>> m_203636_(ResourceKey<T> k) { return forge.getHolder(k).map(h -> (net.minecraft.core.Holder.Reference<T>) h); }
            @Override public net.minecraft.core.Holder.Reference<T> m_246971_(ResourceKey<T> k) { return m_203636_(k).orElseThrow(() -> new IllegalStateException("Missing key in " + forge.getRegistryName() + ": " + k)); }
        };
    }
}
