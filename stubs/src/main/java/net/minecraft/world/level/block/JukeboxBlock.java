// Stand-in for Minecraft's JukeboxBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class JukeboxBlock extends BaseEntityBlock {
    public JukeboxBlock(Properties properties) { super(properties); }
    @Override public net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) { return null; }
}
