// Stand-in for Minecraft's ChunkStatus: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
}
