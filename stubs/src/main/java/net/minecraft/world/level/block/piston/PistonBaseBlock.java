// Stand-in for Minecraft's PistonBaseBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class PistonBaseBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_52588_ = DirectionProperty.m_61546_("facing", direction -> true);

    public PistonBaseBlock(boolean sticky, BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** moveBlocks: pistons do not move blocks in the stand-in world. */
    private boolean moveBlocks(Level level, BlockPos pos, Direction direction, boolean extending) {
        return false;
    }
}
