// Stand-in for Minecraft's EnderChestBlock: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class EnderChestBlock extends BaseEntityBlock {
    public EnderChestBlock(Properties properties) { super(properties); }
    @Override public net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) { return null; }
}
