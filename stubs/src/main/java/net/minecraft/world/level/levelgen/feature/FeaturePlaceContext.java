// Stand-in for Minecraft's FeaturePlaceContext: plain, written from this mod's calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class FeaturePlaceContext<FC extends FeatureConfiguration> {
    private final WorldGenLevel level;
    private final RandomSource random;
    private final BlockPos origin;
    private final FC config;

    public FeaturePlaceContext(WorldGenLevel level, RandomSource random, BlockPos origin, FC config) {
        this.level = level;
        this.random = random;
        this.origin = origin;
        this.config = config;
    }

    public FeaturePlaceContext(java.util.Optional<?> topFeature, WorldGenLevel level,
                               net.minecraft.world.level.chunk.ChunkGenerator chunkGenerator, RandomSource random,
                               BlockPos origin, FC config) {
        // Drops topFeature and chunkGenerator, which Minecraft's context keeps and returns from
        // its topFeature and chunkGenerator accessors.
        this(level, random, origin, config);
    }

    /** level */
    public WorldGenLevel m_159774_() {
        return level;
    }

    /** random */
    public RandomSource m_225041_() {
        return random;
    }

    /** origin */
    public BlockPos m_159777_() {
        return origin;
    }

    /** config */
    public FC m_159778_() {
        return config;
    }
}
