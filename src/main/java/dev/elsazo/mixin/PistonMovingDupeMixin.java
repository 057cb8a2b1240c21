package dev.elsazo.mixin;

import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * The block update a moving piston block entity makes while ticking uses flags 84;
 * this adds flag 2 so clients are told about it too.
 */
@Mixin(PistonMovingBlockEntity.class)
public abstract class PistonMovingDupeMixin {

    /**
     * This matches every constant 84 in tick. OR keeps the existing bits, so 84 becomes 86.
     */
    @ModifyConstant(method = "tick", constant = @Constant(intValue = 84))
    private static int elsazo$tellClients(int flags) {
        // Same block state, only the flags change (84 = 4 | 16 | 64).
        return flags | 2;
    }
}
