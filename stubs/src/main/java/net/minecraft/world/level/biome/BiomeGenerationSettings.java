// Stand-in for Minecraft's BiomeGenerationSettings: plain, written from this mod's calls.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeGenerationSettings {
    private final List<HolderSet<PlacedFeature>> features = new ArrayList<>();

    /** features: one holder set per generation step */
    public List<HolderSet<PlacedFeature>> m_47818_() {
        return features;
    }
}
