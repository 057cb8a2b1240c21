package dev.elsazo.mixin;

import dev.elsazo.projecte.InventoryUtil;
import dev.elsazo.projecte.LearnHelper;
import dev.elsazo.projecte.ProjectEState;

import moze_intel.projecte.api.capabilities.PECapabilities;
import moze_intel.projecte.gameObjs.container.TransmutationContainer;
import moze_intel.projecte.gameObjs.container.inventory.TransmutationInventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Learn gate for the transmutation container: shift-clicks from slots above 26
 * are refused for items the player may not learn, and SWAP clicks on slots 11-26
 * are handled by InventoryUtil instead of the container's own dispatch.
 */
@Mixin(value = TransmutationContainer.class, remap = false)
public abstract class TransmutationContainerMixin {

    @Shadow
    @Final
    public TransmutationInventory transmutationInventory;

    /**
     * Returning ItemStack.f_41583_ ends the quick move with nothing moved.
     */
    @Inject(method = {"quickMoveStack", "m_7648_"}, at = @At("HEAD"), cancellable = true)
    private void elsazo$gateQuickMove(Player player, int slotIndex, CallbackInfoReturnable<ItemStack> cir) {
        // Slots 0-26 are never gated.
        if (slotIndex <= 26) {
            return;
        }
        AbstractContainerMenu self = (AbstractContainerMenu) (Object) this;
        // Out-of-range indices are left to the container's own handling instead of being read
        // here.
        if (slotIndex >= self.f_38839_.size()) {
            return;
        }
        ItemStack stack = self.f_38839_.get(slotIndex).m_7993_();
        // Empty stacks and items carrying the EMC holder capability are never gated.
        if (stack.m_41619_() || stack.getCapability(PECapabilities.EMC_HOLDER_ITEM_CAPABILITY).isPresent()) {
            return;
        }
        // On the server only LearnHelper decides. A learnable item falls through to the normal
        // quick move.
        if (player instanceof ServerPlayer sp) {
            if (!LearnHelper.canLearn(sp, stack)) {
                cir.setReturnValue(ItemStack.f_41583_);
            }
            return;
        }
        // Client side: unless ProjectEState.enabled is set, only items the
        // provider already knows may be moved.
        if (!ProjectEState.enabled && !transmutationInventory.provider.hasKnowledge(stack)) {
            cir.setReturnValue(ItemStack.f_41583_);
        }
    }

    /**
     * SWAP clicks on slots 11-26 are moved by InventoryUtil.shiftMoveSlot and
     * the rest of the click is cancelled before the parent's clickPostValidate.
     */
    @Inject(
            method = "clickPostValidate",
            at = @At(
                    value = "INVOKE",
                    target = "Lmoze_intel/projecte/gameObjs/container/PEHandContainer;"
                            + "clickPostValidate(IILnet/minecraft/world/inventory/ClickType;"
                            + "Lnet/minecraft/world/entity/player/Player;)V"
            ),
            cancellable = true
    )
    private void elsazo$safeSwap(int slotId, int dragType, ClickType clickType,
            Player player, CallbackInfo ci) {
        // Only SWAP clicks on slots 11-26 inclusive are taken over. Every other click, including
        // slots 0-10, reaches the parent call.
        if (clickType != ClickType.SWAP || slotId < 11 || slotId > 26) {
            return;
        }
        AbstractContainerMenu self = (AbstractContainerMenu) (Object) this;
        // An out-of-range id moves nothing but is still cancelled, so the parent never handles a
        // SWAP on slots 11-26.
        if (slotId < self.f_38839_.size()) {
            InventoryUtil.shiftMoveSlot(self.f_38839_.get(slotId), player, dragType);
        }
        // Cancelling at the parent call site skips the parent's clickPostValidate for this swap.
        ci.cancel();
    }
}
