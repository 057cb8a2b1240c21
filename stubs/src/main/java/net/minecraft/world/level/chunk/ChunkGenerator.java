// Stand-in for Minecraft's ChunkGenerator: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
}
