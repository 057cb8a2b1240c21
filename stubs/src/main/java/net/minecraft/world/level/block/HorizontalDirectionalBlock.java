// Stand-in for Minecraft's HorizontalDirectionalBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Minecraft takes FACING from BlockStateProperties.HORIZONTAL_FACING, while this stub builds its
 * own facing property.
 */
public abstract class HorizontalDirectionalBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_54117_ = DirectionProperty.m_61546_("facing", net.minecraft.core.Direction.Plane.HORIZONTAL::test);
    public static final DirectionProperty FACING = f_54117_;

    protected HorizontalDirectionalBlock(Properties properties) { super(properties); }

    @Override public net.minecraft.world.level.block.state.BlockState m_6843_(net.minecraft.world.level.block.state.BlockState state, Rotation rotation) { return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_))); }
    @Override public net.minecraft.world.level.block.state.BlockState m_6943_(net.minecraft.world.level.block.state.BlockState state, Mirror mirror) { return m_6843_(state, mirror.m_54846_(state.m_61143_(f_54117_))); }
}
