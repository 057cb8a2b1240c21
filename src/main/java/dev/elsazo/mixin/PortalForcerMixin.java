/*
 * Before the portal forcer builds a portal, WardPortalGuard is asked about the forcer's server
 * level and the base position. A refusal returns an empty result at the head, so none of the
 * vanilla placement runs; an allowed position continues into vanilla creation unchanged.
 */
package dev.elsazo.mixin;

import dev.elsazo.core.WardPortalGuard;

import java.util.Optional;

import net.minecraft.BlockUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.portal.PortalForcer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Portal creation interception: where the ward check refuses the position, no
 * portal is created (Optional.empty() is returned).
 */
@Mixin(PortalForcer.class)
public abstract class PortalForcerMixin {

    /**
     * Shadowed level the forcer works in; it is the level handed to the ward check.
     */
    @Shadow
    @Final
    private ServerLevel f_77648_;

    @Inject(method = "createPortal", at = @At("HEAD"), cancellable = true)
    private void elsazo$wardBlocksPortal(BlockPos basePos, Direction.Axis axis,
                                         CallbackInfoReturnable<Optional<BlockUtil.FoundRectangle>> cir) {
        if (!WardPortalGuard.canEnterPortal(f_77648_, basePos)) {
            cir.setReturnValue(Optional.empty());
        }
    }
}
