// Stand-in for Forge's BlockSnapshot: plain, written from this mod's calls.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** A block position and the state it had. */
public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState replacedBlock;

    public BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState replaced) { this.level = level; this.pos = pos.m_7949_(); this.replacedBlock = replaced; }

    /**
     * Ignores the dimension key, which Forge's snapshot stores, along with the block entity's
     * data.
     */
    public static BlockSnapshot create(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim, LevelAccessor level, BlockPos pos) { return new BlockSnapshot(level, pos, level.m_8055_(pos)); }

    public BlockPos getPos() { return pos; }
    public LevelAccessor getLevel() { return level; }
    public BlockState getReplacedBlock() { return replacedBlock; }
    public BlockState getCurrentBlock() { return level.m_8055_(pos); }
}
