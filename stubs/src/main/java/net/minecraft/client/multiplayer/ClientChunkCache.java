// Stand-in for Minecraft's ClientChunkCache: plain, written from this mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache {
    /** getChunk(x, z, load): the stand-in client keeps no chunks, so none is loaded */
    public LevelChunk m_62227_(int x, int z, boolean load) {
        return null;
    }
}
