package dev.elsazo.mixin;

import dev.elsazo.client.guild.GuildClientHandler;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Colours a guild ally's outline on the client; GlowTargetMixin forces the glow,
 * this only swaps which team colour is read.
 */
@Mixin(Entity.class)
public abstract class GuildGlowColorMixin {

    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true)
    private void elsazo$guildColour(CallbackInfoReturnable<Integer> cir) {
        Entity self = (Entity) (Object) this;
        // The vanilla colour is kept when the entity has no level or the level check fails.
        if (self.m_9236_() == null || !self.m_9236_().m_5776_()) {
            return;
        }
        // A negative rank means no ally colour. Zero and above is returned directly as the team
        // colour.
        int rank = GuildClientHandler.getAllyRank(self);
        if (rank >= 0) {
            cir.setReturnValue(rank);
        }
    }
}
