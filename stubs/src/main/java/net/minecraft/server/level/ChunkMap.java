// Stand-in for Minecraft's ChunkMap: plain, written from this mod's calls.
package net.minecraft.server.level;

public class ChunkMap {
}
