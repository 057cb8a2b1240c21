// Stand-in for Minecraft's MovingPistonBlock: the block a piston moves while it moves, written from this mod's calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MovingPistonBlock extends BaseEntityBlock {
    public MovingPistonBlock(Properties properties) {
        super(properties);
    }

    /** newMovingBlockEntity */
    public static BlockEntity m_155881_(BlockPos pos, BlockState blockState, BlockState movedState, Direction direction,
                                        boolean extending, boolean isSourcePiston) {
        return new PistonMovingBlockEntity(null, pos, blockState, movedState, direction, extending, isSourcePiston);
    }

    /** newBlockEntity: the piston sets it. */
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return null; }

    @SuppressWarnings("unchecked")
    @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        return (l, p, s, be) -> PistonMovingBlockEntity.tick(l, p, s, (PistonMovingBlockEntity) be);
    }
}
