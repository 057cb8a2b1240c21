// Stand-in for Minecraft's ProtoChunk: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

public class ProtoChunk {
}
