// Stand-in for Minecraft's BedBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class BedBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public BedBlock(Properties properties) { super(properties); }
    @Override public net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) { return null; }
}
