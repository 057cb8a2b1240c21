/*
 * Dropped item entities are checked against the stack they carry. When IndestructibleItems reports
 * that stack, fire immunity is forced to true and hurt returns false before vanilla runs. The
 * damage tag is tested first, so only damage from outside that tag is blocked.
 */
package dev.elsazo.mixin;

import dev.elsazo.stellar.IndestructibleItems;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes dropped indestructible items fireproof and immune to damage, except
 * from damage types in the excepted tag.
 */
@Mixin(ItemEntity.class)
public abstract class ItemEntityMixin {

    /**
     * Shadowed accessor for the carried stack; both checks read it at call time, so they see the
     * entity's current stack.
     */
    @Shadow
    public abstract ItemStack m_32055_();

    @Inject(method = "fireImmune", at = @At("HEAD"), cancellable = true)
    private void elsazo$fireImmune(CallbackInfoReturnable<Boolean> cir) {
        if (IndestructibleItems.isIndestructible(m_32055_())) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void elsazo$hurt(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return; // excepted damage types still apply
        }
        if (IndestructibleItems.isIndestructible(m_32055_())) {
            // Returning false at the head means none of vanilla hurt's effects take place for this
            // hit.
            cir.setReturnValue(false);
        }
    }
}
