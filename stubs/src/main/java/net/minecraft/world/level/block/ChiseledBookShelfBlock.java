// Stand-in for Minecraft's ChiseledBookShelfBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class ChiseledBookShelfBlock extends BaseEntityBlock {
    public ChiseledBookShelfBlock(Properties properties) { super(properties); }
    @Override public net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) { return null; }
}
