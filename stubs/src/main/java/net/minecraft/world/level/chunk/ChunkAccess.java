// Stand-in for Minecraft's ChunkAccess: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

public class ChunkAccess {
}
