// Stand-in for Minecraft's ChunkAccess: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk column: its position and its sections, lowest first. */
public class ChunkAccess implements LightChunk {
    protected final ChunkPos chunkPos;
    protected final LevelChunkSection[] sections;
    private final int minSection;

    protected ChunkAccess(ChunkPos chunkPos, int minSection, LevelChunkSection[] sections) {
        this.chunkPos = chunkPos;
        this.minSection = minSection;
        this.sections = sections;
    }

    /** count sections of air */
    protected static LevelChunkSection[] airSections(int count) {
        LevelChunkSection[] sections = new LevelChunkSection[count];
        for (int i = 0; i < count; i++) {
            sections[i] = new LevelChunkSection(
                    new PalettedContainer<BlockState>(net.minecraft.world.level.block.Block.f_49791_, Blocks.f_50016_.m_49966_(), PalettedContainer.Strategy.f_188137_),
                    new PalettedContainer<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>>(null, null, PalettedContainer.Strategy.f_188138_));
        }
        return sections;
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return chunkPos;
    }

    /** getSections */
    public LevelChunkSection[] m_7103_() {
        return sections;
    }

    /** getSection */
    public LevelChunkSection m_183278_(int index) {
        return sections[index];
    }

    /** getBlockState */
    public BlockState m_8055_(BlockPos pos) {
        int index = (pos.m_123342_() >> 4) - minSection;
        if (index < 0 || index >= sections.length || sections[index] == null) {
            return Blocks.f_50016_.m_49966_();
        }
        return sections[index].m_62982_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15);
    }
}
