// Stand-in for Minecraft's LevelChunkTicks: plain, written from this mod's calls.
package net.minecraft.world.ticks;

public class LevelChunkTicks {
}
