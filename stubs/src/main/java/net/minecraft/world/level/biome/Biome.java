// Stand-in for Minecraft's Biome: plain, written from this mod's calls.
package net.minecraft.world.level.biome;

public class Biome {
    private final BiomeGenerationSettings generationSettings = new BiomeGenerationSettings();

    /** getGenerationSettings */
    public BiomeGenerationSettings m_47536_() {
        return generationSettings;
    }
}
