package dev.elsazo.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Keeps moving piston blocks in step with the world (see also PistonMovingDupeMixin).
 *
 * When the server places a non-source moving block entity, the block it moves from
 * is read again: if it no longer matches the entity's moved state, a new moving
 * block entity is built from the block actually there. That block is then cleared
 * to air with flags 82 (= 2 | 16 | 64). All other block entities pass through
 * unchanged.
 */
@Mixin(PistonBaseBlock.class)
public abstract class PistonDupeMixin {

    @Redirect(method = "moveBlocks",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;setBlockEntity(Lnet/minecraft/world/level/block/entity/BlockEntity;)V"))
    private void elsazo$noPistonDesync(Level level, BlockEntity blockEntity) {
        // Client levels, other block entities and source moving blocks take the unmodified path.
        if (level.f_46443_ || !(blockEntity instanceof PistonMovingBlockEntity piston) || piston.m_60397_()) {
            // Anything else behaves exactly like an unmodified call site.
            level.m_151523_(blockEntity);
            return;
        }

        // The position the block moves from: one step opposite its direction.
        BlockPos oldPos = blockEntity.m_58899_().m_121945_(piston.m_60399_().m_122424_());
        // Reading the world again here catches a block that changed after the piston captured its
        // moved state.
        BlockState oldState = level.m_8055_(oldPos);
        // This is an identity comparison. On a mismatch the rebuilt entity keeps the original
        // position, state and remaining arguments but carries the block actually present.
        level.m_151523_(oldState == piston.m_60400_()
                ? blockEntity
                : MovingPistonBlock.m_155881_(blockEntity.m_58899_(), blockEntity.m_58900_(),
                oldState, piston.m_60392_(), piston.m_60387_(), false));
        // Cleared in both branches, so the old position never keeps the block being moved. Flag 2
        // sends the change to clients.
        level.m_7731_(oldPos, Blocks.f_50016_.m_49966_(), 82);
    }
}
