// Stand-in for Minecraft's MovingPistonBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class MovingPistonBlock {
    /** newMovingBlockEntity */
    public static BlockEntity m_155881_(BlockPos pos, BlockState blockState, BlockState movedState, Direction direction,
                                        boolean extending, boolean isSourcePiston) {
        return new PistonMovingBlockEntity(null, pos, blockState, movedState, direction, extending, isSourcePiston);
    }
}
