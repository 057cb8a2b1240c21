/*
 * Blocks or rewrites what the transmutation table puts into an output slot, on the server only.
 * Before the original output write runs, it asks ZoneManager whether the player's UUID may receive
 * the stack. A refused stack empties the slot and cancels the write. An allowed stack that
 * InventoryUtil.normalizeStack changes is written again in its normalized form.
 */
package dev.elsazo.mixin;

import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.projecte.InventoryUtil;

import moze_intel.projecte.gameObjs.container.inventory.TransmutationInventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TransmutationInventory.class, remap = false)
public abstract class TransmutationInventoryMixin {

    @Shadow @Final public Player player;
    @Shadow @Final public IItemHandlerModifiable outputs;

    @Inject(method = "writeIntoOutputSlot", at = @At("HEAD"), cancellable = true)
    private void elsazo$gateOutput(int slot, ItemStack stack, CallbackInfo ci) {
        // Only ServerPlayer instances are checked, and the pattern variable shadows the field with
        // that type. Stacks for which m_41619_ is true pass through untouched.
        if (!(player instanceof ServerPlayer player) || stack.m_41619_()) {
            return;
        }
        var claim = ZoneManager.get(player.f_8924_)
                .isAllowed(PlayerIdentity.getPlayerUuid(player), stack);
        // A refused stack leaves ItemStack.f_41583_ in the slot, and the cancel stops the original
        // write from placing the stack anyway.
        if (!claim) {
            outputs.setStackInSlot(slot, ItemStack.f_41583_);
            ci.cancel();
            return;
        }
        // Replace the output with its normalized form if it differs
        ItemStack normalized = InventoryUtil.normalizeStack(stack);
        // When m_41728_ reports a difference, the normalized stack is written through the same
        // target method, so it passes through this injection again. The cancel then drops the
        // write of the unnormalized stack.
        if (!ItemStack.m_41728_(normalized, stack)) {
            ((TransmutationInventory) (Object) this).writeIntoOutputSlot(slot, normalized);
            ci.cancel();
        }
    }
}
