// Stand-in for Minecraft's Biomes: plain, written from this mod's calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biomes {
    /** a mountain biome (grove) */
    public static final ResourceKey<Biome> f_186754_ = register("grove");
    /** a mountain biome (jagged peaks) */
    public static final ResourceKey<Biome> f_186758_ = register("jagged_peaks");
    /** a mountain biome (frozen peaks) */
    public static final ResourceKey<Biome> f_186759_ = register("frozen_peaks");
    /** a mountain biome (stony peaks) */
    public static final ResourceKey<Biome> f_186765_ = register("stony_peaks");

    private static ResourceKey<Biome> register(String name) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(name));
    }
}
