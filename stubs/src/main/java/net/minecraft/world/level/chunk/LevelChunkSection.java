// Stand-in for Minecraft's LevelChunkSection: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
