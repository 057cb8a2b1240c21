// Stand-in for Minecraft's RandomSource: plain, written from this mod's calls.
package net.minecraft.util;

public class RandomSource {
}
