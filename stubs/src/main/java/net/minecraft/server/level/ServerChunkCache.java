// Stand-in for Minecraft's ServerChunkCache: plain, written from this mod's calls.
package net.minecraft.server.level;

public class ServerChunkCache {
}
