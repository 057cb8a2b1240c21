/*
 * On the client, the glow query for an entity is answered true at its head when UltimaEvents
 * reports the entity targeted or GuildClientHandler reports it as an ally in sight; in every other
 * case the vanilla answer stands.
 */
package dev.elsazo.mixin;

import dev.elsazo.client.guild.GuildClientHandler;
import dev.elsazo.client.ultima.UltimaEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forces the outline for targeted entities and guild allies, client-side only.
 */
@Mixin(Minecraft.class)
public abstract class GlowTargetMixin {

    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void elsazo$lockOnGlow(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (UltimaEvents.isTargeted(entity)) {
            cir.setReturnValue(true);
            // Once the target check has forced the glow, the ally lookup is skipped.
            return;
        }
        // Guild allies get the same outline.
        if (GuildClientHandler.isAllyInSight(entity)) {
            cir.setReturnValue(true);
        }
    }
}
