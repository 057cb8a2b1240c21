// Stand-in for Minecraft's LevelChunk: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.ticks.LevelChunkTicks;

import org.jetbrains.annotations.Nullable;

/** A loaded chunk of a level. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos, UpgradeData upgradeData, LevelChunkTicks<Block> blockTicks,
                      LevelChunkTicks<Block> fluidTicks, long inhabitedTime, @Nullable LevelChunkSection[] sections,
                      @Nullable Object postLoad, @Nullable Object blendingData) {
        super(pos, level.m_151560_(), sections != null ? sections : airSections(level.m_151559_()));
        this.level = level;
    }

    /** getLevel */
    public Level m_62953_() {
        return level;
    }

    /** getBlockEntities */
    public Map<BlockPos, BlockEntity> m_62954_() {
        return blockEntities;
    }
}
