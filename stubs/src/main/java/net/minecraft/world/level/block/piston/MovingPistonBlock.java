// Stand-in for Minecraft's MovingPistonBlock: ticks its moving block entity; otherwise plain.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The block a piston leaves where a block is on its way; its moving block entity carries the block. */
public class MovingPistonBlock extends Block implements EntityBlock {
    public MovingPistonBlock(Properties properties) {
        super(properties);
    }

    /** newMovingBlockEntity */
    public static BlockEntity m_155881_(BlockPos pos, BlockState blockState, BlockState movedState, Direction direction,
                                        boolean extending, boolean isSourcePiston) {
        return new PistonMovingBlockEntity(null, pos, blockState, movedState, direction, extending, isSourcePiston);
    }

    /** newBlockEntity: none of its own, the piston sets the moving block entity */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return null;
    }

    /** getTicker: the moving block entity's tick */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        return (BlockEntityTicker<T>) (BlockEntityTicker<BlockEntity>) (l, pos, s, be) -> {
            if (be instanceof PistonMovingBlockEntity moving) PistonMovingBlockEntity.tick(l, pos, s, moving);
        };
    }
}
