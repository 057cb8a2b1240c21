// Stand-in for Minecraft's ChunkPos: plain, written from this mod's calls.
package net.minecraft.world.level;

public class ChunkPos {
}
