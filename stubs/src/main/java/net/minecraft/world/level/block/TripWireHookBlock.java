// Stand-in for Minecraft's TripWireHookBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class TripWireHookBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_57667_ = HorizontalDirectionalBlock.f_54117_;

    public TripWireHookBlock(Properties properties) {
        super(properties);
    }

    @Override protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) { builder.m_61104_(f_57667_); }

    /** calculateState: tripwires do not connect in the stand-in world. */
    public void m_57685_(Level level, BlockPos pos, BlockState state, boolean attaching, boolean shouldNotifyNeighbours,
                         int searchRange, BlockState state2) {
    }
}
