package dev.elsazo.mixin;

import dev.elsazo.core.ClaimCache;
import dev.elsazo.data.ZoneGeometry;
import dev.elsazo.data.ZoneState;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When a positional broadcast's point falls inside any claimed zone of its
 * dimension, the vanilla broadcast is cancelled and the packet is sent by hand to
 * the players in range (other than the excluded one) for whom no claim is found at
 * that point. Points outside every claim, or broadcasts while no claims exist, take
 * the vanilla path untouched.
 */
@Mixin(PlayerList.class)
public abstract class PlayerListCamoMixin {

    @Shadow
    @Final
    private List<ServerPlayer> f_11196_;

    @Inject(method = "broadcast", at = @At("HEAD"), cancellable = true)
    private void elsazo$camoBroadcast(@Nullable Player except, double x, double y, double z,
                                      double radius, ResourceKey<Level> dimension, Packet<?> packet,
                                      CallbackInfo ci) {
        if (!ClaimCache.hasClaims()) {
            return;
        }
        // Is the broadcast point inside any claim of this dimension?
        boolean nearAnyClaim = false;
        // Scanning continues after a match. A single containing claim is enough for the broadcast
        // to be taken over.
        for (ZoneState claim : ClaimCache.getClaims(dimension)) {
            nearAnyClaim |= ZoneGeometry.isInRangeAt(claim.pos, claim.zoneSize, x, z);
        }
        if (!nearAnyClaim) {
            return;
        }

        // Vanilla is cancelled only when a claim contains the point, so from here on every
        // recipient is chosen below.
        ci.cancel();
        for (ServerPlayer other : f_11196_) {
            // The excluded player and players in other dimensions never receive the packet,
            // however close they are.
            if (other == except || other.m_9236_().m_46472_() != dimension) {
                continue;
            }
            double dx = x - other.m_20185_();
            double dy = y - other.m_20186_();
            double dz = z - other.m_20189_();
            // Strictly inside the sphere: with radius 16, a player 15.9 away gets the packet and
            // one exactly 16 away does not. The claim lookup uses only x and z, so height does not
            // affect hiding.
            if (dx * dx + dy * dy + dz * dz < radius * radius
                    && ClaimCache.findClaimAt(other, dimension, x, z) == null) {
                other.f_8906_.m_9829_(packet);
            }
        }
    }
}
