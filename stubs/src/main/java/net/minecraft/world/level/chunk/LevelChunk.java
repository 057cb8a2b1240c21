// Stand-in for Minecraft's LevelChunk: a view over the level's blocks (sections read when asked, and again after its blocks change) and its block entities; otherwise plain.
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
        super(pos, level.m_151560_(), sections != null ? sections : new LevelChunkSection[level.m_151559_()]);
        this.level = level;
        this.view = false;
    }

    /** A loaded chunk over the level's own blocks: its block states, sections and block entities are read from the level. */
    private final boolean view;
    /** The level's change count of this chunk when the view's sections were read. */
    private int seen;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level.m_151560_(), new LevelChunkSection[level.m_151559_()]);
        this.level = level;
        this.view = true;
        this.seen = level.changes.getOrDefault(pos, 0);
        for (BlockEntity be : level.blockEntities()) if (new ChunkPos(be.m_58899_()).equals(pos)) blockEntities.put(be.m_58899_(), be);
    }

    @Override
    public net.minecraft.world.level.block.state.BlockState m_8055_(BlockPos pos) {
        return view ? level.m_8055_(pos) : super.m_8055_(pos);
    }

    @Override
    public LevelChunkSection[] m_7103_() {
        if (view) for (int i = 0; i < sections.length; i++) m_183278_(i);
        return sections;
    }

    /** getSection: a view's section is read from the level when first asked for, and again after its blocks change */
    @Override
    public LevelChunkSection m_183278_(int index) {
        if (view && level.changes.getOrDefault(chunkPos, 0) != seen) {
            java.util.Arrays.fill(sections, null);
            seen = level.changes.getOrDefault(chunkPos, 0);
        }
        if (view && sections[index] == null) {
            PalettedContainer<net.minecraft.world.level.block.state.BlockState> states = new PalettedContainer<>(Block.f_49791_, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), PalettedContainer.Strategy.f_188137_);
            int y0 = (level.m_151560_() + index) << 4;
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++)
                states.m_63127_(x, y, z, level.m_8055_(new BlockPos(chunkPos.m_45604_() + x, y0 + y, chunkPos.m_45605_() + z)));
            sections[index] = new LevelChunkSection(states, new PalettedContainer<>(null, null, PalettedContainer.Strategy.f_188138_));
        }
        return sections[index];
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
