// Stand-in for Minecraft's FluidTags: plain, written from this mod's calls.
package net.minecraft.tags;

public class FluidTags {
}
