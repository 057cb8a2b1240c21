// Stand-in for Minecraft's LadderBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class LadderBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_54337_ = HorizontalDirectionalBlock.f_54117_;

    public LadderBlock(Properties properties) {
        super(properties);
    }

    /**
     * Only facing is defined; vanilla ladders also have a waterlogged property.
     */
    @Override protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) { builder.m_61104_(f_54337_); }
}
