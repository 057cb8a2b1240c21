// Stand-in for Minecraft's LightChunkGetter: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

public class LightChunkGetter {
}
