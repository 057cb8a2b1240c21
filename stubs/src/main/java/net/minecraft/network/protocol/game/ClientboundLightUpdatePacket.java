// Stand-in for Minecraft's ClientboundLightUpdatePacket: plain, written from this mod's calls.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

/** A chunk's light, as sent to a client. */
public class ClientboundLightUpdatePacket implements Packet<ClientGamePacketListener> {
    private final ChunkPos pos;

    public ClientboundLightUpdatePacket(ChunkPos pos, LevelLightEngine light,
                                        @Nullable BitSet skyChanged, @Nullable BitSet blockChanged) {
        this.pos = pos;
    }

}
