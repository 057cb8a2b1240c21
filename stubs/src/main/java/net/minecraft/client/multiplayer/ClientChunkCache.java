// Stand-in for Minecraft's ClientChunkCache: the chunks the server sent, kept by place (the host hands them over as the packets arrive).
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache {
    /** The chunks received, by place. */
    public final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();

    /** getChunk(x, z, load): the chunk received there, or null */
    public LevelChunk m_62227_(int x, int z, boolean load) {
        return chunks.get(new ChunkPos(x, z));
    }
}
