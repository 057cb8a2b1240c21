// Stand-in for Minecraft's LecternBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class LecternBlock extends BaseEntityBlock {
    public LecternBlock(Properties properties) { super(properties); }
    @Override public net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) { return null; }
}
