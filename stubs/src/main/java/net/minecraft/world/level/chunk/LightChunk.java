// Stand-in for Minecraft's LightChunk: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

public class LightChunk {
}
