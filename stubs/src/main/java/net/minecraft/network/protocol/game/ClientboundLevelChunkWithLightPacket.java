// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

/** A whole chunk with its light, as sent to a client. */
public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final LevelChunk chunk;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light,
                                                @Nullable BitSet skyChanged, @Nullable BitSet blockChanged) {
        this.chunk = chunk;
    }

    /** The chunk sent, as the client reads it from the packet. */
    public LevelChunk chunk() {
        return chunk;
    }

}
