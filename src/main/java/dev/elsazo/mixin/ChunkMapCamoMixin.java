package dev.elsazo.mixin;

import dev.elsazo.core.camo.ChunkDisguiser;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Camouflage interception for the chunks a player is sent as they come into view: where
 * zones hide the chunk from that player, its disguised packet goes out instead of the real one.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapCamoMixin {

    /**
     * Sends the one packet trackChunk would have sent (the real chunk) or the disguise in its place,
     * never both. The disguiser's own resends go straight to the connection, so they don't pass here.
     */
    @Redirect(method = "playerLoadedChunk",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerPlayer;trackChunk(Lnet/minecraft/world/level/ChunkPos;Lnet/minecraft/network/protocol/Packet;)V"))
    private void elsazo$camoChunk(ServerPlayer player, ChunkPos pos, Packet<?> real) {
        Packet<?> disguised = ChunkDisguiser.disguisedChunkPacket(player, player.m_284548_(), pos);
        player.f_8906_.m_9829_(disguised != null ? disguised : real);
    }
}
