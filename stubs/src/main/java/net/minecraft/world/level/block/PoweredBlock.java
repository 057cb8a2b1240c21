// Stand-in for Minecraft's PoweredBlock (the redstone block): full redstone power to every side; otherwise plain.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** A block that always gives full redstone power to every side. */
public class PoweredBlock extends Block {
    public PoweredBlock(Properties properties) { super(properties); }

    @Override public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return 15; }
}
