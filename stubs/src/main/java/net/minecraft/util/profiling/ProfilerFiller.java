// Stand-in for Minecraft's ProfilerFiller: plain, written from this mod's calls.
package net.minecraft.util.profiling;

public class ProfilerFiller {
}
