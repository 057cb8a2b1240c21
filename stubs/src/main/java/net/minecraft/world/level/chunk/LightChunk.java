// Stand-in for Minecraft's LightChunk: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

/** A chunk the light engine can read. */
public interface LightChunk {
}
