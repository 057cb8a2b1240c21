// Stand-in for Minecraft's CarpetBlock: breaks with nothing under it; otherwise plain.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** A carpet needs a block under it. */
public class CarpetBlock extends Block {
    public CarpetBlock(Properties properties) {
        super(properties);
    }

    /** updateShape: with nothing under it, a carpet breaks */
    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return level.m_8055_(pos.m_7495_()).m_60795_() ? Blocks.f_50016_.m_49966_() : state;
    }
}
