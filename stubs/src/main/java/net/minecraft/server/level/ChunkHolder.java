// Stand-in for Minecraft's ChunkHolder: a block change broadcast to the players that see the chunk; otherwise plain.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;

public class ChunkHolder {
    /** pos */
    final ChunkPos f_140009_;

    public ChunkHolder(ChunkPos pos) {
        this.f_140009_ = pos;
    }

    /** blockChanged: a block's new state is broadcast to the players that see the chunk */
    void blockChanged(List<ServerPlayer> players, Packet<?> packet) {
        broadcast(players, packet);
    }

    /** broadcast: hands a chunk change to the players that see the chunk (the mod's camouflage mixin hooks here). */
    private void broadcast(List<ServerPlayer> players, Packet<?> packet) {
        for (ServerPlayer player : players) player.f_8906_.m_9829_(packet);
    }

    public static class ChunkLoadingFailure {
    }
}
