// Stand-in for Minecraft's PlacedFeature: plain, written from this mod's calls.
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {
}
