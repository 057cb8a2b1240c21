package dev.elsazo.mixin;

import dev.elsazo.core.camo.ChunkDisguiser;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Camouflage interception for packets a chunk broadcasts to the players watching
 * it: the broadcast is cancelled when the disguiser has handled it itself.
 */
@Mixin(ChunkHolder.class)
public abstract class ChunkHolderCamoMixin {

    @Shadow
    @Final
    ChunkPos f_140009_;

    /**
     * Runs before any player receives the packet. When filterChunkChange returns true the
     * disguiser has handled it itself, so cancelling stops a second, undisguised send to the same
     * players.
     */
    @Inject(method = "broadcast", at = @At("HEAD"), cancellable = true)
    private void elsazo$camoBroadcast(List<ServerPlayer> players, Packet<?> packet, CallbackInfo ci) {
        if (ChunkDisguiser.filterChunkChange(f_140009_, players, packet)) {
            ci.cancel();
        }
    }
}
