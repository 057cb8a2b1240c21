/*
 * Answers a living entity's fluid-standing check at its head. For a player on a fluid matching the
 * checked tag while wearing the CELESTIUM piece in the legs slot, the answer is forced to true;
 * every other case falls through to the vanilla answer.
 */
package dev.elsazo.mixin;

import dev.elsazo.stellar.StellarArmorItem;
import dev.elsazo.stellar.StellarTier;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Celestium leggings: a player wearing them can stand on lava.
 */
@Mixin(LivingEntity.class)
public abstract class LavaWalkMixin {

    @Inject(method = "canStandOnFluid", at = @At("HEAD"), cancellable = true)
    private void elsazo$lavaWalk(FluidState fluid, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        // The cheap instanceof and tag tests run before the armour lookup, so non-players and
        // other fluids never reach it.
        if (self instanceof Player
                && fluid.m_205070_(FluidTags.f_13132_)
                && StellarArmorItem.isWearingPiece(self, EquipmentSlot.LEGS, StellarTier.CELESTIUM)) {
            cir.setReturnValue(true);
        }
    }
}
