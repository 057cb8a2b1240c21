// Stand-in for Minecraft's Feature: plain, written from this mod's calls.
package net.minecraft.world.level.levelgen.feature;

public class Feature<T> {
}
