// Stand-in for Minecraft's NoneFeatureConfiguration: plain, written from this mod's calls.
package net.minecraft.world.level.levelgen.feature.configurations;

public class NoneFeatureConfiguration {
}
