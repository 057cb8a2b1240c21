// Stand-in for Minecraft's FeaturePlaceContext: plain, written from this mod's calls.
package net.minecraft.world.level.levelgen.feature;

public class FeaturePlaceContext<T> {
}
