/*
 * Inspects each packet at the head of the listener's send while ClaimCache reports claims, looking
 * only at block updates and block entity data for this listener's player. Both are located by the
 * centre of their block column and matched through ClaimCache.findClaimAt. A found claim turns a
 * block update into a disguised copy and cancels block entity data, while every other packet goes
 * out as sent.
 */
package dev.elsazo.mixin;

import dev.elsazo.core.ClaimCache;
import dev.elsazo.core.camo.ChunkDisguiser;
import dev.elsazo.data.ZoneState;

import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Last check on packets sent to a player while claims exist: a block update whose
 * position falls in a claim found for this player is replaced by one carrying the
 * disguised state (when it differs), and block entity data at such a position is
 * dropped.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerCamoMixin {

    @Shadow
    public ServerPlayer f_9743_;

    @Shadow
    public abstract void m_243119_(Packet<?> packet, @Nullable PacketSendListener callback);

    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketSendListener;)V", at = @At("HEAD"), cancellable = true)
    private void elsazo$camoLastStop(Packet<?> packet, @Nullable PacketSendListener callback, CallbackInfo ci) {
        if (!ClaimCache.hasClaims() || f_9743_ == null) {
            return;
        }
        if (packet instanceof ClientboundBlockUpdatePacket bup) {
            net.minecraft.resources.ResourceKey<Level> dim = f_9743_.m_9236_().m_46472_();
            // The +0.5 offsets test the column centre, so block x 10, z -3 is checked at 10.5,
            // -2.5; height plays no part.
            ZoneState claim = ClaimCache.findClaimAt(f_9743_, dim, bup.m_131749_().m_123341_() + 0.5,
                    bup.m_131749_().m_123343_() + 0.5);
            if (claim == null) {
                return;
            }
            // ChunkDisguiser picks what this player should see from the real state carried in the
            // packet.
            BlockState disguised = ChunkDisguiser.shownBlockState(f_9743_.m_284548_(), claim, bup.m_131749_(), bup.m_131746_());
            // The same state object means nothing is hidden at that position, so the original
            // packet continues.
            if (disguised != bup.m_131746_()) {
                ci.cancel();
                // The copy goes through this same send with the original callback, so it passes
                // this hook again.
                m_243119_(new ClientboundBlockUpdatePacket(bup.m_131749_(), disguised), callback);
            }
        } else if (packet instanceof ClientboundBlockEntityDataPacket bed) {
            net.minecraft.resources.ResourceKey<Level> dim = f_9743_.m_9236_().m_46472_();
            ZoneState claim = ClaimCache.findClaimAt(f_9743_, dim, bed.m_131704_().m_123341_() + 0.5,
                    bed.m_131704_().m_123343_() + 0.5);
            if (claim != null) {
                // No replacement is sent for dropped data, and the callback is not passed on.
                ci.cancel();
            }
        }
    }
}
