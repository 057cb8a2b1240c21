// Stand-in for Minecraft's FeatureConfiguration: plain, written from this mod's calls.
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {
}
