package dev.elsazo.mixin;

import dev.elsazo.core.ClaimCache;
import dev.elsazo.data.ZoneState;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Person-camouflage entity interception: an entity is not sent to a player while
 * the entity's position falls in a claim found for that player.
 */
@Mixin(Entity.class)
public abstract class EntityCamoMixin {

    /**
     * Returning false hides this entity from this one player only. Every other viewer still gets
     * the vanilla decision.
     */
    @Inject(method = "broadcastToPlayer", at = @At("HEAD"), cancellable = true)
    private void elsazo$camoHide(ServerPlayer player, CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        // A player is never hidden from itself, and while no claims exist the claim lookup is
        // skipped entirely.
        if (self == player || !ClaimCache.hasClaims()) {
            return;
        }
        ZoneState claim = ClaimCache.findClaimAt(player, self.m_9236_().m_46472_(),
                self.m_20185_(), self.m_20189_());
        if (claim != null) {
            cir.setReturnValue(false);
        }
    }
}
