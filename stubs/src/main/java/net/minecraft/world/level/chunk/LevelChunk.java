// Stand-in for Minecraft's LevelChunk: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
