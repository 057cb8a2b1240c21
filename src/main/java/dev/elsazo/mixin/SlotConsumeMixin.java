/*
 * Decides whether a stack may enter the transmutation consume slot. On the server
 * LearnHelper.canLearn for the inventory's player decides; on the client the provider's knowledge
 * decides unless ProjectEState.enabled is set. A refusal returns false at the head; otherwise the
 * slot's own check runs.
 */
package dev.elsazo.mixin;

import dev.elsazo.projecte.LearnHelper;
import dev.elsazo.projecte.ProjectEState;

import moze_intel.projecte.gameObjs.container.inventory.TransmutationInventory;
import moze_intel.projecte.gameObjs.container.slots.transmutation.SlotConsume;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Mirrors TransmutationContainerMixin's learn gate for the
 *  transmutation consume slot. */
@Mixin(value = SlotConsume.class, remap = false)
public abstract class SlotConsumeMixin {

    @Shadow
    @Final
    private TransmutationInventory inv;

    /**
     * Both names are listed because the mixin is not remapped, so either spelling of the method
     * can match.
     */
    @Inject(method = {"mayPlace", "m_5857_"}, at = @At("HEAD"), cancellable = true)
    private void elsazo$gateConsume(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        if (inv.player instanceof ServerPlayer sp) {
            if (!LearnHelper.canLearn(sp, stack)) {
                cir.setReturnValue(false);
            }
            // The server result is final: the client knowledge test below never runs for a server
            // player.
            return;
        }
        // Client side: unless ProjectEState.enabled is set, only items the
        // provider already knows may be placed.
        if (!ProjectEState.enabled && !stack.m_41619_()
                && !inv.provider.hasKnowledge(stack)) {
            cir.setReturnValue(false);
        }
    }
}
